/*
 * Unpacks configuration archives into a working folder and bulk-loads the tab-separated table
 * files inside them into the database, choosing SQL by NetFlowUtil.dbType (0 uses PostgreSQL
 * COPY-style loading and plpgsql triggers, 1 SQL Server procedures, 2 MySQL session flags). run()
 * picks the path by server role: populateCollectorTable loads the base, conf and map tables
 * described by CollectorConfHandler and the archive's metadata, and populateTable loads the table
 * groups listed by CSToCollConfHandler, with the mail server, aggregated alert and IDGen tables
 * handled specially. Each path turns constraint or trigger checks off before loading and back on
 * in a finally block, then deletes the extracted files and the archive. In-memory caches are
 * rebuilt after the loads. Per-thread working folders live in a static map shared by all
 * instances.
 */
package com.adventnet.nfaee.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.netflow.alerting.AggregatedAlertProfile;
import com.adventnet.netflow.credential.NFACredentialHandler;
import com.adventnet.netflow.dynamictable.DataSpaceHandler;
import com.adventnet.netflow.flow.util.AggregatedAlertFilter;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.nbar.PollController;
import com.adventnet.netflow.qos.QosController;
import com.adventnet.netflow.utils.AccessPointGroupConfig;
import com.adventnet.netflow.utils.DBDumpUtil;
import com.adventnet.netflow.utils.SSIDGroupConfig;
import com.adventnet.nfaee.cs.NFAEEMigration;
import com.adventnet.nfaee.persistence.CollectorDataTable;
import com.adventnet.nfaee.service.NFAEEInitialize;
import com.adventnet.nfaee.service.UnZip;
import com.adventnet.nfaee.topdashboard.service.TopDashDataLoader;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * This class handles reading, dumping of the Conf files.
 */
public class BasicConfHandler implements Runnable {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    /**
     * Maps a thread id to that thread's extraction folder so concurrent workers unpack into
     * separate folders; Hashtable is synchronized, so several threads can add entries. Entries are
     * only ever added, so a thread reuses one folder on every call.
     */
    private static Hashtable<Long, String> working_Dirs = new Hashtable<Long, String>();
    private static BasicConfHandler confHandlerOne = null;

    static {
        // Created eagerly when the class loads and returned by getInstance; this shared instance
        // has a null fName and a colID of -1, so it serves direct method calls rather than run().
        confHandlerOne = new BasicConfHandler();
    }

    public static BasicConfHandler getInstance() {
        return confHandlerOne;
    }
    
    private final String loadDataPrefix = "LOAD DATA INFILE ";
    /**
     * Tab field-terminator clause and INTO TABLE keyword, spliced into the LOAD DATA statement
     * built by getLoadMYSQLQuery.
     */
    private final String fields = " FIELDS TERMINATED BY '\t' ";
    private final String intoTable = " INTO TABLE ";
    /**
     * Prefixed to a table name and followed by ENABLETRIGALL or DISABLETRIGALL, giving e.g. "ALTER
     * TABLE IDGen DISABLE TRIGGER USER"; in PostgreSQL the USER form affects only user-defined
     * triggers and leaves internal foreign-key triggers running.
     */
    public static final String ALTERTABLE = "ALTER TABLE ";
    public static final String ENABLETRIGALL = " ENABLE TRIGGER USER ";
    public static final String DISABLETRIGALL = " DISABLE TRIGGER USER ";
    /**
     * Archive name and collector id consumed by run(); left null and -1 by the no-argument
     * constructor.
     */
    private String fName = null;
    private int colID = -1;

    public BasicConfHandler() {
    }

    /**
     * Binds one archive to one collector so the instance can be handed to a thread as a Runnable.
     */
    public BasicConfHandler(String fNam, int colId) {
        this.fName = fNam;
        this.colID = colId;
    }

    @Override
    public void run() {
        // On a reporting server the archive first goes through populateCollectorTable; when this
        // node also runs an internal collector, populateTable then runs too, and it skips
        // unzipping and loads whatever already sits in RUN_TIME_CONF/Collector<id>.
        if (NFAEEUtil.getInstance().isReportingServer()) {
            populateCollectorTable(this.fName, this.colID);
            if (NFAEEMigration.getInstance().isInternalColl()) {
                populateTable(this.fName, this.colID);
            }
        } else {
            // Every other node goes straight to populateTable with the archive path.
            populateTable(this.fName, this.colID);
        }
    }

    /**
     * This method will populate the collectortables with information sent from
     * client.
     *
     * @param srcfname source file with configuration of collector.
     * @param collId the collector id in the server.
     */
    public void populateCollectorTable(String srcfname, int collId) {
        // Per-thread extraction folder, e.g. EXTRACTED/worker17 for thread 17; because the same
        // folder is reused, finally empties it with removeFiles.
        String dstfname = getWorkingDirectory();
        File dstfile = new File(dstfname);
        if (!dstfile.exists()) {
            dstfile.mkdirs();
        }
        // Archives for collector 5 are read from CONF_DIRECTORY/Collector5/; this prefix plus
        // srcfname is also the path moved aside in the catch and deleted in finally.
        String config_file = NFAEEConstants.CONF_DIRECTORY + File.separator + "Collector" + collId + File.separator;

        LOGGER.log(Level.INFO, "Going to load {0}", config_file);
        UnZip.unZip(config_file + srcfname, dstfname);

        CollectorDataTable[] collTables = CollectorConfHandler.getInstance().getCollDataTableList();
        // Metadata read from the extracted folder holds column lists looked up by table or file
        // name, plus flags such as isSyncAll and COLLECTOR_ID; a null result marks an archive that
        // carries no table metadata.
        Properties tabColMap = CollectorConfHandler.getInstance().getMetaData(dstfname);
        String fileName = null;
        Connection conn = null;
        Statement stmt = null;
        // Set once an interface or AP MAC conf table has been loaded; finally rebuilds the
        // interface, AP group and SSID caches only when it is true.
        boolean reloadInfCount = false;
        boolean ispsql = false;
        // Router ids read from the NetFlow_Interface, NetFlow_APMAC and NetFlow_Router conf files;
        // the HashSet drops duplicates across the three, so each router's roles are reset once in
        // finally.
        HashSet<Integer> routerIDSet = new HashSet<Integer>();
        try {
            // The return still runs finally, which finds no connection to restore but deletes the
            // extracted files and the archive; reloadInfCount stays false, so no cache rebuild
            // happens on this path.
            if (tabColMap == null) {
                TopDashDataLoader.getInstance().loadData(dstfname); // DATA_ zip: the collector's top dashboard files
                CriticalDataHandler.getCritialHandle().updateCritDataRow(dstfname);
                return;
            } else {
                conn = RelationalAPI.getInstance().getConnection();
                stmt = conn.createStatement();

                // Checks are switched off for the whole load so tables can be filled in any order:
                // dbType 1 disables constraints and triggers on every table, dbType 2 turns off
                // foreign-key checks for this session only, and dbType 0 only records that
                // per-table trigger handling and the PostgreSQL loader are used. Any other value
                // only logs.
                switch (NetFlowUtil.dbType) {
                    case 0:
                        ispsql = true;
                        break;
                    case 1:
                        stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'");
                        stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? DISABLE TRIGGER ALL'");
                        break;
                    case 2:
                        stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 0");
                        break;
                    case 3:
                        LOGGER.log(Level.INFO, "BasicConfHandler.populateCollTable :  Vectorwise");
                        break;
                    default:
                        LOGGER.log(Level.SEVERE, "BasicConfHandler.populateCollTable :  do nothing");
                        break;
                }


                boolean isSyncCall = false;
                // isSyncAll=true makes the loaders clear this collector's id range (or guard IDGen
                // against duplicates) before loading, so a full resync replaces rows instead of
                // adding to them.
                String sync = tabColMap.getProperty("isSyncAll");
                if ("true".equalsIgnoreCase(sync)) {
                    isSyncCall = true;
                }

                int tableCount = collTables.length;
                // For each descriptor the order is base table, then conf table, then map table,
                // each only if its name is set; a missing data file is skipped quietly inside the
                // loader.
                for (int i = 0; i < tableCount; i++) {
                    String confTableName = collTables[i].getConfTableName();
                    String mapTableName = collTables[i].getMapTableName();
                    String baseTableName = collTables[i].getBaseTableName();
                    Object[] tem = {confTableName, baseTableName, mapTableName};
                    LOGGER.log(Level.INFO, "BasicConfHandler.populateCollTable : ConfTable :{0} BaseTable :{1} MapTable : {2}", tem);
                    if (baseTableName != null) {
                        fileName = dstfname + File.separator + collTables[i].getBaseTableFileName();
                        LOGGER.log(Level.INFO, " BasicConfHandler.populateCollTables with ConfTablename : {0} With BaseTable  :{1} File Name : {2}",
                                new Object[]{confTableName, baseTableName, fileName});

                        // ispsql routes to handleLoadPSqlTable, which disables and re-enables user
                        // triggers on each table around its own load.
                        if (ispsql) {
                            handleLoadPSqlTable(fileName, baseTableName, stmt, tabColMap, isSyncCall, conn);
                        } else {
                            handleLoadTable(fileName, baseTableName, stmt, tabColMap, isSyncCall, conn);
                        }
                    }
                    if (confTableName != null) {
                        fileName = dstfname + File.separator + collTables[i].getConfTableFileName();

                        //collect the routerIDs whose user roles need to be reset.
                        if ("NetFlow_Interface".equalsIgnoreCase(confTableName)
                                || "NetFlow_APMAC".equalsIgnoreCase(confTableName)
                                || "NetFlow_Router".equalsIgnoreCase(confTableName)) {
                            // Router ids are read before the load because both loaders delete the
                            // data file afterwards.
                            fillRouterIDForUserMgmt(fileName, collTables[i].getConfTableFileName(), tabColMap, isSyncCall, routerIDSet);
                        }

                        LOGGER.log(Level.INFO, "y with ConfTablename : {0} File Name : {1}",
                                new Object[]{confTableName, fileName});
                        if (ispsql) {
                            handleLoadPSqlTable(fileName, confTableName, stmt, tabColMap, isSyncCall, conn);
                        } else {
                            handleLoadTable(fileName, confTableName, stmt, tabColMap, isSyncCall, conn);
                        }

                        //make reloadInfCount true only for NetFlow_Interface || NetFlow_APMAC table reload.
                        if ("NetFlow_Interface".equalsIgnoreCase(confTableName)
                                || "NetFlow_APMAC".equalsIgnoreCase(confTableName)) {
                            reloadInfCount = true;
                        }
                    }
                    if (mapTableName != null) {
                        fileName = dstfname + File.separator + collTables[i].getMapTableFileName();
                        LOGGER.log(Level.INFO, " BasicConfHandler.populateCollTables with ConfTablename : {0} With MapTable  :{1} File Name : {2}",
                                new Object[]{confTableName, mapTableName, fileName});
                        if (ispsql) {
                            handleLoadPSqlTable(fileName, mapTableName, stmt, tabColMap, isSyncCall, conn);
                        } else {
                            handleLoadTable(fileName, mapTableName, stmt, tabColMap, isSyncCall, conn);
                        }
                    }
                }
                // Reached only when every table loaded without an exception.
                CriticalDataHandler.getCritialHandle().updateCritDataRow(dstfname);
            }
        } catch (Exception ex) {
            // A failure in any table stops the remaining tables; the archive is moved to the
            // unloaded folder, and once it has moved, the delete in finally finds nothing at the
            // old path, so the moved copy is kept.
            ex.printStackTrace();
            LOGGER.log(Level.SEVERE, " Unable to load the file {0}", srcfname);
            moveToUnloaded(config_file + srcfname);
        } finally {
            try {
                if (conn != null) {
                    // Restores what the switch above disabled, using the same statement, so it
                    // must run before the statement is closed below; it runs only if a connection
                    // was opened.
                    switch (NetFlowUtil.dbType) {
                        case 1:
                            stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? ENABLE TRIGGER ALL'");
                            stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'");
                            break;
                        case 2:
                            stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 1");
                            break;
                        default:
                            break;
                    }

                }
            } catch (Exception eee) {
                eee.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
                // Empties the worker folder and deletes the incoming archive whether the load
                // succeeded or not.
                removeFiles(dstfile);
                new File(config_file + srcfname).delete();
                // Interface counts and this collector's load info are reset first, then the
                // interface, speed, AP group and SSID caches are repopulated from the freshly
                // loaded tables.
                if (reloadInfCount) {
                    NFAEEUtil.getInstance().resetInterfaceCount();
                    NFAEEUtil.getInstance().resetNBAInterfaceCount();
                    NFAEEUtil.getInstance().removeLoadInfo(String.valueOf(collId));
                    NetFlowUtil.getInstance().populateCache();
                    NetFlowUtil.populateIntOutSpeed();
                    NetFlowUtil.populateAPGrpListToMemory();
                    AccessPointGroupConfig.getInstance().initApGrpMem();
                    NetFlowUtil.populateSSIDCache();
                    NetFlowUtil.populateSSIDGrpListToMemory();
                    SSIDGroupConfig.getInstance().initSSIDGrpMem();
                }

                //after resetting interface count, call resetUserGroupRoleForDeviceUpdate() for each deviceIDs present in routerIDSet.
                if (routerIDSet != null && !routerIDSet.isEmpty()) {
                    // Role resets run after the caches above are rebuilt, so they work against the
                    // reloaded interface and router data.
                    for (Integer routerID : routerIDSet) {
                        NFACredentialHandler.getInstance().resetUserGroupRoleForDeviceUpdate(routerID);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Collects the routerIDs found in the given table file into routerIDSet.
     * @param fileName
     * @param confTableKey
     * @param tabColMap
     * @param isSyncCall
     * @param routerIDSet
     */
    private void fillRouterIDForUserMgmt(String fileName, String confTableKey, Properties tabColMap, boolean isSyncCall, HashSet<Integer> routerIDSet) {
        File confFile = new File(fileName);
        if (confFile.exists()) {
            // The column list is stored under the conf file name, e.g.
            // "(INTERFACE_ID,ROUTER_ID,NAME)", which after the parentheses are stripped and the
            // string is split leaves ROUTER_ID at index 1.
            String colListString = tabColMap.getProperty(confTableKey);
            colListString = colListString.replaceAll("\\(", "").replaceAll("\\)", "").trim();
            String[] colList = colListString.split(",");
            // Starts at -1 and is raised before each comparison, so after the break it holds the
            // zero-based position of ROUTER_ID.
            int collIndex = -1;
            for (String col : colList) {
                collIndex++;
                if (col.equals("ROUTER_ID")) {
                    break;
                }
            }
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(confFile));
                String st = "";
                // Each tab-separated line adds the value at that index, e.g. "5\t12\teth0" adds
                // 12; a parse error stops reading the rest of the file, but ids collected so far
                // stay in the set.
                while ((st = br.readLine()) != null) {
                    String[] values = st.split("\t");
                    String routerID = values[collIndex];
                    routerIDSet.add(Integer.parseInt(routerID));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Defaults to loading only the table groups, not the collector tables.
     */
    public void populateTable(String srcfname, int collId) {
        populateTable(srcfname, collId, false);
    }

    /**
     * This method will populate the collectortables with information sent from
     * client.
     *
     * @param srcfname source file with configuration of collector.
     * @param collId the collector id in the server.
     * @param loadCStable true method will load the files CS to Collector tables.
     */
    public void populateTable(String srcfname, int collId, boolean loadCStable) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        // True only while dbType 1 constraints and triggers are disabled and not yet restored;
        // finally re-enables them only in that state.
        boolean constraintsOff = false;
        LOGGER.info(" ConfHandler.populateTable Load terminator value :  FIELDS TERMINATED BY '\t' ");
        File dstfile = null;
        String dstfname = null;
        try {
            // Extracts into RUN_TIME_CONF/Collector<id>, the same folder handleRebrand uses for
            // that collector.
            dstfname = NFAEEConstants.RUN_TIME_CONF + File.separator + "Collector" + collId;
            dstfile = new File(dstfname);
            if (!dstfile.exists()) {
                dstfile.mkdirs();
            }
            // With an internal collector nothing is unzipped; files already present in the folder
            // are loaded as they are.
            if (!NFAEEMigration.getInstance().isInternalColl()) {
                UnZip.unZip(srcfname, dstfname);
            }

            LOGGER.log(Level.INFO, " BasicConfHandler.loadCollectorDBFromFile Conf File Name : {0}", dstfname);
            File f = null;
            // Groups of table names, loaded group by group in list order; a null or empty result
            // loads nothing, though finally still deletes srcfname.
            String[][] cstoCollTableList = CSToCollConfHandler.getInstance().getAllTableList();
            //CS to Collector
            if (cstoCollTableList == null || cstoCollTableList.length == 0) {
                LOGGER.info(" BasicConfHandler.populateTable : Not Across Collector Configuration available to Populate");
            } else {
                //check license need to apply.
                if (new File(dstfname + File.separator + "AdventNetLicense.xml").exists()) {
                    // A license file in the archive replaces the current collector license: the
                    // old file is deleted, the new one is renamed into place and applied at once.
                    // The delete and rename run inside the log message strings, so they happen
                    // even when INFO logging is off.
                    LOGGER.info(" BasicConfHandler handleLicense :" + dstfname + File.separator + "AdventNetLicense.xml Exists");
                    LOGGER.info(" BasicConfHandler COLL_LICENSE_FILE delete :" + new File(NFAEEConstants.COLL_LICENSE_FILE).delete());
                    LOGGER.info(" BasicConfHandler renaming file from " + dstfname + File.separator + "AdventNetLicense.xml"
                            + " to " + NFAEEConstants.COLL_LICENSE_FILE + " and rename status is :" + new File(dstfname + File.separator + "AdventNetLicense.xml").renameTo(new File(NFAEEConstants.COLL_LICENSE_FILE)));
                    //to apply the license values instantly.
                    NFAEEInitialize.getInstance().getUpdateFormInst().applyLicense();
                }

                conn = RelationalAPI.getInstance().getConnection();
                stmt = conn.createStatement();
                // Only dbType 1 disables checks here; dbType 2 toggles its session flag inside the
                // switch below, and dbType 0 handles triggers per table.
                if (1 == NetFlowUtil.dbType) {
                    constraintsOff = true;
                    stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'");
                    stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? DISABLE TRIGGER ALL'");
                }
                if (loadCStable) {
                    // Left empty, so every collector table is loaded without a column list (null).
                    Properties fileColumMap = new Properties();

                    CollectorDataTable[] collTables = CollectorConfHandler.getInstance().getCollDataTableList();
                    int tableCount = collTables.length;
                    for (int i = 0; i < tableCount; i++) {
                        String confTableName = collTables[i].getConfTableName();
                        String baseTableName = collTables[i].getBaseTableName();
                        Object[] tem = {confTableName, baseTableName};
                        LOGGER.log(Level.INFO, "BasicConfHandler.populateCollTable : ConfTable :{0} BaseTable :{1}", tem);
                        if (baseTableName != null) {
                            String fileName = dstfname + File.separator + collTables[i].getBaseTableFileName();
                            LOGGER.log(Level.INFO, " BasicConfHandler.populateCSTables with ConfTablename : {0} With BaseTable  :{1} File Name : {2}",
                                    new Object[]{confTableName, baseTableName, fileName});
                            if (NetFlowUtil.dbType == 0) {
                                // The five-argument overloads pass isSyncAll as false, so no range
                                // delete and no IDGen guard runs before these loads.
                                handleLoadPSqlTable(fileName, baseTableName, stmt, fileColumMap, conn);
                            } else {
                                handleLoadTable(fileName, baseTableName, stmt, fileColumMap, conn);
                            }
                        }
                        if (confTableName != null) {
                            String fileName = dstfname + File.separator + collTables[i].getConfTableFileName();
                            LOGGER.log(Level.INFO, " BasicConfHandler.populateCSTables with ConfTablename : {0} File Name : {1}",
                                    new Object[]{confTableName, fileName});
                            if (NetFlowUtil.dbType == 0) {
                                handleLoadPSqlTable(fileName, confTableName, stmt, fileColumMap, conn);
                            } else {
                                handleLoadTable(fileName, confTableName, stmt, fileColumMap, conn);
                            }

                            //need to upate max id to CollectorBackUpConfig Table.
                            String sendbyIDCol = collTables[i].getSendByColumn();
                            // Stores the highest send-by id now present in the table into
                            // CollectorBackUpConfig, e.g. a max of 250 gives "Update
                            // CollectorBackUpConfig set SENT_ID=250 where
                            // TABLE_NAME='NetFlow_Router'"; an empty table gives SQL NULL, which
                            // getLong reads as 0.
                            rs = stmt.executeQuery("select max(" + sendbyIDCol + ") from " + confTableName);
                            if (rs.next()) {
                                long maxID = rs.getLong(1);
                                LOGGER.log(Level.INFO, " Update CollectorBackUpConfig set SENT_ID=" + maxID + " where TABLE_NAME='" + confTableName + "'");
                                stmt.executeUpdate(" Update CollectorBackUpConfig set SENT_ID=" + maxID + " where TABLE_NAME='" + confTableName + "'");
                            }
                        }
                    }

                    //after data loading, create the datspace cache for updated data.
                    DataSpaceHandler.getSingletonInstance().createRIDDataSpaceCache(true);
                    DataSpaceHandler.getSingletonInstance().createASRIDDataSpaceCache(true);
                    DataSpaceHandler.getSingletonInstance().createWlcRIDDataSpaceCache(true, false);

                    //do cleavage for unmanaging interfaces
                    if (new File(dstfname + File.separator + "LicMgmtInf.txt").exists()) {
                        LOGGER.info(" BasicConfHandler handle Managed Interface :" + dstfname + File.separator + "LicMgmtInf.txt");
                        // The file lists interface license states; updateLicenceMgmt applies them
                        // and deletes the file.
                        updateLicenceMgmt(dstfname + File.separator + "LicMgmtInf.txt");
                    }

                }
                // Table groups are loaded per dbType; values with no case here, such as 3, load no
                // groups but still reach the cache refresh below.
                switch (NetFlowUtil.dbType) {
                    case 0:
                        // dbType 0 has no global switch-off; populateCollPSqlTables toggles user
                        // triggers table by table.
                        for (int i = 0; i < cstoCollTableList.length; i++) {
                            if (cstoCollTableList[i] != null) {
                                populateCollPSqlTables(cstoCollTableList[i], dstfname, stmt, conn);
                            }
                        }
                        break;
                    case 1:
                        try {
                            for (int i = 0; i < cstoCollTableList.length; i++) {
                                if (cstoCollTableList[i] != null) {
                                    populateCollTables(cstoCollTableList[i], dstfname, stmt, conn);
                                }
                            }
                        } finally {
                            // Re-enabled even when a table fails, and constraintsOff is cleared so
                            // the outer finally does not run the same statements again.
                            stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? ENABLE TRIGGER ALL'");
                            stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'");
                            constraintsOff = false;
                        }
                        break;
                    case 2:
                        try {
                            // Foreign-key checks are off only around the group loads, and the
                            // inner finally restores them on success and on failure.
                            stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 0");
                            for (int i = 0; i < cstoCollTableList.length; i++) {
                                if (cstoCollTableList[i] != null) {
                                    populateCollTables(cstoCollTableList[i], dstfname, stmt, conn);
                                }
                            }
                        } finally {
                            stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 1");
                        }
                        break;
                }
                //refresh the IP group and SSID group caches after data loaded.
                DataSpaceHandler.getSingletonInstance().createIPGDataSpaceCache();
                DataSpaceHandler.getSingletonInstance().loadSSIDGroupDataSpaceCache();
            }
        } catch (Exception ex) {
            LOGGER.severe("Exception while inserting record to Collector DB");
            ex.printStackTrace();
            LOGGER.severe(" Unable to load the file " + srcfname);
            // The archive is moved aside and the extracted folder is emptied; once the move has
            // worked, the delete in finally finds nothing at srcfname.
            moveToUnloaded(srcfname);
            removeFiles(dstfile);
        } finally {
            try {
                // Covers failures between disabling constraints and the dbType 1 case, such as an
                // error in the collector-table block.
                if (constraintsOff && stmt != null) {
                    stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? ENABLE TRIGGER ALL'");
                    stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
                // The archive path is deleted on every exit, including when no table groups were
                // configured; errors here are swallowed.
                new File(srcfname).delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Used for loading the AggregatedAlertConfTable data to
     * AggregatedAlertTables
     *
     * @param cstoCollTableList - List of all the tables defined in
     * AggregatedAlertConfTable
     * @param filName - Data file associated with the table.
     * @return true - only if table matched with those defined in
     * AggregatedAlertConfTable
     */
    private boolean chkLoadAggregatedAlert(String cstoCollTableList, String filName) {
        // Profiles are rebuilt rather than bulk-loaded: the in-memory state, start time and period
        // are remembered per profile id, all rows are deleted, and the file's rows are inserted
        // again with those three values carried over.
        if ("AggregatedAlertProfile".equalsIgnoreCase(cstoCollTableList)) {
            try {
                LinkedHashMap aggregatedAlertlist = AggregatedAlertFilter.getInstance().getAggregatedAlertList();
                HashMap profileMap = new HashMap();
                for (Object key : aggregatedAlertlist.keySet()) {
                    AggregatedAlertProfile profile = (AggregatedAlertProfile) aggregatedAlertlist.get(key);
                    // Packs three fields into one string, e.g. state 2, start 5000 and period 60
                    // become "2_5000_60", which is split back into line[3], line[4] and line[6]
                    // below.
                    profileMap.put(profile.id, profile.profileState + "_" + profile.startTime + "_" + profile.timePeriod);
                }
                DeleteQuery dQry = new DeleteQueryImpl("AggregatedAlertProfile");
                NetFlowPersistenceRemote.getPersistence().delete(dQry);

                String line[] = null;
                String str = null;
                DataObject profileDO = DataAccess.constructDataObject();
                try (BufferedReader reader = new BufferedReader(new FileReader(filName))) {
                    while ((str = reader.readLine()) != null) {
                        line = str.split("\t");
                        Row profileRow = new Row("AggregatedAlertProfile");
                        String profileCollDetails = (String) profileMap.get(line[0]);

                        // A profile with no entry in memory keeps the values from the file.
                        if (profileCollDetails != null) {
                            String[] detailsArr = profileCollDetails.split("_");
                            line[3] = detailsArr[0];
                            line[4] = detailsArr[1];
                            line[6] = detailsArr[2];
                        }

                        // Fields map by position 0 to 16; a short or malformed line throws, the
                        // catch prints it, and the update() call is skipped, so no rows from this
                        // file are written.
                        profileRow.set("PROFILE_ID", Integer.parseInt(line[0]));
                        profileRow.set("PROFILE_NAME", line[1]);
                        profileRow.set("PROFILE_DESC", line[2]);
                        profileRow.set("STATE", Integer.parseInt(line[3]));
                        profileRow.set("START_TIME", Long.parseLong(line[4]));
                        profileRow.set("PROFILE_START_TIME", Long.parseLong(line[5]));
                        profileRow.set("TIME_PERIOD", Long.parseLong(line[6]));
                        profileRow.set("TIME_PERIOD_UNIT", Integer.parseInt(line[7]));
                        // Boolean columns are true only for the exact lowercase text "true"; any
                        // other text stores false.
                        profileRow.set("ONE_TIME", (line[8].equals("true")) ? true : false);
                        profileRow.set("EVERY_10MIN_ALERT", (line[9].equals("true")) ? true : false);
                        profileRow.set("SEVERITY", Integer.parseInt(line[10]));
                        profileRow.set("ACTION", Integer.parseInt(line[11]));
                        profileRow.set("CRITERIA_CONDITION", Integer.parseInt(line[12]));
                        profileRow.set("BUSS_START_TIME", Integer.parseInt(line[13]));
                        profileRow.set("BUSS_END_TIME", Integer.parseInt(line[14]));
                        profileRow.set("TIME_ZONE", line[15]);
                        profileRow.set("EXCLUDE_WEEKEND", (line[16].equals("true")) ? true : false);

                        profileDO.addRow(profileRow);
                    }
                }
                NetFlowPersistenceRemote.getPersistence().update(profileDO);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // true is returned even if loading failed, so the caller deletes the file and skips
            // the plain bulk load.
            return true;
        } else if ("AggregatedAlertDeviceMap".equalsIgnoreCase(cstoCollTableList)) {
            try {
                LinkedHashMap aggregatedAlertlist = AggregatedAlertFilter.getInstance().getAggregatedAlertList();
                HashMap lastGenTimeMap = new HashMap();
                for (Object key : aggregatedAlertlist.keySet()) {
                    AggregatedAlertProfile profile = (AggregatedAlertProfile) aggregatedAlertlist.get(key);
                    for (AggregatedAlertProfile.AggregatedAlertDevice device : profile.deviceList) {
                        lastGenTimeMap.put(profile.id + "_" + device.deviceType + "_" + device.deviceID, device.lastAlertGenTime);
                    }
                }
                DeleteQuery dQry = new DeleteQueryImpl("AggregatedAlertDeviceMap");
                NetFlowPersistenceRemote.getPersistence().delete(dQry);

                String line[] = null;
                String str = null;
                DataObject profileDO = DataAccess.constructDataObject();
                try (BufferedReader reader = new BufferedReader(new FileReader(filName))) {
                    while ((str = reader.readLine()) != null) {
                        line = str.split("\t");
                        Row deviceRow = new Row("AggregatedAlertDeviceMap");
                        // File fields are DEVICE_MAP_ID, DEVICE_TYPE, DEVICE_ID, LAST_GEN_TIME,
                        // PROFILE_ID, so the key is built from line[4], line[1] and line[2], and a
                        // match overwrites line[3].
                        if (lastGenTimeMap.containsKey(line[4] + "_" + line[1] + "_" + line[2])) {
                            long lastGenTime = ((Long) lastGenTimeMap.get(line[4] + "_" + line[1] + "_" + line[2])).longValue();
                            line[3] = String.valueOf(lastGenTime);
                        }

                        deviceRow.set("DEVICE_MAP_ID", Integer.parseInt(line[0]));
                        deviceRow.set("DEVICE_TYPE", Integer.parseInt(line[1]));
                        deviceRow.set("DEVICE_ID", Integer.parseInt(line[2]));
                        deviceRow.set("LAST_GEN_TIME", Long.parseLong(line[3]));
                        deviceRow.set("PROFILE_ID", Integer.parseInt(line[4]));

                        profileDO.addRow(deviceRow);
                    }
                }
                NetFlowPersistenceRemote.getPersistence().update(profileDO);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Used for loading the mail server settings
     *
     * @param cstoCollTableList
     * @param filName
     * @return
     */
    private boolean chkLoadMailSetting(String cstoCollTableList, String filName) {
        if ("MailServer".equalsIgnoreCase(cstoCollTableList)) {
            // Settings from the file apply only when this side has no primary mail server
            // settings; otherwise the file is not read, yet true is still returned and the caller
            // deletes it.
            final boolean isprimary = !NmsUtil.hasPrimaryMailServerSettings();
            boolean mailServerUpdated = false;
            if (isprimary) {
                BufferedReader reader = null;
                try {

                    reader = new BufferedReader(new FileReader(filName));
                    String line[] = null;
                    String str = null;
                    while ((str = reader.readLine()) != null) {
                        line = str.split("\t");
                        Properties mailProp = new Properties();
                        // Field 7 of each line is not read; the other columns map by position into
                        // the properties passed to updateMailServerSettings, and the text fields
                        // are trimmed.
                        Integer setId = Integer.valueOf(line[0]);
                        mailProp.setProperty("settingsId", setId.toString());
                        mailProp.setProperty("mailservername", line[1].trim());
                        mailProp.setProperty("mailserverport", line[2].trim());
                        mailProp.setProperty("requiresauth", line[3].trim());
                        mailProp.setProperty("mailusername", line[4].trim());
                        mailProp.setProperty("mailpassword", line[5].trim());
                        mailProp.setProperty("emailid", line[6].trim());
                        mailProp.setProperty("fromemailid", line[8].trim());
                        mailProp.setProperty("securemode", line[9].trim());
                        mailProp.setProperty("timeout", line[10].trim());
                        mailProp.setProperty("tlsMode", line[11].trim());
                        // the password is left out of the log
                        Properties logProp = (Properties) mailProp.clone();
                        logProp.remove("mailpassword");
                        LOGGER.finer("Mail server config :" + logProp);

                        if (RelationalMailServer.getInstance().updateMailServerSettings(mailProp)) {
                            mailServerUpdated = true;
                        }
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                    // false after a read or parse error sends the caller on to
                    // chkLoadAggregatedAlert and then to the plain delete-and-bulk-load of the
                    // MailServer table; finally still reloads the settings if an earlier line was
                    // applied.
                    return false;
                } finally {
                    // Settings are reloaded once, after all lines, and only if at least one update
                    // reported success.
                    if (mailServerUpdated) {
                        NmsUtil.loadMailServerSettings();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Used for dbType 0, and only for tables whose .txt file exists; each table's user triggers
     * are disabled for its load and re-enabled in finally, while the exception itself propagates
     * and stops the remaining tables.
     */
    private void populateCollPSqlTables(String[] tableList, String dstfname, Statement stmt, Connection conn) throws Exception {
        for (int i = 0; i < tableList.length; i++) {
            if (tableList[i] != null) {
                String tablename = tableList[i];
                String fileName = dstfname + File.separator + tablename + ".txt";
                File f = new File(fileName);
                if (f.exists()) {
                    try {
                        stmt.executeUpdate(ALTERTABLE + tablename + DISABLETRIGALL);
                        LOGGER.log(Level.INFO, " BasicConfHandler.populateCollPSqlTables at Client : {0}", tablename);
                        if (tablename.equalsIgnoreCase("IDGen")) {
                            // The duplicate-skipping trigger is created after the table's user
                            // triggers are disabled, so the new trigger stays enabled during the
                            // load.
                            createTrigger(stmt);
                        }
                        populateTable(fileName, tablename, stmt, conn);
                    } finally {
                        if (tablename.equalsIgnoreCase("IDGen")) {
                            dropTrigger(stmt);
                        }
                        stmt.executeUpdate(ALTERTABLE + tablename + ENABLETRIGALL);
                    }
                }
            }
        }
    }

    /**
     * Used for dbType 1 and 2; a missing file is skipped inside populateTable. The IP group and
     * SSID group caches are rebuilt as soon as their tables load, besides the refresh at the end
     * of the caller.
     */
    private void populateCollTables(String[] tableList, String dstfname, Statement stmt, Connection conn) throws Exception {
        for (int i = 0; i < tableList.length; i++) {
            if (tableList[i] != null) {
                LOGGER.log(Level.INFO, " BasicConfHandler.populateCollTables at Client : {0}", tableList[i]);
                String fileName = dstfname + File.separator + tableList[i] + ".txt";
                populateTable(fileName, tableList[i], stmt, conn);
                if ("IPGroups".equalsIgnoreCase(tableList[i])) {
                    DataSpaceHandler.getSingletonInstance().createIPGDataSpaceCache();
                }
                if ("SSIDGroupInfo".equalsIgnoreCase(tableList[i])) {
                    DataSpaceHandler.getSingletonInstance().loadSSIDGroupDataSpaceCache();
                }
            }
        }
    }

    /**
     * Populate the table with data from file.
     *
     * @param fileName
     * @param tableName
     * @param stmt
     * @throws Exception
     */
    private void populateTable(String fileName, String tableName, Statement stmt, Connection conn) throws Exception {
        File f = new File(fileName);
        if (!f.exists()) {
            return;
        }
        LOGGER.log(Level.INFO, "BasicConfHandler at Client : dumping table : {0}", tableName);
        // Backslashes become forward slashes before the path reaches the mail and alert readers;
        // the bulk load below uses the canonical path, which loadDataFromFile normalises again.
        fileName = fileName.replaceAll("\\\\", "/");
        try {
            // Every table except IDGen is replaced in full: all rows are deleted before the load.
            // MailServer and the two aggregated-alert tables are applied by the chk methods
            // instead, their file is deleted, and the early return skips reLoadUVHInitValue.
            if (!tableName.equalsIgnoreCase("IDGen")) {
                if (!chkLoadMailSetting(tableName, fileName) && !chkLoadAggregatedAlert(tableName, fileName)) {
                    String delQuery = "delete from " + tableName;
                    stmt.executeUpdate(delQuery);
                } else {
                    f.delete();
                    return;
                }
            } else if (NetFlowUtil.dbType == 1) {
                enableIgnoreDuplicate(stmt);
            }
            // A per-table format file, e.g. SERVER_CONF_DIR + "NFAEE/FormatFiles/IDGen.fmt", is
            // passed in the column-list position when it exists, otherwise null.
            String fmtFilePath = NFAEEConstants.SERVER_CONF_DIR + "NFAEE" + File.separator + "FormatFiles" + File.separator + tableName + ".fmt";
            LOGGER.info("Format file name = " + fmtFilePath);
            loadDataFromFile(f.getCanonicalPath(), tableName, new File(fmtFilePath).exists() ? fmtFilePath : null, stmt, conn);

            f.delete();
        } finally {
            // Restored even when the load throws, so IDGen's index does not go on ignoring
            // duplicates after this table.
            if (tableName.equalsIgnoreCase("IDGen") && NetFlowUtil.dbType == 1) {
                disableIgnoreDuplicate(stmt);
            }
        }
        //reload the UVH Init value.
        NFAEEUtil.getInstance().reLoadUVHInitValue(tableName);

    }

    /***
     * only used for MSSQL to enable duplicate value of
     * @param stmt
     * @throws Exception
     */
    public void enableIgnoreDuplicate(Statement stmt) throws SQLException {
        // Rebuilding with IGNORE_DUP_KEY = ON makes SQL Server drop inserted rows whose key
        // already exists, with a warning instead of an error, so a bulk load into IDGen does not
        // fail on overlapping ids. Callers undo it with disableIgnoreDuplicate in a finally block.
        String query = "Alter Table IDGen REBUILD with (IGNORE_DUP_KEY = ON) ";
        LOGGER.log(Level.FINER, "Alter Table IDGen REBUILD with (IGNORE_DUP_KEY = ON)");
        stmt.executeUpdate(query);
    }

    /***
     * only used for MSSQL to disable duplicate value of
     * @param stmt
     * @throws Exception
     */
    public void disableIgnoreDuplicate(Statement stmt) throws SQLException {
        // Restores normal duplicate-key errors on IDGen after the load.
        String query = "Alter Table IDGen REBUILD with (IGNORE_DUP_KEY = OFF) ";
        LOGGER.log(Level.FINER, "Alter Table IDGen REBUILD with (IGNORE_DUP_KEY = OFF)");
        stmt.executeUpdate(query);
    }

    /**
     * call only for postgresql.
     *
     * @param stmt
     * @throws Exception
     */
    public void createTrigger(Statement stmt) throws SQLException {
        // The plpgsql function returns NULL for a new row whose UNQ_ID already exists, which makes
        // PostgreSQL skip that insert silently, and RETURN NEW lets every other row through;
        // "create or replace" lets it run again while an older function is still defined.
        String query = " create or replace function IGNORE_DUPLICATE_KEY() returns trigger AS ' BEGIN "
                + " IF EXISTS ( SELECT IDGen.UNQ_ID FROM  IDGen WHERE IDGen.UNQ_ID = new.UNQ_ID) then return NULL ; "
                + "END IF ; RETURN NEW; END ' LANGUAGE plpgsql";
        stmt.executeUpdate(query);
        // Fires for every row inserted into IDGen; plain CREATE TRIGGER fails if a trigger of this
        // name is already there, so dropTrigger has to run between loads.
        query = "CREATE TRIGGER IGNORE_DUPLICATE BEFORE INSERT on IDGen "
                + " for each ROW EXECUTE PROCEDURE IGNORE_DUPLICATE_KEY()";


        stmt.executeUpdate(query);
    }

    /***
     * drop the function created if any
     *
     * @param stmt
     * @throws Exception
     */
    public void dropTrigger(Statement stmt) throws SQLException {
        // IF EXISTS keeps both drops harmless when nothing was created; CASCADE on the function
        // also removes objects still depending on it.
        stmt.executeUpdate("DROP TRIGGER IF EXISTS IGNORE_DUPLICATE  on IDGen");
        stmt.executeUpdate("DROP FUNCTION  IF EXISTS IGNORE_DUPLICATE_KEY() CASCADE;");
    }

    /**
     * Delegates with isSyncAll false, so no range delete and no IDGen guard happen.
     */
    private void handleLoadTable(String fileName, String tableName, Statement stmt, Properties prop, Connection conn) throws Exception {
        handleLoadTable(fileName, tableName, stmt, prop, false, conn);
    }

    /**
     * To Load table data incase of data is present in property set as key.
     */
    private void handleLoadTable(String fileName, String tableName, Statement stmt, Properties prop, boolean isSyncAll, Connection conn) throws Exception {
        File confFile = new File(fileName);
        if (!confFile.exists()) {
            return;
        }
        LOGGER.log(Level.INFO, "BasicConfHandler at Reporting Server : dumping table : {0}", tableName);

        try {
            // Only a sync-all load on a reporting server prepares the table: IDGen gets the
            // duplicate guard for its dbType (trigger for 0, IGNORE_DUP_KEY for 1), and other
            // tables lose this collector's id range through getQuery. Tables getQuery does not
            // know get no delete, so their rows load on top of existing ones.
            if (isSyncAll && NFAEEUtil.getInstance().isReportingServer()) {
                if (tableName.equalsIgnoreCase("IDGen")) {
                    if (NetFlowUtil.dbType == 0) {
                        createTrigger(stmt);
                    } else if (NetFlowUtil.dbType == 1) {
                        enableIgnoreDuplicate(stmt);
                    }
                } else {
                    String query = getQuery(tableName, prop);
                    if (query != null) {
                        stmt.executeUpdate(query);
                    }
                }
            }
            // The column list is the metadata entry under the table name, null if there is none.
            loadDataFromFile(confFile.getCanonicalPath(), tableName, prop.getProperty(tableName), stmt, conn);
        } finally {
            // Undoes the IDGen guard under the same condition that set it up; the data file is
            // deleted whether or not the load succeeded.
            if (isSyncAll && NFAEEUtil.getInstance().isReportingServer() && tableName.equalsIgnoreCase("IDGen")) {
                if (NetFlowUtil.dbType == 0) {
                    dropTrigger(stmt);
                } else if (NetFlowUtil.dbType == 1) {
                    disableIgnoreDuplicate(stmt);
                }
            }
            confFile.delete();
        }
    }

    private void handleLoadPSqlTable(String fileName, String tableName, Statement stmt, Properties prop, Connection conn) throws Exception {
        handleLoadPSqlTable(fileName, tableName, stmt, prop, false, conn);
    }

    private String getQuery(String tableName, Properties prop) {
        // COLLECTOR_ID must be in the metadata as an integer and known to CollectorDetails; it
        // supplies the router and id-generator ranges used below.
        CollectorDetails coll = CollectorDetails.getCollDetails(Integer.parseInt(prop.getProperty("COLLECTOR_ID")));
        String query = null;
        // Router-keyed tables, and Snmp_Connection through SNMP_ID, are cleared over the
        // collector's router range, e.g. start 1000 and end 1999 give "delete from NetFlow_Router
        // where ROUTER_ID between 1000 and 1999". Interface, AS, AP MAC and SSID tables use the
        // id-generator range; any other table gets null, meaning no delete.
        if ("NetFlow_Router".equalsIgnoreCase(tableName) || "Router_Snmp_Map".equalsIgnoreCase(tableName)
                || "Router_CollectorMap".equalsIgnoreCase(tableName)) {
            query = "delete from " + tableName + " where ROUTER_ID between "
                    + coll.getRouterStart() + " and " + coll.getRouterEnd();
        } else if ("Snmp_Connection".equalsIgnoreCase(tableName)) {
            query = "delete from " + tableName + " where SNMP_ID between "
                    + coll.getRouterStart() + " and " + coll.getRouterEnd();
        } else if ("NetFlow_Interface".equalsIgnoreCase(tableName)) {
            query = "delete from " + tableName + " where  INTERFACE_ID between "
                    + coll.getIdGenStart() + " and " + coll.getIdGenEnd();
        } else if ("NetFlow_AS_Map".equalsIgnoreCase(tableName)) {
            query = "delete from " + tableName + " where  AS_ID between "
                    + coll.getIdGenStart() + " and " + coll.getIdGenEnd();
        } else if ("NetFlow_APMAC".equalsIgnoreCase(tableName)) {
            query = "delete from " + tableName + " where  APMAC_ID between "
                    + coll.getIdGenStart() + " and " + coll.getIdGenEnd();

        } else if ("NetFlow_SSID".equalsIgnoreCase(tableName)) {
            query = "delete from " + tableName + " where  SSID_ID between "
                    + coll.getIdGenStart() + " and " + coll.getIdGenEnd();
        }

        LOGGER.log(Level.INFO, " the Query is " + query + " for table " + tableName);
        return query;
    }

    /**
     * To Load table data incase of data is present in property set as key.
     */
    private void handleLoadPSqlTable(String fileName, String tableName, Statement stmt, Properties prop, boolean isSyncAll, Connection conn) throws Exception {
        File confFile = new File(fileName);
        if (!confFile.exists()) {
            return;
        }
        LOGGER.log(Level.INFO, "BasicConfHandler: dumping table at Central Server : {0}", tableName);

        try {
            // User triggers are off for the whole load; for IDGen the duplicate-skipping trigger
            // is created afterwards and so stays active. Other sync-all tables get the same range
            // delete as in handleLoadTable.
            stmt.executeUpdate(ALTERTABLE + tableName + DISABLETRIGALL);
            if (isSyncAll && NFAEEUtil.getInstance().isReportingServer()) {
                if (tableName.equalsIgnoreCase("IDGen")) {
                    createTrigger(stmt);
                } else {
                    String query = getQuery(tableName, prop);
                    if (query != null) {
                        stmt.executeUpdate(query);
                    }
                }
            }
            // Unlike handleLoadTable, this calls DBDumpUtil directly with tab-delimited CSV
            // settings whatever the dbType is.
            DBDumpUtil.getInstance().loadDataFromFile(confFile.getCanonicalPath().replace('\\', '/'), tableName, "\t", null, null, null, false, null, conn, prop.getProperty(tableName), "CSV");
        } finally {
            // Errors while dropping the trigger or re-enabling user triggers are only printed, so
            // an exception from the load itself still propagates.
            try {
                if (isSyncAll && NFAEEUtil.getInstance().isReportingServer()) {
                    if (tableName.equalsIgnoreCase("IDGen")) {
                        dropTrigger(stmt);
                    }
                }
                stmt.executeUpdate(ALTERTABLE + tableName + ENABLETRIGALL);
            } catch (Exception esx) {
                esx.printStackTrace();
            }
        }
        // The file is deleted only after a successful load; on failure it stays until the caller
        // empties the working folder.
        confFile.delete();
    }

    /**
     * Deletes the direct entries of dir from last to first; dir itself is kept, subfolders that
     * still have content remain, and a null listing (missing folder or not a directory) does
     * nothing.
     */
    public void removeFiles(File dir) {
        File[] fileTodel = dir.listFiles();
        if (fileTodel != null) {
            for (int l = fileTodel.length; l > 0;) {
                --l;
                fileTodel[l].delete();
            }
        }
    }

    /**
     * The file keeps its name under UNLOADED_FILE_CONF.
     */
    public void moveToUnloaded(String srcfname) {
        File inputFile = new File(srcfname);
        File outputFile = new File(NFAEEConstants.UNLOADED_FILE_CONF + File.separator + inputFile.getName());
        inputFile.renameTo(outputFile);
    }

    /**
     * dbType 0 loads the file as tab-delimited CSV with the column list; every other dbType passes
     * hex terminators 0x09 (tab) and 0x0A (line feed), the statement and an error file named
     * BasHandler.err.
     */
    public void loadDataFromFile(String fileName, String tableName, String columnList, Statement stmt, Connection conn) throws Exception {
        fileName = fileName.replace('\\', '/');
        if (NetFlowUtil.dbType == 0) {
            DBDumpUtil.getInstance().loadDataFromFile(fileName, tableName, "\t", null, null, null, false, null, conn, columnList, "CSV");
        } else {
            DBDumpUtil.getInstance().loadDataFromFile(fileName, tableName, "0x09", "0x0A", columnList, stmt, true, "BasHandler.err", conn, null, null);
        }
    }

    /**
     * Builds the COPY query for bulk import of a tab separated file into a
     * postgresql table.
     *
     * @param fileName Tab separated formatted file
     * @param tableName table to load
     * @param columnList colum1, column2,etc
     * @return
     * @throws Exception
     */
    private String getLoadPSQLQuery(String fileName, String tableName, String columnList) throws Exception {
        // columnList is appended straight after the table name, so it must carry its own
        // parentheses, e.g. "(A,B)" gives "COPY T(A,B) FROM '/x.txt' WITH DELIMITER AS
        // '<tab>'CSV".
        return "COPY " + tableName + ((columnList != null) ? columnList : "") + " FROM '"
                + fileName + "' WITH DELIMITER  AS '" + "\t" + "'CSV";
    }

    private String getLoadMSSQLQuery(String fileName, String tableName, String columnList) throws Exception {
        return "BULK INSERT " + tableName + " FROM "
                + "'" + fileName + "'" + "WITH (" + "FIELDTERMINATOR = '" + "\t"
                + "', ROWTERMINATOR = '" + "\n" + "')";
    }

    /**
     * Bulk import for mysql.
     *
     * @param fileName
     * @param tableName
     * @param columnList
     * @return
     * @throws Exception
     */
    public String getLoadMYSQLQuery(String fileName, String tableName, String columnList) throws Exception {
        // REPLACE makes rows that clash on a unique key overwrite the existing ones instead of
        // failing; the column list, with parentheses, follows the FIELDS clause.
        return "LOAD DATA INFILE " + "'"
                + fileName + "'  REPLACE " + intoTable + tableName
                + fields
                + ((columnList != null) ? columnList : "");
    }

    public String getWorkingDirectory() {
        // Keyed by thread id, e.g. thread 17 gets EXTRACTED/worker17, created on first use and
        // returned from the map afterwards; the JVM may reuse a finished thread's id, in which
        // case the new thread gets the same folder.
        Long id = Thread.currentThread().getId();
        if (working_Dirs.containsKey(id)) {
            return working_Dirs.get(id);
        }

        String fileName = NFAEEConstants.EXTRACTED + File.separator + "worker" + id;
        File file = new File(fileName);
        file.mkdirs();
        working_Dirs.put(id, fileName);
        return fileName;
    }

    /**
     * Applies the interface license states listed in the given file and
     * deletes the file afterwards.
     */
    public void updateLicenceMgmt(String filName) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filName));
            StringTokenizer str = null;
            String line = null;
            HashMap stateMap = new HashMap();
            HashMap recIPVSunmanage = new HashMap();
            int state;
            while ((line = reader.readLine()) != null) {
                // Each line holds a router IP, an interface id and a numeric state, separated by
                // tabs.
                str = new StringTokenizer(line, Pattern.quote("\t"));
                String routIP = str.nextToken();
                String infID = str.nextToken();
                state = Integer.parseInt(str.nextToken());
                // stateMap groups interface ids by state, and recIPVSunmanage groups the ids with
                // a nonzero state by router IP, e.g. the line "R1\t55\t2" adds 55 under state 2
                // and under R1.
                Vector<String> stateVect = (Vector<String>) stateMap.get(state);
                if (stateVect == null) {
                    stateVect = new Vector<String>();
                    stateMap.put(state, stateVect);
                }
                stateVect.add(infID);
                if (state != 0) {
                    Vector<String> pollVect = (Vector<String>) recIPVSunmanage.get(routIP);
                    if (pollVect == null) {
                        pollVect = new Vector<String>();
                        recIPVSunmanage.put(routIP, pollVect);
                    }
                    pollVect.add(infID);
                }
            }
            // Closed early; finally closes it again and then deletes the file on every exit.
            reader.close();


            if (stateMap.size() > 0) {

                //handle unmanage interface
                if (recIPVSunmanage.size() > 0) {
                    Iterator ite1 = recIPVSunmanage.keySet().iterator();
                    while (ite1.hasNext()) {
                        String routIP1 = (String) ite1.next();
                        Vector polledInterfaces = (Vector) recIPVSunmanage.get(routIP1);
                        if (PollController.isInstanceAvailable()) {
                            PollController.getInstance().remove(routIP1, polledInterfaces);
                        }

                        if (QosController.isInstanceAvailable()) {
                            QosController.getInstance().remove(routIP1, polledInterfaces);
                        }
                    }
                }


                Iterator iter = stateMap.keySet().iterator();
                while (iter.hasNext()) {
                    Integer stateVal = (Integer) iter.next();
                    Vector<String> manageIter = (Vector<String>) stateMap.get(stateVal);

                    // handleLic is looked up by reflection and called once per state with that
                    // state's ids; state 1 maps to "new", 2 to "unmanage", 3 to "delete", and any
                    // other value, 0 included, to "manage", with true always passed as the third
                    // argument. An exception in one call skips the states after it.
                    Class clsVal = Class.forName("com.adventnet.netflow.admin.DefaultUtils");
                    Object objIns = clsVal.newInstance();
                    Class[] argTypes = new Class[]{Vector.class, String.class, boolean.class};
                    Method mainMeth = clsVal.getDeclaredMethod("handleLic", argTypes);
                    boolean status = false;
                    String licDet = "manage";
                    switch (stateVal) {
                        case 1:
                            licDet = "new";
                            break;
                        case 2:
                            licDet = "unmanage";
                            break;
                        case 3:
                            licDet = "delete";
                            break;
                        default:
                            licDet = "manage";
                            break;
                    }
                    boolean isNFAEESync = true;
                    Object[] methodArgs = {manageIter, licDet, isNFAEESync};
                    status = (Boolean) mainMeth.invoke(objIns, methodArgs);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                new File(filName).delete();
            } catch (Exception exe) {
                exe.printStackTrace();
            }
        }
    }

    /**
     * handle rebrand update, copy the logo image file to image dir location.
     *
     * @param srcfname path to the rebrand file sent from aggregated
     * server.
     * @param collId collectorId
     */
    public void handleRebrand(String srcfname, int collId) {
        String dstfname = null;
        File dstfile = null;
        try {
            // Uses the same RUN_TIME_CONF/Collector<id> folder as populateTable and empties it in
            // finally.
            dstfname = NFAEEConstants.RUN_TIME_CONF + File.separator + "Collector" + collId;
            dstfile = new File(dstfname);
            if (!dstfile.exists()) {
                dstfile.mkdirs();
            }
            UnZip.unZip(srcfname, dstfname);
            LOGGER.log(Level.INFO, "BasicConfHandler.handleRebrand Conf File Name : {0}", dstfname);
            String logoImg = dstfname + File.separator + "nfa_report_logo.gif";
            LOGGER.log(Level.INFO, "Copying : {0}", logoImg);
            // The report logo is copied without an existence check, whereas the login background
            // below is copied only when present in the archive.
            NetFlowUtil.copyFile(new File(logoImg), new File(
                    NmsUtil.AIM_ROOT + FileConstants.FLUIDICV2_IMG_DIR + "nfa_report_logo.gif"));

            File loginBgImg = new File(dstfname, "login-bg.png");
            if (loginBgImg.isFile()) {
                LOGGER.log(Level.INFO, "Copying : {0}", loginBgImg.getAbsolutePath());
                NetFlowUtil.copyFile(loginBgImg, new File(
                        NmsUtil.AIM_ROOT + FileConstants.FLUIDICV2_IMG_DIR + "login" + File.separator + "login-bg.png"));
            }
            LOGGER.log(Level.INFO, "Handling NFA Reprot logo : {0}", logoImg);
            // The extracted logo path is still valid here because the folder is emptied only in
            // finally.
            APIDBUtil.getInstance().handleNFAImage(logoImg);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Runs on success and on failure: the extracted files and the incoming archive are
                // removed, and errors while deleting are ignored.
                removeFiles(dstfile);
                new File(srcfname).delete();
            } catch (Exception e) {/*exception while deleting the files*/

            }
        }
    }
}
