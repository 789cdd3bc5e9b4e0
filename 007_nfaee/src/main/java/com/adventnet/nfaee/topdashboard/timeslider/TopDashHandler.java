/*
 * zipDataNow drives the work: it asks each data source for the window's rows, keeps each non-empty
 * result in a map under a file name made of a type prefix plus getDashType, adds the meta file
 * only when some data exists, and zips the map from memory. Subclasses supply only getDashType;
 * fromTime and toTime are fixed in the constructor, so each window needs its own handler. The file
 * names must match what TopDashDataLoader expects, as it finds files by the <DashType>.txt suffix
 * and takes the rest of the name as the table type.
 */
package com.adventnet.nfaee.topdashboard.timeslider;

import com.adventnet.netflow.dashboard.TopStatsHandler;
import com.adventnet.nfaee.service.Zip;
import com.adventnet.nfaee.topdashboard.collector.TopAppInfo;
import com.adventnet.nfaee.topdashboard.collector.TopConvInfo;
import com.adventnet.nfaee.topdashboard.collector.TopDashUtil;
import com.adventnet.nfaee.topdashboard.collector.TopDeviceTraffic;
import com.adventnet.nfaee.topdashboard.collector.TopInterfaceInfo;
import com.adventnet.nfaee.util.NFAEEConstants;

import java.io.File;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the top dashboard data of one time window [fromTime, toTime] on a collector
 * and writes it as one zip (one tab-separated file per data type plus the meta file)
 * into the collector conf directory, to be sent to the Central Server.
 * The sub classes name their window (last hour, 6 hours, 24 hours); the file names follow from it.
 */
public abstract class TopDashHandler {

    public static final String META_FILE = "TopDashMeta.txt";
    /**
     * Row limit passed to the top-N sources and to getTopStats; the all-interface octet queries
     * take none.
     */
    private static final int TOP_ROWS = 50;
    /**
     * One hour in milliseconds, 3,600,000, used to build the fixed 1, 6 and 24 hour octet windows.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final Logger DELOGGER = Logger.getLogger("com.adventnet.nfaee");

    /**
     * Window bounds, in milliseconds like HOUR, since toTime - HOUR is used as a start time.
     */
    protected final long fromTime;
    protected final long toTime;

    public TopDashHandler(final long fromTime, final long toTime) {
        this.fromTime = fromTime;
        this.toTime = toTime;
    }

    /** The window's name in the file names: LstHr, Lst6Hr, Lst24Hr. */
    public abstract String getDashType();

    public String getQoSFileName() {
        return fileName("TopQos");
    }

    public String getAppFileName() {
        return fileName("TopApp");
    }

    public String getConvFileName() {
        return fileName("TopConv");
    }

    public String getTraffFileName() {
        return fileName("TopOctet");
    }

    public String getTraffUtilFileName() {
        return fileName("TopUtil");
    }

    public String getTraffPktFileName() {
        return fileName("TopPacket");
    }

    public String getProtFileName() {
        return fileName("TopProt");
    }

    public String getDevTraffFileName() {
        return fileName("TopDevTraff");
    }

    /**
     * Unlike the data files, the zip name adds the collector ID and the current time, e.g.
     * Data_DashLstHr_5_1700000000000.zip, so runs in different milliseconds get different names;
     * NFAEEConstants.collDetails must be set or this throws NullPointerException.
     */
    public String getZipFileName() {
        return "Data_Dash" + getDashType() + "_" + NFAEEConstants.collDetails.getCollID() + "_" + System.currentTimeMillis() + ".zip";
    }

    /**
     * These three names differ by the fixed span in their prefix, yet each still carries this
     * handler's dash type, e.g. IntfTraffL6HLstHr.txt in a last-hour zip.
     */
    public String getAllIntfLHTraffFileName() {
        return fileName("IntfTraffLH");
    }

    public String getAllIntfL6HTraffFileName() {
        return fileName("IntfTraffL6H");
    }

    public String getAllIntfL24HTraffFileName() {
        return fileName("IntfTraffL24H");
    }

    public String getAvcAppFileName() {
        return fileName("AvcApp");
    }

    public String getAcrossAppFileName() {
        return fileName("AcrossApp");
    }

    public String getAcrossQosFileName() {
        return fileName("AcrossQos");
    }

    /* A data type's file of this window, e.g. TopAppLst6Hr.txt. */
    private String fileName(String type) {
        return type + getDashType() + ".txt";
    }

    /**
     * Computes every top dashboard data of the window, zips it into the collector
     * conf directory and returns the zip file name (without directory); null, and no
     * file, when the window has no data.
     */
    public String zipDataNow() {
        // The JVM's default zone ID is passed to every source that takes one.
        String timeZone = TimeZone.getDefault().getID();
        HashMap<String, StringBuilder> dataInfo = new HashMap<String, StringBuilder>();

        // addData drops null or empty results, so a source with no rows leaves no file in the zip.
        addData(dataInfo, getAppFileName(), TopAppInfo.getInstance().getData(fromTime, toTime, TOP_ROWS, timeZone));
        addData(dataInfo, getQoSFileName(), getTopStats("TopQoS", false, timeZone));
        addData(dataInfo, getProtFileName(), getTopStats("TopProtocol", false, timeZone));
        addData(dataInfo, getConvFileName(), TopConvInfo.getInstance().getData(fromTime, toTime, TOP_ROWS, timeZone));

        // One call yields three builders read by index: 0 goes to the TopOctet file, 1 to TopUtil,
        // 2 to TopPacket; a result with fewer than three elements throws here.
        StringBuilder[] intfData = TopInterfaceInfo.getInstance().getData(fromTime, toTime, TOP_ROWS, timeZone);
        addData(dataInfo, getTraffFileName(), intfData[0]);
        addData(dataInfo, getTraffUtilFileName(), intfData[1]);
        addData(dataInfo, getTraffPktFileName(), intfData[2]);

        addData(dataInfo, getDevTraffFileName(), TopDeviceTraffic.getInstance().getData(fromTime, toTime, TOP_ROWS, timeZone));

        // These windows end at toTime but start a fixed 1, 6 or 24 hours before it, regardless of
        // fromTime; e.g. toTime 10:00 gives starts of 09:00, 04:00 and 10:00 on the previous day.
        addData(dataInfo, getAllIntfLHTraffFileName(), TopInterfaceInfo.getInstance().getAllInterfaceOctets(toTime - HOUR, toTime));
        addData(dataInfo, getAllIntfL6HTraffFileName(), TopInterfaceInfo.getInstance().getAllInterfaceOctets(toTime - 6 * HOUR, toTime));
        addData(dataInfo, getAllIntfL24HTraffFileName(), TopInterfaceInfo.getInstance().getAllInterfaceOctets(toTime - 24 * HOUR, toTime));

        addData(dataInfo, getAvcAppFileName(), TopAppInfo.getInstance().getAvcAppDataStr(fromTime, toTime, TOP_ROWS));
        addData(dataInfo, getAcrossAppFileName(), TopAppInfo.getInstance().getAcrossAppData(fromTime, toTime, TOP_ROWS, timeZone));
        addData(dataInfo, getAcrossQosFileName(), getTopStats("TopQoS", true, timeZone));

        // Checked before the meta file is added, so a window whose zip would hold only the meta
        // file writes nothing and returns null.
        if (dataInfo.isEmpty()) {
            DELOGGER.log(Level.INFO, "TopDashboard {0} has no data from {1} to {2}: no file written",
                    new Object[]{getDashType(), fromTime, toTime});
            return null;
        }
        addData(dataInfo, META_FILE, TopDashUtil.getInstance().getMetaFileContent(fromTime, toTime, getDashType()));

        // Created when absent because the zip is written straight into this directory.
        File confDir = new File(NFAEEConstants.CONF_DIRECTORY);
        if (!confDir.exists()) {
            confDir.mkdirs();
        }
        String zipFileName = getZipFileName();
        new Zip().zipFromMemory(NFAEEConstants.CONF_DIRECTORY + File.separator + zipFileName, dataInfo);
        DELOGGER.log(Level.INFO, "TopDashboard {0} data from {1} to {2} written to {3} with {4}",
                new Object[]{getDashType(), fromTime, toTime, zipFileName, dataInfo.keySet()});
        return zipFileName;
    }

    /**
     * Fills a new Vector through TopStatsHandler and turns it into text with TopDashUtil; QoS,
     * protocol and across-QoS data all take this path.
     */
    private StringBuilder getTopStats(String type, boolean isAcross, String timeZone) {
        Vector resVect = new Vector();
        TopStatsHandler.getInstance().getTopStats(type, fromTime, toTime, TOP_ROWS, isAcross, resVect, timeZone);
        return TopDashUtil.getInstance().getString(resVect);
    }

    /**
     * A null or zero-length builder is skipped; a second call with the same file name replaces the
     * earlier entry.
     */
    private void addData(HashMap<String, StringBuilder> dataInfo, String fileName, StringBuilder content) {
        if (content != null && content.length() > 0) {
            dataInfo.put(fileName, content);
        }
    }
}
