/* Stand-in for the host product's (Network Configuration Manager) RESTApiQueryUtil: the devices a user may see,
   kept in memory (all devices for the administrator roles, else the listed devices and groups), and whether the
   NCM add-on is enabled (only with a registered licence, which this installation does not have). */
package com.adventnet.ncm.api;

import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RESTApiQueryUtil {

    private static final List<String> ALL_DEVICE_ROLES = Arrays.asList("Administrator", "FullAccessAdmin");
    private static final RESTApiQueryUtil INSTANCE = new RESTApiQueryUtil();
    private final Map<Long, List<Object>> userDevices = new ConcurrentHashMap<>();
    private final Map<Long, Boolean> userAllDevices = new ConcurrentHashMap<>();

    public static RESTApiQueryUtil getInstance() {
        return INSTANCE;
    }

    public void updateDevicesForUser(long userId, boolean append, List devices, List groups, List<String> roles) {
        boolean all = roles != null && roles.stream().anyMatch(ALL_DEVICE_ROLES::contains);
        userAllDevices.put(userId, all);
        List<Object> scope = append ? userDevices.getOrDefault(userId, new ArrayList<>()) : new ArrayList<>();
        if (devices != null) {
            scope.addAll(devices);
        }
        if (groups != null) {
            scope.addAll(groups);
        }
        userDevices.put(userId, scope);
    }

    public boolean isNCMAddOnEnabled() {
        return "R".equals(LicenseFrameWorkAPI.getInstance().getUserType());
    }
}
