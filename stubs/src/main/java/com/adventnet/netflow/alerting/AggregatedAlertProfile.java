/* Stand-in for the host product's (NetFlow Analyzer) AggregatedAlertProfile: one aggregated alert profile
 * (AggregatedAlertProfile row) with its devices (AggregatedAlertDeviceMap rows). */
package com.adventnet.netflow.alerting;

import java.util.ArrayList;
import java.util.List;

public class AggregatedAlertProfile {

    public String id;
    public int profileState;
    public long startTime;
    public long timePeriod;
    public List<AggregatedAlertDevice> deviceList = new ArrayList<AggregatedAlertDevice>();

    public static class AggregatedAlertDevice {
        public int deviceType;
        public int deviceID;
        public long lastAlertGenTime;
    }
}
