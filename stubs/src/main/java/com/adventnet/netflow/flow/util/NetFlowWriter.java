/* Stand-in for the host product's (NetFlow Analyzer) NetFlowWriter: holds the "tainted" routers map
 * (router ip -> flag) that collectors and the Central Server exchange. */
package com.adventnet.netflow.flow.util;

import java.util.concurrent.ConcurrentHashMap;

public class NetFlowWriter {

    private static final ConcurrentHashMap<String, Boolean> taintedRouters = new ConcurrentHashMap<String, Boolean>();

    public static ConcurrentHashMap<String, Boolean> getTaintedRouterList() {
        return new ConcurrentHashMap<String, Boolean>(taintedRouters);
    }

    public static void setTaintedRouter(ConcurrentHashMap<String, Boolean> routers) {
        taintedRouters.putAll(routers);
    }
}
