/*
 * Supplies the last-hour variant of the top dashboard by overriding the naming hooks of
 * TopDashHandler: one fixed data file name for each report kind, a dash type tag, and a zip
 * archive name. The time bounds go unchanged to the superclass constructor. The only value not
 * built from constants is the zip name.
 */
package com.adventnet.nfaee.topdashboard.timeslider;

import com.adventnet.nfaee.util.NFAEEConstants;

public class TopDashLastHr extends TopDashHandler {
    /**
     * Bare file names with no directory part, so any location must come from the caller; each one
     * is returned by exactly one getter below.
     */
    private static final String QOS_LSTHR         = "TopQosLstHr.txt";
    private static final String APP_LSTHR         = "TopAppLstHr.txt";
    private static final String CONV_LSTHR        = "TopConvLstHr.txt";
    private static final String TRAFF_BITS        = "TopOctetLstHr.txt";
    private static final String TRAFF_UTILIZATION = "TopUtilLstHr.txt";
    private static final String TRAFF_PACKETS     = "TopPacketLstHr.txt";
    private static final String PROT_LSTHR        = "TopProtLstHr.txt";
    private static final String TOP_DEV_LSTHR     = "TopDevTraffLstHr.txt";

    /**
     * All three end in LstHr because they belong to this handler; the middle token keeps the names
     * of the three interface windows apart.
     */
    private static final String INTF_TRAFF_LSTHR = "IntfTraffLHLstHr.txt";
    private static final String INTF_TRAFF_LST6HR = "IntfTraffL6HLstHr.txt";
    private static final String INTF_TRAFF_LST24HR = "IntfTraffL24HLstHr.txt";

    private static final String AVC_APP_LSTHR      = "AvcAppLstHr.txt";
    private static final String ACROSS_APP_LSTHR = "AcrossAppLstHr.txt";
    private static final String ACROSS_QOS_LSTHR = "AcrossQosLstHr.txt";

    /**
     * Neither bound is checked here; any ordering rule is left to the superclass.
     */
    public TopDashLastHr(final long fromTime, final long toTime) {
        super(fromTime, toTime);
    }

    @Override
    public String getQoSFileName() {
        return QOS_LSTHR;
    }

    @Override
    public String getAppFileName() {
        return APP_LSTHR;
    }

    @Override
    public String getConvFileName() {
        return CONV_LSTHR;
    }

    @Override
    public String getTraffFileName() {
        return TRAFF_BITS;
    }

    @Override
    public String getTraffUtilFileName() {
        return TRAFF_UTILIZATION;
    }

    @Override
    public String getTraffPktFileName() {
        return TRAFF_PACKETS;
    }

    @Override
    public String getDashType() {
        // Matches the LstHr suffix in the file names and the DashLstHr prefix of the zip name.
        return "LstHr";
    }

    @Override
    public String getProtFileName() {
        return PROT_LSTHR;
    }

    @Override
    public String getDevTraffFileName() {
        return TOP_DEV_LSTHR;
    }

    @Override
    public String getZipFileName() {
        // Each call builds a new name from the collector ID and the current milliseconds, so
        // collector 3 at 1000 ms gives Data_DashLstHr_3_1000.zip; two calls within the same
        // millisecond return the same name.
        return "Data_DashLstHr_" + NFAEEConstants.collDetails.getCollID() + "_" + System.currentTimeMillis() + ".zip";
    }

    @Override
    public String getAllIntfLHTraffFileName() {
        return INTF_TRAFF_LSTHR;
    }

    @Override
    public String getAllIntfL6HTraffFileName() {
        return INTF_TRAFF_LST6HR;
    }

    @Override
    public String getAllIntfL24HTraffFileName() {
        return INTF_TRAFF_LST24HR;
    }

    @Override
    public String getAvcAppFileName(){
        return AVC_APP_LSTHR;
    }
    @Override
    public String getAcrossAppFileName(){
        return ACROSS_APP_LSTHR;
    }
    @Override
    public String getAcrossQosFileName(){
        return ACROSS_QOS_LSTHR;
    }
}
