package com.adventnet.nfaee.topdashboard.collector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netflow.beans.CommonDBUtil;
import com.adventnet.netflow.beans.GenerateQuery;
import com.adventnet.netflow.flow.util.FlowDumper;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.netflow.utils.TimeValue;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to get top interfaces according to total traffic, tota
 * breakup<in / out>, utilization.
 */

public class TopInterfaceInfo {

    private static TopInterfaceInfo topInf = null;
    private final static Logger DELOGGER = Logger.getLogger("com.adventnet.nfaee");
    /**
     * Ten minutes in milliseconds, 600,000.
     */
    private final static long TENMIN = (10 * 60 * 1000);

    private TopInterfaceInfo() {
    }

    public static TopInterfaceInfo getInstance() {
        if (topInf == null) {
            topInf = new TopInterfaceInfo();
        }
        return topInf;
    }

    /**
     * 
     * @param fromTime
     * @param toTime
     * @param toprow
     * @return StringBuilder[] {octet,utilization,packet} in the form of string
     *         representation
     */
    public StringBuilder[] getData(long fromTime, long toTime, int toprow,
            String timeZone) {
        // Index 0 holds octets, 1 holds utilization and 2 holds packets. Each is three appended
        // sections for in, out and total.
        StringBuilder[] result = new StringBuilder[3];
        getOctetAndUtilization(fromTime, toTime, toprow, result);
        getPackets(fromTime, toTime, toprow, result);
        return result;
    }

    /**
     * This method fills top rows based on octets and utilization values
     * 
     * @param sTime
     * @param eTime
     * @param topRow
     * @param result
     *            receives the octet string at index 0 and the utilization
     *            string at index 1
     */
    public void getOctetAndUtilization(long sTime, long eTime, int topRow,
            StringBuilder[] result) {
        HashMap<Integer, Double[]> bitsMap = new HashMap<Integer, Double[]>();
        HashMap<Integer, Integer[]> utilMap = new HashMap<Integer, Integer[]>();
        Hashtable memHash = FlowDumper.getLinkTopsData(null, "volume");
        Hashtable dbTraff = getTraffFromDB(sTime, eTime, "OCTETS");
        getOctetUtilHash(memHash, dbTraff, sTime, eTime, topRow, bitsMap,
                utilMap);
        Map.Entry[] sortedData = null;
        // Each result string is built by appending the in, out and total rankings in that order,
        // each ranking cut to topRow entries.
        result[0] = TopDashUtil.getInstance().getTraffString(
                getTopValues(sortDobEntries(bitsMap, 0),
                        topRow), 0);
        result[0].append(TopDashUtil.getInstance().getTraffString(
                getTopValues(sortDobEntries(bitsMap, 1),
                        topRow), 1));
        result[0].append(TopDashUtil.getInstance().getTraffString(
                getTopValues(sortDobEntries(bitsMap, 2),
                        topRow), 2));
        result[1] = TopDashUtil.getInstance().getUtilString(
                getTopValues(sortIntEntries(utilMap, 0),
                        topRow), 0);
        result[1].append(TopDashUtil.getInstance().getUtilString(
                getTopValues(sortIntEntries(utilMap, 1),
                        topRow), 1));
        result[1].append(TopDashUtil.getInstance().getUtilString(
                getTopValues(sortIntEntries(utilMap, 2),
                        topRow), 2));
    }

    /**
     * This method fills the given maps with octets and utilization both src
     * and dst point of view according to in,out,tot
     * 
     * @param memHash
     *            return from FlowDumper.getLinkTopsData(null,"volume")
     * @param dbTraff
     *            return from getTraffFromDB(sTime,eTime,"OCTETS")
     * @param sTime
     * @param eTime
     * @param toprow
     * @param bitsMap
     *            which is used as intermediate for final octet calculation
     * @param utilMap
     *            which is used as intermediate for final utilization
     *            calculation
     */
    public void getOctetUtilHash(Hashtable memHash, Hashtable dbTraff,
            long sTime, long eTime, int toprow,
            HashMap<Integer, Double[]> bitsMap,
            HashMap<Integer, Integer[]> utilMap) {

        // "IN" or "OUT" is absent when its temp view could not be created, and the INDAT/OUTDAT
        // maps may be absent too. The total helpers treat a null map as 0, so an interface then
        // counts only the other source.
        Hashtable srcTraff = (Hashtable) dbTraff.get("IN");
        Hashtable dstTraff = (Hashtable) dbTraff.get("OUT");
        TreeMap memInDat = (TreeMap) memHash.get("INDAT");
        TreeMap memOutDat = (TreeMap) memHash.get("OUTDAT");
        // Whole seconds: integer division drops any leftover milliseconds of the range.
        long timeInSec = (eTime - sTime) / 1000;
        Integer iID;
        HashMap ifMap = getInterfaces();
        Iterator ifIter = ifMap.keySet().iterator();
        while (ifIter.hasNext()) {
            iID = (Integer) ifIter.next();
            double inTraffBits = 0.0;
            double outTraffBits = 0.0;
            double inOctets = 0.0;
            double outOctets = 0.0;
            int utilizeIN = 0;
            int utilizeOUT = 0;
            // Each total adds the in-memory buckets to the persisted rows. Memory data is keyed by
            // Integer and the DB tables by the String form of the id, so the same interface is
            // looked up with both key types.
            inOctets = getMemTotal(memInDat, iID)
                    + getTableTotal(srcTraff, String.valueOf(iID));// In
            // Octets over the whole range become bits per second. For example, 7,500,000 octets
            // over 600 s is 7,500,000 * 8 / 600 = 100,000 bps.
            inTraffBits = (inOctets * 8) / timeInSec;

            outOctets = getMemTotal(memOutDat, iID)
                    + getTableTotal(dstTraff, String.valueOf(iID));// OUT
            outTraffBits = (outOctets * 8) / timeInSec;
            // Slot order is fixed as 0 in, 1 out, 2 total. The sort position and the
            // getTraffString/getUtilString index passed by callers rely on this order.
            bitsMap.put(iID, new Double[] { inOctets, outOctets,
                    (inOctets + outOctets) });

            // In-utilization always uses SPEED from NetFlow_Interface. Out-utilization uses the
            // entry in NetFlowUtil.ifOutSpeedHash when one exists for this interface, and
            // otherwise falls back to the same speed.
            long speed = (Long) ifMap.get(iID);
            utilizeIN = getUtilization(inTraffBits, speed);
            if (NetFlowUtil.ifOutSpeedHash.containsKey(new Integer(iID
                    .intValue()))) {
                speed = ((Long) NetFlowUtil.ifOutSpeedHash.get(new Integer(iID
                        .intValue()))).longValue();
            }
            utilizeOUT = getUtilization(outTraffBits, speed);
            // The total slot is the sum of the in and out percentages, not the utilization of the
            // combined traffic: 10 in and 30 out give 40, and the sum can pass 100.
            utilMap.put(iID, new Integer[] { utilizeIN, utilizeOUT,
                    (utilizeIN + utilizeOUT) });
        }

    }

    /**
     * Returns total usage of memory in TreeMap containing long[] value
     * according to specific interface.
     * 
     * @param memDat
     * @param iID
     * @return double total usage
     */
    public double getMemTotal(TreeMap memDat, Integer iID) {
        if (memDat == null || memDat.get(iID) == null) {
            return 0.0;
        } else {
            // All long buckets stored for the interface are summed into one value.
            double memVal = 0.0;
            long memArr[] = (long[]) memDat.get(iID);
            for (long temp : memArr) {
                memVal += temp;
            }
            return memVal;
        }
    }

    /**
     * Returns total usage of table in Hashtable according to specific
     * interface, which contains a TimeValue value
     * 
     * @param traff
     * @param iID
     * @return double total usage
     */
    public double getTableTotal(Hashtable traff, String iID) {
        if (traff == null || !traff.containsKey(iID)) {
            return 0.0;
        } else {
            return ((TimeValue) traff.get(iID)).getValue();
        }
    }

    /**
     * 
     * @param traffInBits
     *            bits usage
     * @param speed
     * @return Integer calculated utilization value
     */
    public int getUtilization(double traffInBits, long speed) {
        // Percentage of link speed rounded half up. For example, 125,000 bps on a 1,000,000 bps
        // link gives 12.5, which rounds to 13.
        return (int) Math.round((traffInBits * 100) / speed);
    }

    /**
     * Method retrieves packet-wise top interfaces from table and memory for
     * specified time range and stores their String representation at index 2
     * of result
     * 
     * @param sTime
     * @param eTime
     * @param totrow
     * @param result
     */
    public void getPackets(long sTime, long eTime, int totrow,
            StringBuilder[] result) {
        Hashtable memHash = FlowDumper.getLinkTopsData(null, "packets");
        Hashtable dbTraff = getTraffFromDB(sTime, eTime, "PACKETS");
        HashMap<Integer, Double[]> packMap = getTopInterfacesForPackets(
                memHash, dbTraff, sTime, eTime, totrow);
        // This follows the same in, out, total layout as the octet string, built from packet
        // counts instead.
        result[2] = TopDashUtil.getInstance().getTraffString(
                getTopValues(sortDobEntries(packMap, 0),
                        totrow), 0);
        result[2].append(TopDashUtil.getInstance().getTraffString(
                getTopValues(sortDobEntries(packMap, 1),
                        totrow), 1));
        result[2].append(TopDashUtil.getInstance().getTraffString(
                getTopValues(sortDobEntries(packMap, 2),
                        totrow), 2));
    }

    /**
     * Gets traffic for specified time range from database
     * 
     * @param sTime
     * @param eTime
     * @param field
     * @return Hashtable containing both In and Out traffic info grouped by
     *         interface id
     */
    public Hashtable getTraffFromDB(long sTime, long eTime, String field) {
        LinkedHashMap tabNames = null;
        String srcQuery;
        String dstQuery;
        String srcTempTab = null;
        String dstTempTab = null;
        Hashtable dbTraff = new Hashtable();
        try {
            // The lookup range starts TENMIN before sTime while the where clause below still keeps
            // only rows in [sTime, eTime), so any 10-minute table whose span holds sTime is
            // included without pulling in earlier rows.
            tabNames = GenerateQuery.getInstance().getLookUpTable("SrcIf10Min",
                    sTime - TENMIN, eTime, "-1", false, false, false);
            srcTempTab = CommonDBUtil.getInstance().createTempView(tabNames);
            if (srcTempTab != null) {
                // The range is half-open: rows at eTime belong to the next range.
                // Timestamp.toString renders each bound in the JVM's default time zone.
                srcQuery = "select SRC_IF, sum(" + field
                        + "), min(COLLECTION_TIME),max(COLLECTION_TIME) from  "
                        + srcTempTab + " where COLLECTION_TIME >= '"
                        + new Timestamp(sTime).toString()
                        + "' and COLLECTION_TIME < '"
                        + new Timestamp(eTime).toString() + "'group by SRC_IF ";
                dbTraff.put("IN", DBQueryUtil.getInstance()
                        .getTrafficForInterfaces(srcQuery, null));
            }

            tabNames = GenerateQuery.getInstance().getLookUpTable("DstIf10Min",
                    sTime - TENMIN, eTime, "-1", false, false, false);
            dstTempTab = CommonDBUtil.getInstance().createTempView(tabNames);
            if (dstTempTab != null) {
                dstQuery = "select DST_IF, sum(" + field
                        + "), min(COLLECTION_TIME),max(COLLECTION_TIME) from "
                        + dstTempTab + " where COLLECTION_TIME >= '"
                        + new Timestamp(sTime).toString()
                        + "' and COLLECTION_TIME < '"
                        + new Timestamp(eTime).toString()
                        + "' group by DST_IF ";
                dbTraff.put("OUT", DBQueryUtil.getInstance()
                        .getTrafficForInterfaces(dstQuery, null));
            }

        } finally {
            GenerateQuery.getInstance().dropTempView(srcTempTab);
            GenerateQuery.getInstance().dropTempView(dstTempTab);
        }
        return dbTraff;
    }

    /**
     * This method returns hashmap containing packets from src and dst
     * according to total of(in,out,tot)
     * 
     * @param memHash
     *            returned from FlowDumper.getLinkTopsData(null,"packets")
     * @param dbTraff
     *            returned from getTraffFromDB(sTime,eTime, "PACKETS")
     * @param sTime
     * @param eTime
     * @return HashMap containing packet counts per interface
     */
    public HashMap<Integer, Double[]> getTopInterfacesForPackets(
            Hashtable memHash, Hashtable dbTraff, long sTime, long eTime,
            int totrow) {
        HashMap<Integer, Double[]> packetMap = new HashMap<Integer, Double[]>();
        Hashtable srcTraff = (Hashtable) dbTraff.get("IN");
        Hashtable dstTraff = (Hashtable) dbTraff.get("OUT");
        TreeMap memInDat = (TreeMap) memHash.get("INDAT");
        TreeMap memOutDat = (TreeMap) memHash.get("OUTDAT");
        Integer iID;
        // Only interfaces returned by getInterfaces get an entry. Traffic recorded for any other
        // id is ignored.
        Iterator ifIter = getInterfaces().keySet().iterator();
        while (ifIter.hasNext()) {
            iID = (Integer) ifIter.next();
            double inPackets = 0.0;
            double outPackets = 0.0;
            inPackets = getMemTotal(memInDat, iID)
                    + getTableTotal(srcTraff, String.valueOf(iID));// In
            outPackets = getMemTotal(memOutDat, iID)
                    + getTableTotal(dstTraff, String.valueOf(iID));// Out
            packetMap.put(iID, new Double[] { inPackets, outPackets,
                    (inPackets + outPackets) });
        }
        return packetMap;
    }

    /**
     * Method retrieves and returns all interfaces whose STATE is 1
     * 
     * @return HashMap with interfaceID as key and interfaceSpeed as its value
     */
    public HashMap getInterfaces() {
        DataObject dObj = null;
        HashMap<Integer, Long> IfIDs = new HashMap<Integer, Long>();
        Iterator iter;
        Row rec;
        Integer iID;
        Long speed;
        String tName = "NetFlow_Interface";
        SelectQuery sel = new SelectQueryImpl(new Table(tName));
        sel.addSelectColumn(new Column(tName, "INTERFACE_ID"));
        sel.addSelectColumn(new Column(tName, "SPEED"));
        // Every interface whose STATE is anything other than 2 is selected.
        sel.setCriteria(new Criteria(new Column(tName, "STATE"), 2, QueryConstants.NOT_EQUAL));

        try {
            dObj = NetFlowPersistenceRemote.getPersistence().get(sel);
            iter = dObj.getRows(tName);
            while (iter.hasNext()) {
                rec = (Row) iter.next();
                // The id is read through Number so any numeric column type converts to int. SPEED
                // is cast straight to Long.
                iID = ((Number) rec.get("INTERFACE_ID")).intValue();
                speed = (Long) rec.get("SPEED");
                IfIDs.put(iID, speed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return IfIDs;
    }

    /**
     * Method to sort the Map entries in descending order of the value in
     * Double[] at the given position(0,1,2)
     * 
     * @param map
     * @param sortPosition
     * @return sorted entries
     */
    public Map.Entry[] sortDobEntries(Map<Integer, Double[]> map,
            int sortPosition) {
        Set<Map.Entry<Integer, Double[]>> set = map.entrySet();
        final int position = sortPosition;
        Map.Entry<Integer, Double[]>[] entries = (Map.Entry<Integer, Double[]>[]) set
                .toArray(new Map.Entry[set.size()]);
        // The sort is descending by the chosen slot. Ties keep their HashMap iteration order, so
        // their relative order is not defined.
        Arrays.sort(entries, new Comparator() {
            public int compare(Object object1, Object object2) {
                Double value1 = ((Double[]) ((Map.Entry) object1).getValue())[position];
                Double value2 = ((Double[]) ((Map.Entry) object2).getValue())[position];
                return (value2.compareTo(value1));
            }
        });
        return entries;
    }

    /**
     * Method to sort the Map entries in descending order of the value in
     * Integer[] at the given position(0,1,2)
     * 
     * @param map
     * @param sortPosition
     * @return sorted entries
     */
    public Map.Entry[] sortIntEntries(Map<Integer, Integer[]> map,
            int sortPosition) {
        Set<Map.Entry<Integer, Integer[]>> set = map.entrySet();
        final int position = sortPosition;
        Map.Entry<Integer, Integer[]>[] entries = (Map.Entry<Integer, Integer[]>[]) set
                .toArray(new Map.Entry[set.size()]);
        // The sort is descending by the chosen slot. Ties keep their HashMap iteration order, so
        // their relative order is not defined.
        Arrays.sort(entries, new Comparator() {
            public int compare(Object object1, Object object2) {
                Integer value1 = ((Integer[]) ((Map.Entry) object1).getValue())[position];
                Integer value2 = ((Integer[]) ((Map.Entry) object2).getValue())[position];
                return (value2.compareTo(value1));
            }
        });
        return entries;
    }

    /**
     * This method return top interfaces with respect to topRows count
     * 
     * @param sortedEntries
     * @param topRows
     * @return Map.Entry[]
     */
    public Map.Entry[] getTopValues(Map.Entry[] sortedEntries, int topRows) {
        // topRows is clamped to the number of entries, so asking for more rows only returns what
        // exists. A negative topRows makes Arrays.copyOf throw NegativeArraySizeException.
        if (topRows > sortedEntries.length) {
            topRows = sortedEntries.length;
            DELOGGER.log(Level.FINER, "TopDashInf count reduced  : " + topRows);
        }
        return (Map.Entry[]) Arrays.copyOf(sortedEntries, topRows);
    }

    /**
     * This method returns StringBuilder object that contains the octets of all
     * interfaces
     * 
     * @param sTime
     * @param eTime
     * @return StringBuilder
     */
    public StringBuilder getAllInterfaceOctets(long sTime, long eTime) {
        HashMap<Integer, Double[]> bitsMap = new HashMap<Integer, Double[]>();
        HashMap<Integer, Integer[]> utilMap = new HashMap<Integer, Integer[]>();
        Hashtable memHash = FlowDumper.getLinkTopsData(null, "volume");
        Hashtable dbTraff = getTraffFromDB(sTime, eTime, "OCTETS");
        // toprow is passed as 0 because getOctetUtilHash does not limit how many interfaces it
        // fills. The utilization map is computed and then discarded.
        getOctetUtilHash(memHash, dbTraff, sTime, eTime, 0, bitsMap, utilMap);
        return TopDashUtil.getInstance().getTraffStringForAllInterface(bitsMap);
    }

}
