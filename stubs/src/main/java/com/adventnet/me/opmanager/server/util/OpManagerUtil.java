/* Stand-in for the host product's (OpManager) OpManagerUtil: the alarm severity codes (1 critical .. 5 clear). */
package com.adventnet.me.opmanager.server.util;

public class OpManagerUtil {

    public static final int CRITICAL = 1;
    public static final int CLEAR = 5;
    private static final OpManagerUtil INSTANCE = new OpManagerUtil();

    public static OpManagerUtil getInstance() {
        return INSTANCE;
    }

    public int getCriticalSeverity() {
        return CRITICAL;
    }

    public int getClearSeverity() {
        return CLEAR;
    }
}
