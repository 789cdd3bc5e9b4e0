/*
 * Holds shared constants: send intervals in milliseconds, table and key names, migration status
 * codes, and integer codes for kinds of counts.
 */
package com.adventnet.opmeenfa.util;

public class OPMEENFAConstants {

    /**
     * Both intervals are in milliseconds: 10 * 60 * 1000 is 600000, ten minutes, and the next is
     * one minute. They are not final, so any code may reassign them at runtime.
     */
    public static long deviceSendInterval = 10 * 60 * 1000;
    public static long deviceConfigSendInterval = 1 * 60 * 1000;
    public static final String PROBE_BACKUPCONFIG_TABLE = "ProbeBackUpConfig";
    public static final String ROUTER_PROBEMAP_TABLE = "Router_ProbeMap";
    
    /**
     * The three status codes are 11, 12 and 13, distinct from one another.
     */
    public static final Integer MIGRATION_126275_INPROGRESS = 11;
    public static final Integer MIGRATION_126275_COMPLETED_WITHOUTERROR = 12;
    public static final Integer MIGRATION_126275_COMPLETED_WITHERROR = 13;
    public static final String PROBE_126275MIGRATION_STATUS = "PROBE_126275MIGRATION_STATUS";
    
    public static final String PROBE_HIGHPERF_CSTORE_VERSION = "PROBE_HIGHPERF_CSTORE_VERSION";
    
    /**
     * The count codes run from 1 to 7 with no value repeated.
     */
    public static final int DEVICE_FLOW_TYPE_COUNT  = 1;
    public static final int GROUPS_COUNT            = 2;
    public static final int ALERT_COUNT             = 3;
    public static final int NETFLOW_GENERATOR_COUNT = 4;
    public static final int APP_COUNT               = 5;
    public static final int SECURITY_COUNT          = 6;
    public static final int DEVICE_COUNT_BASEDON_STATE = 7;
}
