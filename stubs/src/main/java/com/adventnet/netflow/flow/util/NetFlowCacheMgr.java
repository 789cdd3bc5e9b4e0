/* Stand-in for the host product's (NetFlow Analyzer) NetFlowCacheMgr: holds the device view cache the
 * collector reports to the Central Server (filled by the flow engine, which does not run here). */
package com.adventnet.netflow.flow.util;

import java.util.TreeMap;

public class NetFlowCacheMgr {

    private static final NetFlowCacheMgr INSTANCE = new NetFlowCacheMgr();
    private final TreeMap<Integer, Integer> devViewHash = new TreeMap<Integer, Integer>();

    public static NetFlowCacheMgr getSingletonInstance() {
        return INSTANCE;
    }

    public synchronized TreeMap<Integer, Integer> getDevViewHash() {
        return new TreeMap<Integer, Integer>(devViewHash);
    }
}
