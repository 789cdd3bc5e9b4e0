/* Stand-in for the host product's (NetFlow Analyzer) AlertGroupManager: records the collectors' alert events
 * the Central Server receives (no alert is raised here), in memory. */
package com.adventnet.netflow.flow.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlertGroupManager {

    private static final AlertGroupManager INSTANCE = new AlertGroupManager();
    /** Each entry: {message, profile id, device id, start, end, severity, threshold id, collector id, device type}. */
    final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

    public static AlertGroupManager getSingletonInstance() {
        return INSTANCE;
    }

    public void addEventRecordForCS(String message, Number profileID, Number deviceID, long startTime, long endTime,
            Number severity, Number thresholdID, Number collectorID, Number deviceType) {
        events.add(new Object[]{message, profileID, deviceID, startTime, endTime, severity, thresholdID, collectorID, deviceType});
    }
}
