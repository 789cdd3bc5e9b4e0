/*
 * Exports NetFlow configuration rows for one collector into tab-separated text files.
 * getDataFromTable reads "Param" from the table-info map and passes control to one writer. Each
 * writer runs one or more persistence queries, appends one line per row to a StringBuilder, and
 * hands the buffer to writeToFile, which names the file after "Param" inside "DirPath". Many
 * queries are narrowed to the collector whose Integer ID is in "$_COLLECTOR_ID" by joining through
 * a collector-map table. In the alert-profile writer, the helpers share one set of profile IDs, so
 * the step that emits profiles without devices must run last.
 */
package com.adventnet.nfaee.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.nfaee.persistence.CustomDataHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handle Custom data for Across Conf Sync UP
 *
 */
public class AcrossConfCustomHandler implements CustomDataHandler {

    /**
     * Used by writeToFile and writeMailConf, both only at FINER, so their messages appear only
     * when that level is enabled.
     */
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");

    /**
     * The body is empty, so any data object passed here is ignored; this handler produces output
     * only through getDataFromTable.
     */
    public void handleDataObject(final DataObject dObj) throws Exception {
    }

    /**
     * "Param" picks the writer and is compared ignoring case. A value that matches none of the
     * seven names writes nothing, and a missing "Param" throws a NullPointerException at the first
     * comparison. The same map is passed to the writer, which also reads "DirPath" and usually
     * "$_COLLECTOR_ID".
     */
    public void getDataFromTable(final HashMap tableinfo) throws Exception {
        final String tableDet = (String) tableinfo.get("Param");
        if (tableDet.equalsIgnoreCase("AggregatedAlertProfile")) {
            writeAggregatedAlertProfile(tableinfo);
        }
        else if(tableDet.equalsIgnoreCase("AggregatedAlertDeviceMap")) {
            writeAggregatedAlertProfileToDevice(tableinfo);
        } 
        else if (tableDet.equalsIgnoreCase("AlertProfileToDevice")) {
            writeAlertProfileToDevice(tableinfo);
        }
        else if (tableDet.equalsIgnoreCase("No_Device_IPGroups")) {
            writeNoDeviceIPGrp(tableinfo);
        }
        else if (tableDet.equalsIgnoreCase("LinkDownAlertToDevice")) {
            writeLinkDownAlertToDevice(tableinfo);
        }
        else if (tableDet.equalsIgnoreCase("LicenseMgmt")) {
            // License data is written under a different file name than the "Param" that selected
            // it; see writeLicMgmt.
            writeLicMgmt(tableinfo);
        }
        else if (tableDet.equalsIgnoreCase("MailServer")) {
            writeMailConf(tableinfo);
        }
    }

    /**
     * Dumps every AggregatedAlertProfile row, with no collector filter, as 17 tab-separated fields
     * from PROFILE_ID to EXCLUDE_WEEKEND. Numeric and boolean columns are unboxed, so a null in
     * any of them throws a NullPointerException before anything is written. Null text columns
     * appear as the word "null".
     */
    private void writeAggregatedAlertProfile(final HashMap tableInfo) throws Exception
    {
        final StringBuilder toWrite = new StringBuilder();

        final SelectQueryImpl selQry = new SelectQueryImpl(new Table("AggregatedAlertProfile"));
        selQry.addSelectColumn(new Column("AggregatedAlertProfile", "*"));

        // All columns of the whole table are loaded into one DataObject in memory before any line
        // is built.
        final DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(selQry);
        for (final Iterator confIter = confDataObj.getRows("AggregatedAlertProfile"); confIter.hasNext();) {
            final Row profileRow = (Row) confIter.next();
            toWrite.append(((Integer) profileRow.get("PROFILE_ID")).intValue()).append("\t");
            toWrite.append((String) profileRow.get("PROFILE_NAME")).append("\t");
            toWrite.append((String) profileRow.get("PROFILE_DESC")).append("\t");
            toWrite.append(((Integer) profileRow.get("STATE")).intValue()).append("\t");
            toWrite.append(((Long) profileRow.get("START_TIME")).longValue()).append("\t");
            toWrite.append(((Long) profileRow.get("PROFILE_START_TIME")).longValue()).append("\t");
            toWrite.append(((Long) profileRow.get("TIME_PERIOD")).longValue()).append("\t");
            toWrite.append(((Integer) profileRow.get("TIME_PERIOD_UNIT")).intValue()).append("\t");
            // The (boolean) cast unboxes the row's Boolean, and the ternary then writes the
            // literal "true" or "false".
            toWrite.append(((boolean) profileRow.get("ONE_TIME")) ? "true" : "false").append("\t");
            toWrite.append(((boolean) profileRow.get("EVERY_10MIN_ALERT")) ? "true" : "false").append("\t");
            toWrite.append(((Integer) profileRow.get("SEVERITY")).intValue()).append("\t");
            toWrite.append(((Integer) profileRow.get("ACTION")).intValue()).append("\t");
            toWrite.append(((Integer) profileRow.get("CRITERIA_CONDITION")).intValue()).append("\t");
            toWrite.append(((Integer) profileRow.get("BUSS_START_TIME")).intValue()).append("\t");
            toWrite.append(((Integer) profileRow.get("BUSS_END_TIME")).intValue()).append("\t");
            toWrite.append((String) profileRow.get("TIME_ZONE")).append("\t");
            // The last field ends with a newline instead of a tab, so each profile takes exactly
            // one line.
            toWrite.append(((boolean) profileRow.get("EXCLUDE_WEEKEND")) ? "true" : "false").append("\n");
        }
        writeToFile(tableInfo, toWrite);
    }
    
    /**
     * Gathers AggregatedAlertDeviceMap rows through six queries, each matching DEVICE_ID against a
     * different entity table. They append to one buffer in the order shown, so interface rows come
     * first and SSID-group rows last. A single file is written at the end, and only if some query
     * returned rows.
     */
    private void writeAggregatedAlertProfileToDevice(final HashMap tableInfo) throws Exception {

        final StringBuilder toWrite = new StringBuilder();
        addINFOnlyAggregatedAlertDev(toWrite, tableInfo);
        addAPOnlyAggregatedAlertDev(toWrite, tableInfo);
        addBussViewOnlyAggregatedAlertDev(toWrite, tableInfo);
        // IP-group mappings have no collector filter, so every mapping whose DEVICE_ID matches an
        // IPGroups row is included whatever "$_COLLECTOR_ID" holds.
        addIPGOnlyAggregatedAlertDev(toWrite);
        addAPGOnlyAggregatedAlertDev(toWrite, tableInfo);
        addSSIDGOnlyAggregatedAlertDev(toWrite, tableInfo);
        writeToFile(tableInfo, toWrite);
    }
    
    /**
     * DEVICE_ID is matched to NetFlow_Interface.INTERFACE_ID, and that interface's router is
     * matched in Router_CollectorMap, so only mappings on interfaces of routers assigned to this
     * collector remain. "$_COLLECTOR_ID" must hold an Integer or the cast throws a
     * ClassCastException.
     */
    private void addINFOnlyAggregatedAlertDev(final StringBuilder toRet, final HashMap tableInfo) throws Exception {

        final String basetable = "AggregatedAlertDeviceMap";
        final String devCol = "DEVICE_ID";
        final String infIdCol = "INTERFACE_ID";
        final String rIDCol = "ROUTER_ID";
        final String collID = "COLLECTOR_ID";
        final String infTable = "NetFlow_Interface";
        final String routCollMap = "Router_CollectorMap";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
        selQry.addJoin(new Join(basetable, infTable, new String[] { devCol }, new String[] { infIdCol }, Join.INNER_JOIN));
        selQry.addJoin(new Join(infTable, routCollMap, new String[] { rIDCol }, new String[] { rIDCol }, Join.INNER_JOIN));

        // The filter is on the map table, so a mapping whose router has no collector row is
        // already dropped by the inner join.
        Criteria criteria = new Criteria(new Column(routCollMap, collID), (Integer) tableInfo.get("$_COLLECTOR_ID"), QueryConstants.EQUAL);

        selQry.setCriteria(criteria);
        formReturnStringForAggregatedAlert(toRet, selQry);
    }

    /**
     * Same shape as the interface query, but DEVICE_ID is matched to an access point's APMAC_ID,
     * and that access point's router is then tied to the collector.
     */
    private void addAPOnlyAggregatedAlertDev(final StringBuilder toRet, final HashMap tableInfo) throws Exception {

        final String basetable = "AggregatedAlertDeviceMap";
        final String devCol = "DEVICE_ID";
        final String apIdCol = "APMAC_ID";
        final String rIDCol = "ROUTER_ID";
        final String collID = "COLLECTOR_ID";
        final String apTable = "NetFlow_APMAC";
        final String routCollMap = "Router_CollectorMap";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
        selQry.addJoin(new Join(basetable, apTable, new String[] { devCol }, new String[] { apIdCol }, Join.INNER_JOIN));
        selQry.addJoin(new Join(apTable, routCollMap, new String[] { rIDCol }, new String[] { rIDCol }, Join.INNER_JOIN));

        Criteria criteria = new Criteria(new Column(routCollMap, collID), (Integer) tableInfo.get("$_COLLECTOR_ID"), QueryConstants.EQUAL);

        selQry.setCriteria(criteria);
        formReturnStringForAggregatedAlert(toRet, selQry);
    }

    /**
     * Business views link to collectors directly through BussView_CollectorMap on BUSS_ID, so no
     * router join is needed.
     */
    private void addBussViewOnlyAggregatedAlertDev(final StringBuilder toRet, final HashMap tableInfo) throws Exception {
        final String basetable = "AggregatedAlertDeviceMap";
        final String devCol = "DEVICE_ID";
        final String collID = "COLLECTOR_ID";
        final String bussID = "BUSS_ID";
        final String bussCollMap = "BussView_CollectorMap";
        final String bussView = "BusinessView";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
        selQry.addJoin(new Join(basetable, bussView, new String[] { devCol }, new String[] { bussID }, Join.INNER_JOIN));
        selQry.addJoin(new Join(bussView, bussCollMap, new String[] { bussID }, new String[] { bussID }, Join.INNER_JOIN));

        Criteria criteria = new Criteria(new Column(bussCollMap, collID), (Integer) tableInfo.get("$_COLLECTOR_ID"), QueryConstants.EQUAL);

        selQry.setCriteria(criteria);
        formReturnStringForAggregatedAlert(toRet, selQry);
    }

    /**
     * Only an inner join applies: a mapping is kept when its DEVICE_ID equals some IP_GROUP_ID,
     * and no criteria limits it to a collector.
     */
    private void addIPGOnlyAggregatedAlertDev(final StringBuilder toRet) throws Exception {

        final String basetable = "AggregatedAlertDeviceMap";
        final String ipGrp = "IPGroups";
        final String devCol = "DEVICE_ID";
        final String ipIDCol = "IP_GROUP_ID";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
        selQry.addJoin(new Join(basetable, ipGrp, new String[] { devCol }, new String[] { ipIDCol }, Join.INNER_JOIN));

        formReturnStringForAggregatedAlert(toRet, selQry);
    }

    /**
     * Access-point groups are tied to collectors through APGroup_CollectorMap on APG_ID.
     */
    private void addAPGOnlyAggregatedAlertDev(final StringBuilder toRet, final HashMap tableInfo) throws Exception {

        final String basetable = "AggregatedAlertDeviceMap";
        final String devCol = "DEVICE_ID";
        final String collID = "COLLECTOR_ID";
        final String apgID = "APG_ID";
        final String apgCollectorMap = "APGroup_CollectorMap";
        final String accessPointGroupInfo = "AccessPointGroupInfo";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
        selQry.addJoin(new Join(basetable, accessPointGroupInfo, new String[] { devCol }, new String[] { apgID }, Join.INNER_JOIN));
        selQry.addJoin(new Join(accessPointGroupInfo, apgCollectorMap, new String[] { apgID }, new String[] { apgID }, Join.INNER_JOIN));

        Criteria criteria = new Criteria(new Column(apgCollectorMap, collID), (Integer) tableInfo.get("$_COLLECTOR_ID"),
                QueryConstants.EQUAL);

        selQry.setCriteria(criteria);
        formReturnStringForAggregatedAlert(toRet, selQry);
    }

    /**
     * SSID groups are tied to collectors through SSIDGroup_CollectorMap on SSID_GROUP_ID.
     */
    private void addSSIDGOnlyAggregatedAlertDev(final StringBuilder toRet, final HashMap tableInfo) throws Exception {

        final String basetable = "AggregatedAlertDeviceMap";
        final String devCol = "DEVICE_ID";
        final String collID = "COLLECTOR_ID";
        final String ssidGroupID = "SSID_GROUP_ID";
        final String ssidGroup_CollectorMap = "SSIDGroup_CollectorMap";
        final String ssidGroupInfo = "SSIDGroupInfo";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
        selQry.addJoin(new Join(basetable, ssidGroupInfo, new String[] { devCol }, new String[] { ssidGroupID }, Join.INNER_JOIN));
        selQry.addJoin(new Join(ssidGroupInfo, ssidGroup_CollectorMap, new String[] { ssidGroupID },
                new String[] { ssidGroupID }, Join.INNER_JOIN));

        Criteria criteria = new Criteria(new Column(ssidGroup_CollectorMap, collID), (Integer) tableInfo.get("$_COLLECTOR_ID"),
                QueryConstants.EQUAL);
        selQry.setCriteria(criteria);
        formReturnStringForAggregatedAlert(toRet, selQry);
    }

    /**
     * Runs the query and appends one line per row: DEVICE_MAP_ID, DEVICE_TYPE, DEVICE_ID,
     * LAST_GEN_TIME and PROFILE_ID, separated by tabs. A null in any of the five columns throws a
     * NullPointerException at toString. For example, a row holding 7, 2, 15, 1000 and 3 becomes
     * those five numbers separated by tabs, followed by a newline.
     */
    private void formReturnStringForAggregatedAlert(final StringBuilder toRet, final SelectQueryImpl selQry) throws Exception {

        final DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(selQry);
        Integer devMapID = null;
        Integer devType = null;
        Integer devID = null;
        Long lastGenTime = null;
        Row ipRow;
        Integer ProfileID = null;

        // Rows are read by the base-table name, so columns from the joined tables never reach the
        // output.
        for (final Iterator confIter = confDataObj.getRows("AggregatedAlertDeviceMap"); confIter.hasNext();) {
            ipRow = (Row) confIter.next();
            devMapID = (Integer) ipRow.get("DEVICE_MAP_ID");
            devType = (Integer) ipRow.get("DEVICE_TYPE");
            devID = (Integer) ipRow.get("DEVICE_ID");
            lastGenTime = (Long)ipRow.get("LAST_GEN_TIME");
            ProfileID = (Integer) ipRow.get("PROFILE_ID");

            toRet.append(devMapID.toString()).append("\t");
            toRet.append(devType.toString()).append("\t");
            toRet.append(devID.toString()).append("\t");
            toRet.append(lastGenTime.toString()).append("\t");
            toRet.append(ProfileID.toString()).append("\n");
        }

    }


    /**
     * Writes AlertProfileToDevice rows as lines of APDEVICE_ID, PROFILE_ID and DEVICE_ID. Each of
     * the five device-type helpers adds the profile IDs it emits to profileList.
     * getNoDeviceSelAlerProf must run after them, because it uses that set to pick only profiles
     * that have no line yet. For example, if the helpers emitted profiles 4 and 9, a stored row
     * for profile 12 is written as its APDEVICE_ID, 12 and -99.
     */
    public void writeAlertProfileToDevice(final HashMap tableInfo) throws Exception {

        final StringBuilder toWrite = new StringBuilder();

        HashSet profileList = new HashSet();
        // IP-group rows have no collector filter, so their profiles are always counted as already
        // written.
        addIPGOnlyAlertDev(toWrite, profileList);
        addINFOnlyAlertDev(toWrite, profileList, tableInfo);
        addBussViewOnlyAlertDev(toWrite, profileList, tableInfo);
        addAPOnlyAlertDev(toWrite, profileList, tableInfo);
        addSSIDGOnlyAlertDev(toWrite, profileList, tableInfo);
        getNoDeviceSelAlerProf(toWrite, profileList);      
        writeToFile(tableInfo, toWrite);

    }

    /**
     * addINFOnlyLDAlertDev appends at least one line to this fresh buffer, so the file is written
     * even when no link-down rows match.
     */
    public void writeLinkDownAlertToDevice(final HashMap tableInfo) throws Exception {

        final StringBuilder toRet = new StringBuilder();

        addINFOnlyLDAlertDev(toRet, tableInfo);
        
        writeToFile(tableInfo, toRet);

    }

    /**
     * The output is one IP_GROUP_ID per line, as chosen by getNoDevSelIPGroups.
     */
    public void writeNoDeviceIPGrp(final HashMap tableinfo) throws Exception {
        final StringBuilder toRet = new StringBuilder();

        getNoDevSelIPGroups(toRet, tableinfo);
        writeToFile(tableinfo, toRet);
    }
    
    /**
     * getAllInfLicInfo returns null when no router-interface rows match this collector, and then
     * no file is written.
     */
    public void writeLicMgmt(final HashMap tableInfo) throws Exception {

        final StringBuilder toWrite = getAllInfLicInfo(tableInfo);

        if (toWrite != null) {
            // This changes "Param" in the caller's own map, so the file becomes LicMgmtInf.txt and
            // the caller still sees the new value after this method returns.
            tableInfo.put("Param", "LicMgmtInf");
            writeToFile(tableInfo, toWrite);
        }
    }
    
    /**
     * The target path is "DirPath", the platform separator, "Param" and ".txt", and FileWriter
     * replaces any existing file with that name. An empty buffer writes nothing, so an earlier
     * file stays in place. Open and write errors propagate to the caller.
     */
    public void writeToFile(final HashMap tableInfo, final StringBuilder toWrite) throws Exception
    {
        final String param = (String) tableInfo.get("Param");
        final String confDirPath = (String) tableInfo.get("DirPath");
        // content may hold mail credentials, so only its size is logged
        LOGGER.log(Level.FINER, "Writing file======" + param + "========path======" + confDirPath + "===length=====" + toWrite.length());
        FileWriter fw = null;
        if (toWrite.length() > 0) {
            try {
                fw = new FileWriter(confDirPath + File.separator + param + ".txt");
                fw.write(toWrite.toString());
                fw.close();
            }
            finally {
                // When writing failed, this closes the writer that is still open and discards any
                // error from that close, so the original exception is the one that propagates.
                // After a successful close, this second close does nothing.
                try {
                    if(fw != null) {
                        fw.close();
                    }
                }
                catch (Exception e) {
                }
            }     
        }
    }
    
    /**
     * Adds one line for each profile in AlertProfileToDevice that profileList does not hold yet,
     * with -99 in the DEVICE_ID field, and adds that profile to the set. When the set is empty, no
     * criteria is set and every row is read.
     */
    public void getNoDeviceSelAlerProf(final StringBuilder toRet, final HashSet profileList) throws Exception {
        final String basetable = "AlertProfileToDevice";
        final String profileIDCol = "PROFILE_ID";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
        
        if (profileList.size() > 0) {
            // NOT_IN lets the database drop the profiles already written. The contains check below
            // is still needed to stop repeats within this query's own rows.
            Criteria criteria = new Criteria(new Column(basetable, profileIDCol), toInt(profileList), QueryConstants.NOT_IN);
            selQry.setCriteria(criteria);
        }
        Row ipRow;
        Integer ArcID = null;
        Integer prfID = null;
        Integer devID = null;
        final DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(selQry);
        for (final Iterator confIter = confDataObj.getRows(basetable); confIter.hasNext();) {
            ipRow = (Row) confIter.next();
            ArcID = (Integer) ipRow.get("APDEVICE_ID");
            prfID = (Integer) ipRow.get("PROFILE_ID");
            devID = (Integer) ipRow.get("DEVICE_ID");
            // A profile mapped to several devices shows up in several rows. Adding it to
            // profileList after the first row keeps one -99 line per profile. Example: rows (1,
            // 12, 5) and (2, 12, 6) give only 1, 12, -99, taken from whichever row comes first.
            if (!(profileList.contains(prfID))) {
                toRet.append(ArcID.toString()).append("\t");
                toRet.append(prfID.toString()).append("\t");
                toRet.append("-99").append("\n");
                profileList.add(prfID);
            }
        }
    }

    /**
     * Appends every AlertProfileToDevice row whose DEVICE_ID matches an IP group as an
     * APDEVICE_ID, PROFILE_ID, DEVICE_ID line, and records each PROFILE_ID in profileList. A null
     * in any of the three columns throws a NullPointerException.
     */
    public void addIPGOnlyAlertDev(final StringBuilder toRet, final HashSet profileList) throws Exception {

        final String basetable = "AlertProfileToDevice";
        final String ipGrp = "IPGroups";
        final String devCol = "DEVICE_ID";
        final String ipIDCol = "IP_GROUP_ID";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
        selQry.addJoin(new Join(basetable, ipGrp, new String[] { devCol }, new String[] { ipIDCol }, Join.INNER_JOIN));
        Row ipRow;
        Integer ArcID = null;
        Integer prfID = null;
        Integer devID = null;

        final DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(selQry);
        for (final Iterator confIter = confDataObj.getRows(basetable); confIter.hasNext();) {
            ipRow = (Row) confIter.next();
            ArcID = (Integer) ipRow.get("APDEVICE_ID");
            prfID = (Integer) ipRow.get("PROFILE_ID");
            devID = (Integer) ipRow.get("DEVICE_ID");

            toRet.append(ArcID.toString()).append("\t");
            toRet.append(prfID.toString()).append("\t");
            toRet.append(devID.toString()).append("\n");

            profileList.add(prfID);
        }
    }

    /**
     * Same output and set update as addIPGOnlyAlertDev, limited to rows whose DEVICE_ID is an
     * access point's APMAC_ID on a router mapped to "$_COLLECTOR_ID".
     */
    public void addAPOnlyAlertDev(final StringBuilder toRet, final HashSet profileList, final HashMap tableInfo) throws Exception {

        final String basetable = "AlertProfileToDevice";
        final String devCol = "DEVICE_ID";
        final String apIdCol = "APMAC_ID";
        final String rIDCol = "ROUTER_ID";
        final String collID = "COLLECTOR_ID";
        final String apTable = "NetFlow_APMAC";
        final String routCollMap = "Router_CollectorMap";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));

        selQry.addJoin(new Join(basetable, apTable, new String[] { devCol }, new String[] { apIdCol }, Join.INNER_JOIN));
        selQry.addJoin(new Join(apTable, routCollMap, new String[] { rIDCol }, new String[] { rIDCol }, Join.INNER_JOIN));

        Criteria criteria = new Criteria(new Column(routCollMap, collID), (Integer) tableInfo.get("$_COLLECTOR_ID"), QueryConstants.EQUAL);
        selQry.setCriteria(criteria);

        Row ipRow;
        Integer ArcID = null;
        Integer prfID = null;
        Integer devID = null;

        final DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(selQry);
        for (final Iterator confIter = confDataObj.getRows(basetable); confIter.hasNext();) {
            ipRow = (Row) confIter.next();
            ArcID = (Integer) ipRow.get("APDEVICE_ID");
            prfID = (Integer) ipRow.get("PROFILE_ID");
            devID = (Integer) ipRow.get("DEVICE_ID");

            toRet.append(ArcID.toString()).append("\t");
            toRet.append(prfID.toString()).append("\t");
            toRet.append(devID.toString()).append("\n");

            profileList.add(prfID);
        }
    }

    /**
     * Same output and set update, limited to SSID groups linked to "$_COLLECTOR_ID" in
     * SSIDGroup_CollectorMap.
     */
    public void addSSIDGOnlyAlertDev(final StringBuilder toRet, final HashSet profileList, final HashMap tableInfo) throws Exception {

        final String basetable = "AlertProfileToDevice";
        final String devCol = "DEVICE_ID";
        final String collID = "COLLECTOR_ID";
        final String ssidgID = "SSID_GROUP_ID";
        final String ssidgCollMap = "SSIDGroup_CollectorMap";
        final String ssidg = "SSIDGroupInfo";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));

        selQry.addJoin(new Join(basetable, ssidg, new String[] { devCol }, new String[] { ssidgID }, Join.INNER_JOIN));
        selQry.addJoin(new Join(ssidg, ssidgCollMap, new String[] { ssidgID }, new String[] { ssidgID }, Join.INNER_JOIN));

        Criteria criteria = new Criteria(new Column(ssidgCollMap, collID), (Integer) tableInfo.get("$_COLLECTOR_ID"), QueryConstants.EQUAL);
        selQry.setCriteria(criteria);

        Row ipRow;
        Integer ArcID = null;
        Integer prfID = null;
        Integer devID = null;

        final DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(selQry);
        for (final Iterator confIter = confDataObj.getRows(basetable); confIter.hasNext();) {
            ipRow = (Row) confIter.next();
            ArcID = (Integer) ipRow.get("APDEVICE_ID");
            prfID = (Integer) ipRow.get("PROFILE_ID");
            devID = (Integer) ipRow.get("DEVICE_ID");

            toRet.append(ArcID.toString()).append("\t");
            toRet.append(prfID.toString()).append("\t");
            toRet.append(devID.toString()).append("\n");

            profileList.add(prfID);
        }
    }

    /**
     * Same output and set update, limited to interfaces on routers mapped to "$_COLLECTOR_ID".
     */
    public void addINFOnlyAlertDev(final StringBuilder toRet, final HashSet profileList, final HashMap tableInfo) throws Exception {

        final String basetable = "AlertProfileToDevice";
        final String devCol = "DEVICE_ID";
        final String infIdCol = "INTERFACE_ID";
        final String rIDCol = "ROUTER_ID";
        final String collID = "COLLECTOR_ID";
        final String infTable = "NetFlow_Interface";
        final String routCollMap = "Router_CollectorMap";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
        selQry.addJoin(new Join(basetable, infTable, new String[] { devCol }, new String[] { infIdCol }, Join.INNER_JOIN));
        selQry.addJoin(new Join(infTable, routCollMap, new String[] { rIDCol }, new String[] { rIDCol }, Join.INNER_JOIN));

        Criteria criteria = new Criteria(new Column(routCollMap, collID), (Integer) tableInfo.get("$_COLLECTOR_ID"), QueryConstants.EQUAL);
        selQry.setCriteria(criteria);

        Row ipRow;
        Integer ArcID = null;
        Integer prfID = null;
        Integer devID = null;

        final DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(selQry);
        for (final Iterator confIter = confDataObj.getRows(basetable); confIter.hasNext();) {
            ipRow = (Row) confIter.next();
            ArcID = (Integer) ipRow.get("APDEVICE_ID");
            prfID = (Integer) ipRow.get("PROFILE_ID");
            devID = (Integer) ipRow.get("DEVICE_ID");

            toRet.append(ArcID.toString()).append("\t");
            toRet.append(prfID.toString()).append("\t");
            toRet.append(devID.toString()).append("\n");

            profileList.add(prfID);
        }
    }

    /**
     * Same output and set update, limited to business views linked to "$_COLLECTOR_ID" in
     * BussView_CollectorMap.
     */
    public void addBussViewOnlyAlertDev(final StringBuilder toRet, final HashSet profileList, final HashMap tableInfo) throws Exception {

        final String basetable = "AlertProfileToDevice";
        final String devCol = "DEVICE_ID";
        final String collID = "COLLECTOR_ID";
        final String bussID = "BUSS_ID";
        final String bussCollMap = "BussView_CollectorMap";
        final String bussView = "BusinessView";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));

        selQry.addJoin(new Join(basetable, bussView, new String[] { devCol }, new String[] { bussID }, Join.INNER_JOIN));
        selQry.addJoin(new Join(bussView, bussCollMap, new String[] { bussID }, new String[] { bussID }, Join.INNER_JOIN));

        Criteria criteria = new Criteria(new Column(bussCollMap, collID), (Integer) tableInfo.get("$_COLLECTOR_ID"), QueryConstants.EQUAL);
        selQry.setCriteria(criteria);

        Row ipRow;
        Integer ArcID = null;
        Integer prfID = null;
        Integer devID = null;

        final DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(selQry);
        for (final Iterator confIter = confDataObj.getRows(basetable); confIter.hasNext();) {
            ipRow = (Row) confIter.next();
            ArcID = (Integer) ipRow.get("APDEVICE_ID");
            prfID = (Integer) ipRow.get("PROFILE_ID");
            devID = (Integer) ipRow.get("DEVICE_ID");

            toRet.append(ArcID.toString()).append("\t");
            toRet.append(prfID.toString()).append("\t");
            toRet.append(devID.toString()).append("\n");

            profileList.add(prfID);
        }
    }

    /**
     * For each link-down row on an interface of a router mapped to "$_COLLECTOR_ID", writes
     * "8888", a tab and the INTERFACE_ID. The join uses INTERFACE_ID itself, not DEVICE_ID. When
     * nothing matches, it writes a single line of "8888", a tab and "-99" instead, so a fresh
     * buffer never ends up empty.
     */
    public void addINFOnlyLDAlertDev(final StringBuilder toRet, final HashMap tableInfo) throws Exception {

        final String basetable = "LinkDownAlertToDevice";
        final String infIdCol = "INTERFACE_ID";
        final String rIDCol = "ROUTER_ID";
        final String collID = "COLLECTOR_ID";
        final String infTable = "NetFlow_Interface";
        final String routCollMap = "Router_CollectorMap";

        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
        selQry.addJoin(new Join(basetable, infTable, new String[] { infIdCol }, new String[] { infIdCol }, Join.INNER_JOIN));
        selQry.addJoin(new Join(infTable, routCollMap, new String[] { rIDCol }, new String[] { rIDCol }, Join.INNER_JOIN));

        Criteria criteria = new Criteria(new Column(routCollMap, collID), (Integer) tableInfo.get("$_COLLECTOR_ID"), QueryConstants.EQUAL);
        selQry.setCriteria(criteria);

        Row ipRow;

        final DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(selQry);

        // An empty result returns early with only the placeholder line.
        if(confDataObj.isEmpty()) {
            toRet.append("8888").append("\t");
            toRet.append("-99").append("\n");
            return;
        }
        
        for (final Iterator routRow = confDataObj.getRows(basetable); routRow.hasNext();) {
            ipRow = (Row) routRow.next();
            toRet.append("8888").append("\t");
            // INTERFACE_ID is cast to Integer, so a null value throws a NullPointerException.
            toRet.append(((Integer)ipRow.get(infIdCol)).toString()).append("\n");
        }

        // This second fallback covers a non-empty DataObject that still yields no base-table rows.
        // It checks the whole buffer, so a caller passing a non-empty buffer never gets the
        // placeholder from here.
        if(toRet.length() == 0) {
            toRet.append("8888").append("\t");
            toRet.append("-99").append("\n");
        }
    }

    /**
     * Finds IP groups that have no interface on this collector. The first query collects every
     * IP_GROUP_ID with a GrpInterfaceID row on an interface of a router mapped to
     * "$_COLLECTOR_ID". The second reads group rows again and writes each group missing from that
     * set, one per line and only once.
     */
    public void getNoDevSelIPGroups(final StringBuilder toRet, final HashMap tableInfo) throws Exception {

        final String basetable = "GrpInterfaceID";
        final String infIdCol = "INTERFACE_ID";
        final String rIDCol = "ROUTER_ID";
        final String collID = "COLLECTOR_ID";
        final String infTable = "NetFlow_Interface";
        final String routCollMap = "Router_CollectorMap";
        Integer profileIDVal;
        HashSet profileID = new HashSet();
        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
       
        selQry.addJoin(new Join(basetable, infTable, new String[] { infIdCol }, new String[] { infIdCol }, Join.INNER_JOIN));
        selQry.addJoin(new Join(infTable, routCollMap, new String[] { rIDCol }, new String[] { rIDCol }, Join.INNER_JOIN));
       
        Criteria criteria = new Criteria(new Column(routCollMap, collID), (Integer) tableInfo.get("$_COLLECTOR_ID"), QueryConstants.EQUAL);
        selQry.setCriteria(criteria);

        Row ipRow ;

        DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(selQry);
        if(!confDataObj.isEmpty()) {
                    for (Iterator collIter = confDataObj.getRows(basetable); collIter.hasNext();) {
                    ipRow = (Row)collIter.next();
                    profileIDVal = (Integer) ipRow.get("IP_GROUP_ID");
                    profileID.add(profileIDVal);
                    
                }
        }

        // A fresh query starts with no criteria, so the collector equality from the first pass
        // does not apply to this one.
        selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
        
        selQry.addJoin(new Join(basetable, infTable, new String[] { infIdCol }, new String[] { infIdCol }, Join.INNER_JOIN));
        selQry.addJoin(new Join(infTable, routCollMap, new String[] { rIDCol }, new String[] { rIDCol }, Join.INNER_JOIN));
        
        // With an empty set, no criteria is applied and every group with an interface on any
        // router in Router_CollectorMap is read. Otherwise, only rows on routers mapped to other
        // collectors are kept, and IP_GROUP_ID is compared with the set using operator code 9.
        if(profileID.size() > 0) {
            Criteria crit = new Criteria(new Column(routCollMap, collID),  (Integer) tableInfo.get("$_COLLECTOR_ID"), QueryConstants.NOT_EQUAL);
            crit = crit.and(new Column(basetable,"IP_GROUP_ID"), toInt(profileID), 9);
            selQry.setCriteria(crit);
        }

        confDataObj = NetFlowPersistenceRemote.getPersistence().get(selQry);
        Row profile;
        if (!confDataObj.isEmpty()) {
            for (Iterator profieIter = confDataObj.getRows(basetable); profieIter.hasNext();) {
                profile = (Row)profieIter.next();
                profileIDVal = (Integer) profile.get("IP_GROUP_ID");
                if (!(profileID.contains(profileIDVal))) {
                    profileID.add(profileIDVal);
                    toRet.append(profileIDVal.toString()).append("\n");
                }
            }
        }
    }

    /**
     * Unboxes the set into an int array in the set's iteration order. A null element throws a
     * NullPointerException, and an empty set gives an empty array.
     */
    private int[] toInt(HashSet<Integer> set) {
        int result[] = new int[set.size()];
        int i = 0;
        for (Integer val : set) {
            result[i++] = val;
        }
        return result;
    }

    /**
     * Returns one line per interface, holding the router's ROUTER_IP, the INTERFACE_ID and the
     * STATE, for routers mapped to "$_COLLECTOR_ID". Returns null instead of an empty buffer when
     * the query finds nothing. Both tables' columns are selected so the DataObject holds router
     * rows and interface rows.
     */
    public StringBuilder getAllInfLicInfo(final HashMap tableInfo) throws Exception {

        StringBuilder toRet = null;

        final String basetable = "NetFlow_Router";
        final String infIdCol = "INTERFACE_ID";
        final String rIDCol = "ROUTER_ID";
        final String collID = "COLLECTOR_ID";
        final String infTable = "NetFlow_Interface";
        final String routCollMap = "Router_CollectorMap";
        String routIP = null;
        Integer rID = null;
        SelectQueryImpl selQry = new SelectQueryImpl(new Table(basetable));
        selQry.addSelectColumn(new Column(basetable, "*"));
        selQry.addSelectColumn(new Column(infTable, "*"));

        selQry.addJoin(new Join(basetable, infTable, new String[] { rIDCol }, new String[] { rIDCol }, Join.INNER_JOIN));
        selQry.addJoin(new Join(infTable, routCollMap, new String[] { rIDCol }, new String[] { rIDCol }, Join.INNER_JOIN));

        selQry.setCriteria(new Criteria(new Column(routCollMap, collID),  (Integer) tableInfo.get("$_COLLECTOR_ID"), QueryConstants.EQUAL));
        DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(selQry);

        if (!confDataObj.isEmpty()) {
            toRet = new StringBuilder();
            Row ridRow1;
            Row ridRow;
            Iterator collIter1;
            Iterator collIter = confDataObj.getRows(basetable);
            while (collIter.hasNext()) {
                ridRow1 = (Row) collIter.next();
                routIP = (String) ridRow1.get("ROUTER_IP");
                // ROUTER_ID is read as a Number and narrowed to int, so any numeric column type
                // works as the filter value.
                rID = ((Number) ridRow1.get(rIDCol)).intValue();
                // Interface rows are filtered in memory by ROUTER_ID instead of being queried
                // again, which pairs each router with only its own interfaces. Example: router R
                // with ID 2 and interfaces 4 and 7 gives two lines, each starting with R's
                // ROUTER_IP.
                collIter1 = confDataObj.getRows(infTable, new Criteria(new Column(infTable, rIDCol),  rID, QueryConstants.EQUAL));
                while (collIter1.hasNext()) {
                    ridRow = (Row) collIter1.next();
                    toRet.append(routIP).append("\t");
                    toRet.append(((Number) ridRow.get(infIdCol)).toString()).append("\t");
                    toRet.append(((Integer) ridRow.get("STATE")).toString()).append("\n");
                }
            }
        }
        return toRet;
    }

    /**
     * Writes the primary and secondary mail-server settings, one line each when present. The file
     * is skipped when neither entry exists.
     */
    public void writeMailConf(HashMap tableInfo) throws Exception {
        StringBuilder toWrite = getMailConf();
        LOGGER.log(Level.FINER, "Mail Configuration push, length :" + toWrite.length());
        if (toWrite.length() > 0) {
            writeToFile(tableInfo, toWrite);
        }
    }

    /**
     * Reads entries 1 and 2 of NmsUtil.mailServerDetailsHash as Properties. A missing entry is
     * skipped, so the result has zero, one or two lines, with the primary first.
     */
    private StringBuilder getMailConf() {
        StringBuilder toRet = new StringBuilder();
        Properties primaryMail = (Properties)NmsUtil.mailServerDetailsHash.get(1);
        if(primaryMail != null) {
            addMailConf(toRet, primaryMail);
        }
        Properties secondaryMail = (Properties)NmsUtil.mailServerDetailsHash.get(2);
        if(secondaryMail != null) {
            addMailConf(toRet, secondaryMail);
        }
        
        return toRet;
        
    }

    /**
     * Appends twelve tab-separated fields ending in a newline, and the eighth field is always "0".
     * An absent property is appended as the text "null" because of string concatenation.
     */
    private void addMailConf(StringBuilder toRet, Properties mailProp) {
        
        toRet.append(mailProp.getProperty("settingsId")+"\t");
        toRet.append(mailProp.getProperty("mailservername")+"\t");
        toRet.append(mailProp.getProperty("mailserverport")+"\t");
        toRet.append(mailProp.getProperty("requiresauth")+"\t");
        toRet.append(mailProp.getProperty("mailusername")+"\t");
        toRet.append(mailProp.getProperty("mailpassword")+"\t");
        toRet.append(mailProp.getProperty("emailid")+"\t");
        toRet.append("0"+"\t");
        toRet.append(mailProp.getProperty("fromemailid")+"\t");
        toRet.append(mailProp.getProperty("securemode")+"\t");
        toRet.append(mailProp.getProperty("timeout")+"\t");
        toRet.append(mailProp.getProperty("tlsMode")+"\n");
    }
}
