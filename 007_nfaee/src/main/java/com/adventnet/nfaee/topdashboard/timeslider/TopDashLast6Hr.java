package com.adventnet.nfaee.topdashboard.timeslider;

import com.adventnet.nfaee.util.NFAEEConstants;

public class TopDashLast6Hr extends TopDashHandler {
    private static final String QOS_FILE          = "TopQosLst6Hr.txt";
    private static final String APP_FILE          = "TopAppLst6Hr.txt";
    private static final String CONV_FILE         = "TopConvLst6Hr.txt";
    private static final String TRAFF_BITS        = "TopOctetLst6Hr.txt";
    private static final String TRAFF_UTILIZATION = "TopUtilLst6Hr.txt";
    private static final String TRAFF_PACKETS     = "TopPacketLst6Hr.txt";
    private static final String PROT_FILE         = "TopProtLst6Hr.txt";
    private static final String TOP_DEV_FILE      = "TopDevTraffLst6Hr.txt";

    private static final String INTF_TRAFF_LSTHR   = "IntfTraffLHLst6Hr.txt";
    private static final String INTF_TRAFF_LST6HR  = "IntfTraffL6HLst6Hr.txt";
    private static final String INTF_TRAFF_LST24HR = "IntfTraffL24HLst6Hr.txt";

    private static final String AVC_APP_FILE    = "AvcAppLst6Hr.txt";
    private static final String ACROSS_APP_FILE = "AcrossAppLst6Hr.txt";
    private static final String ACROSS_QOS_FILE = "AcrossQosLst6Hr.txt";

    public TopDashLast6Hr(final long fromTime, final long toTime) {
        super(fromTime, toTime);
    }

    @Override
    public String getQoSFileName() {
        return QOS_FILE;
    }

    @Override
    public String getAppFileName() {
        return APP_FILE;
    }

    @Override
    public String getConvFileName() {
        return CONV_FILE;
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
        return "Lst6Hr";
    }

    @Override
    public String getProtFileName() {
        return PROT_FILE;
    }

    @Override
    public String getDevTraffFileName() {
        return TOP_DEV_FILE;
    }

    @Override
    public String getZipFileName() {
        return "Data_DashLst6Hr_" + NFAEEConstants.collDetails.getCollID() + "_" + System.currentTimeMillis() + ".zip";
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
    public String getAvcAppFileName() {
        return AVC_APP_FILE;
    }

    @Override
    public String getAcrossAppFileName() {
        return ACROSS_APP_FILE;
    }

    @Override
    public String getAcrossQosFileName() {
        return ACROSS_QOS_FILE;
    }
}
