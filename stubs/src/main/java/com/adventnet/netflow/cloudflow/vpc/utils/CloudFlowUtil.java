/* Stand-in for the host product's (NetFlow Analyzer) CloudFlowUtil: the cloud (VPC flow log) interfaces by
 * region; no cloud flow source is configured here, so the map holds only what was registered. */
package com.adventnet.netflow.cloudflow.vpc.utils;

import java.util.concurrent.ConcurrentHashMap;

public class CloudFlowUtil {

    private static final CloudFlowUtil INSTANCE = new CloudFlowUtil();
    /** interface id -> region. */
    private final ConcurrentHashMap<Integer, String> regionVsIntf = new ConcurrentHashMap<Integer, String>();

    public static CloudFlowUtil getInstance() {
        return INSTANCE;
    }

    public ConcurrentHashMap<Integer, String> getRegionVsIntfList() {
        return regionVsIntf;
    }
}
