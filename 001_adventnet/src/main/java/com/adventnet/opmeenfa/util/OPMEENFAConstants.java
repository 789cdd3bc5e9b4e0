/*
 * Holds two non-final send intervals, which other code may reassign at runtime, and two table name
 * strings.
 */
package com.adventnet.opmeenfa.util;

public class OPMEENFAConstants {
    
    public static long deviceSendInterval = 600000;
    
    public static long deviceConfigSendInterval = 60000;
    
     public static final String PROBE_BACKUPCONFIG_TABLE = "ProbeBackUpConfig";
     public static final String ROUTER_PROBEMAP_TABLE = "Router_ProbeMap";
}
