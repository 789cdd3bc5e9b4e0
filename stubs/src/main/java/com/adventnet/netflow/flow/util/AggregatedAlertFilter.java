/* Stand-in for the host product's (NetFlow Analyzer) AggregatedAlertFilter: the aggregated alert profiles,
 * read from AggregatedAlertProfile / AggregatedAlertDeviceMap, and a record (in memory) of the aggregated alerts
 * the Central Server receives (no alert is raised here). */
package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.alerting.AggregatedAlertProfile;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class AggregatedAlertFilter {

    private static final AggregatedAlertFilter INSTANCE = new AggregatedAlertFilter();
    /** Each entry: {message, device id, device type, severity, entity, category, alarm code, event type, event time}. */
    final List<Object[]> alerts = Collections.synchronizedList(new ArrayList<Object[]>());

    public static AggregatedAlertFilter getInstance() {
        return INSTANCE;
    }

    /** profile id -> profile with its devices, as stored now. */
    public LinkedHashMap getAggregatedAlertList() {
        LinkedHashMap<String, AggregatedAlertProfile> profiles = new LinkedHashMap<String, AggregatedAlertProfile>();
        DBQueryUtil db = DBQueryUtil.getInstance();
        for (Vector<String> row : db.getResult("select PROFILE_ID, STATE, START_TIME, TIME_PERIOD from AggregatedAlertProfile order by PROFILE_ID", 4, null)) {
            AggregatedAlertProfile p = new AggregatedAlertProfile();
            p.id = row.get(0);
            p.profileState = row.get(1) == null ? 0 : Integer.parseInt(row.get(1));
            p.startTime = row.get(2) == null ? 0L : Long.parseLong(row.get(2));
            p.timePeriod = row.get(3) == null ? 0L : Long.parseLong(row.get(3));
            profiles.put(p.id, p);
        }
        for (Vector<String> row : db.getResult("select PROFILE_ID, DEVICE_TYPE, DEVICE_ID, LAST_GEN_TIME from AggregatedAlertDeviceMap", 4, null)) {
            AggregatedAlertProfile p = profiles.get(row.get(0));
            if (p != null) {
                AggregatedAlertProfile.AggregatedAlertDevice d = new AggregatedAlertProfile.AggregatedAlertDevice();
                d.deviceType = Integer.parseInt(row.get(1));
                d.deviceID = Integer.parseInt(row.get(2));
                d.lastAlertGenTime = row.get(3) == null ? 0L : Long.parseLong(row.get(3));
                p.deviceList.add(d);
            }
        }
        return profiles;
    }

    public void generateAggregatedAlertForCS(String message, Number deviceID, Number deviceType, Number severity, String entity,
            String category, String alarmCode, String eventType, Long eventTime) {
        alerts.add(new Object[]{message, deviceID, deviceType, severity, entity, category, alarmCode, eventType, eventTime});
    }
}
