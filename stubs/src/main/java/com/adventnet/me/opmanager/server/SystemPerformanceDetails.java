/* Stand-in for the host product's (OpManager) SystemPerformanceDetails: the notification configuration of a
   system monitor, read from ${server.home}/conf/SystemPerformance.properties (key = monitor name). */
package com.adventnet.me.opmanager.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SystemPerformanceDetails {

    private static final SystemPerformanceDetails INSTANCE = new SystemPerformanceDetails();

    public static SystemPerformanceDetails getInstance() {
        return INSTANCE;
    }

    /** The configuration of the named monitor, or null. */
    public String getConfiguration(String name) {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "SystemPerformance.properties");
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            return null;
        }
        return props.getProperty(name);
    }
}
