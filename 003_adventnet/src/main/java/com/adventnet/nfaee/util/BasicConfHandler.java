/*
 * Loads configuration tables, shipped as zipped tab-separated files, into the local database. On a
 * reporting server, populateCollectorTable unpacks one collector's archive into a per-thread
 * working directory and loads each base, conf and map table that CollectorConfHandler lists. Where
 * the metadata asks for a full sync, it first clears that collector's ID ranges. populateTable
 * unpacks into the collector's runtime directory and loads the tables CSToCollConfHandler lists,
 * replacing each table's rows. Both paths switch off constraints or triggers according to
 * NetFlowUtil.dbType, restore them in finally blocks, refresh in-memory caches from the new rows,
 * and move an archive that fails to load into the unloaded directory.
 */
package com.adventnet.nfaee.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;
import com.adventnet.netflow.credential.NFACredentialHandler;
import com.adventnet.netflow.dynamictable.DataSpaceHandler;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.nbar.PollController;
import com.adventnet.netflow.qos.QosController;
import com.adventnet.netflow.utils.AccessPointGroupConfig;
import com.adventnet.netflow.utils.DBDumpUtil;
import com.adventnet.netflow.utils.IfInfo;
import com.adventnet.netflow.utils.SSIDGroupConfig;
import com.adventnet.nfaee.cs.NFAEEMigration;
import com.adventnet.nfaee.persistence.CollectorDataTable;
import com.adventnet.nfaee.service.NFAEEInitialize;
import com.adventnet.nfaee.service.UnZip;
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
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Runnable so that one archive can be loaded on its own thread. Build it with the two-argument
 * constructor for that use. The shared instance from getInstance serves the public load methods,
 * which take their file and collector ID as arguments.
 */
public class BasicConfHandler implements Runnable {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    /**
     * Archive name and collector ID read by run(). They stay null and -1 on instances made with
     * the no-argument constructor, such as the shared one.
     */
    private String fName = null;
    private long colID = -1;
    /**
     * Static map from thread ID to that thread's extraction directory, shared by every instance.
     * Two loads on different threads therefore never unpack into the same folder.
     */
    private static Hashtable<Long, String> working_Dirs = new Hashtable<Long, String>();
    /**
     * Created eagerly in the static initializer, so getInstance never returns null.
     */
    private static BasicConfHandler confHandlerOne = null;
    static{
        confHandlerOne = new BasicConfHandler();
    }

    public static BasicConfHandler getInstance(){
        return confHandlerOne;
    }
    public BasicConfHandler(){

    }
    /**
     * Binds the archive and collector that run() will load.
     */
    public BasicConfHandler(String fileName,long collId){
        fName = fileName;
        colID = collId;
    }

    /**
     * A reporting server loads the archive through populateCollectorTable. It also runs
     * populateTable with the same arguments when NFAEEMigration reports an internal collector. Any
     * other server only runs populateTable.
     */
    public void run(){
        if(NFAEEUtil.getInstance().isReportingServer()){
            populateCollectorTable(fName,colID);
            if(NFAEEMigration.getInstance().isInternalColl()){
                populateTable(fName,colID);
            }
        }else{
            populateTable(fName,colID);
        }
    }
    private final String loadDataPrefix  = "LOAD DATA INFILE ";
    private final String fields  = " FIELDS TERMINATED BY '\t' ";
    private final String intoTable  = " INTO TABLE ";
    /**
     * Joined with a table name into statements such as "ALTER TABLE NetFlow_Router DISABLE TRIGGER
     * USER". On the dbType 0 path these switch a table's user triggers off and on around a load.
     */
    public static final String ALTERTABLE = "ALTER TABLE ";
    public static final String ENABLETRIGALL = " ENABLE TRIGGER USER ";
    public static final String DISABLETRIGALL = " DISABLE TRIGGER USER ";

    /**
     * Comma-joined table lists, built on first use and kept for the life of the JVM. Changes to
     * the underlying table lists after that are not picked up.
     */
    private static String collDataTableList = null;
    private static String allTableList = null;

    private String getCollDataTableListString(){
            if(collDataTableList != null){
                return collDataTableList;
            }
            StringBuilder tempBuilder = new StringBuilder();
            CollectorDataTable[] collTables = CollectorConfHandler.getInstance().getCollDataTableList();
            for(int i=0;i<collTables.length;i++){
                tempBuilder.append(collTables[i].getBaseTableName()).append(",");
                tempBuilder.append(collTables[i].getConfTableName()).append(",");
                tempBuilder.append(collTables[i].getMapTableName()).append(",");
            }
            // Drops the trailing comma. For two entries with tables A, B, C and D, E, F, the
            // builder holds "A,B,C,D,E,F," and the cached value becomes "A,B,C,D,E,F". A null
            // table name is appended as the text "null".
            collDataTableList = tempBuilder.substring(0,tempBuilder.length()-1);
            return collDataTableList;
        }

    /**
     * Same as getCollDataTableListString, with every name from the CS-to-collector table groups
     * added after the collector tables. populateTable uses it because it touches both sets.
     */
    private String getAllTableListString(){
                if(allTableList != null){
                    return allTableList;
                }
                StringBuilder tempBuilder = new StringBuilder();
                CollectorDataTable[] collTables = CollectorConfHandler.getInstance().getCollDataTableList();
                for(int i=0;i<collTables.length;i++){
                    tempBuilder.append(collTables[i].getBaseTableName()).append(",");
                    tempBuilder.append(collTables[i].getConfTableName()).append(",");
                    tempBuilder.append(collTables[i].getMapTableName()).append(",");
                }
                // Walks each group row by row. A group {"X","Y"} followed by {"Z"} adds "X,Y,Z,"
                // before the final trim.
                String[][] cstoCollTableList = CSToCollConfHandler.getInstance().getAllTableList();
                for(int i=0;i<cstoCollTableList.length;i++){
                    for(int j=0;j<cstoCollTableList[i].length;j++){
                        tempBuilder.append(cstoCollTableList[i][j]).append(",");
                    }
                }
                allTableList = tempBuilder.substring(0,tempBuilder.length()-1);
                return allTableList;
            }

    /**
     * srcfname is a file name relative to the collector's conf folder. Tables are loaded one
     * CollectorDataTable entry at a time: base, then conf, then map. Side effects such as cache
     * reloads and router-group updates are gathered in flags and run in finally. The archive and
     * the extracted files are removed whether the load succeeds or fails.
     */
    public void populateCollectorTable(String srcfname,long collId){
        // Reuses the thread's cached directory. The exists check below recreates it, because the
        // cache hands back the path without checking the disk.
        String dstfname = getWorkingDirectory();
        File dstfile = new File(dstfname);
        if(!dstfile.exists()){
            dstfile.mkdirs();
        }
        // Resolves to CONF_DIRECTORY/Collector<collId>/. For collector 3 the archive is read from
        // CONF_DIRECTORY/Collector3/<srcfname>.
        String config_file = NFAEEConstants.CONF_DIRECTORY + File.separator
                    + "Collector" + collId + File.separator;
                    LOGGER.log(Level.INFO,"Going to load {0}",config_file);
        UnZip.unZip(config_file + srcfname, dstfname);
        CollectorDataTable[] collTables  = CollectorConfHandler.getInstance().getCollDataTableList();
        // Metadata for the extracted archive. It supplies the column list per table or file key,
        // plus the isSyncAll and COLLECTOR_ID entries read below.
        Properties tabColMap = CollectorConfHandler.getInstance().getMetaData(dstfname);
        String fileName = null;
        Connection conn = null;
        Statement stmt = null;
        // Each flag is set only after its table has loaded. The finally block then refreshes only
        // the caches that depend on tables actually written.
        boolean reloadInfCount=false;
        boolean isdevGrpSync=false;
        boolean isDevGrpRegionSync=false;
        boolean reloadDPICount=false;
        boolean ispsql = false;
        HashSet<Long> routerIDSet = new HashSet<Long>();
        try{
            // With no metadata, only the critical-data row is updated. The return still passes
            // through finally, which deletes the extracted files and the archive.
            if(tabColMap == null){
                CriticalDataHandler.getCritialHandle().updateCritDataRow(dstfname);
                return;
            }
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            // Switches off referential checks for the whole load. dbType 0 instead disables user
            // triggers table by table inside handleLoadPSqlTable. dbType 1 uses a named table list
            // on Azure and every table otherwise. dbType 2 turns off foreign-key checks for this
            // session only.
            switch(NetFlowUtil.dbType){
                                   case 0:
                                       ispsql =true;
                                       break;
                                   case 1:
                                                           if(NmsUtil.isAzureDB()){
                                                                 // Limited to the collector tables from
                                                                 // getCollDataTableListString. The matching
                                                                 // sp_enableConstraints call in finally receives the
                                                                 // same cached list.
                                                                 stmt.execute("exec sp_disableConstraints @TableNames = '"+getCollDataTableListString()+"'");
                                                           }else{
                                                                 stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'");
                                                                 stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? DISABLE TRIGGER ALL'");
                                                           }
                                                         break;
                                   case 2 :
                                                          stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 0");
                                                          break;
                                   default: LOGGER.log(Level.SEVERE, "BasicConfHandler.populateCollTable :  do nothing");
                                   break;
                               }

            int j = collTables.length;
            boolean isSyncCall =false;
                        // Only the text "true", in any case, enables sync-all. Without it, no
                        // range deletes run before the loads and the rows are simply added.
                        if("true".equalsIgnoreCase(tabColMap.getProperty("isSyncAll"))){
                               isSyncCall = true;
                           }
            // Each entry may leave any of its three tables null, and a null table is skipped. A
            // base table is therefore not required for its conf or map table to load.
            for(int i =0;i<j;i++){
                String confTableName = collTables[i].getConfTableName();
                String mapTableName = collTables[i].getMapTableName();
                String baseTableName = collTables[i].getBaseTableName();
                LOGGER.log(Level.INFO,"BasicConfHandler.populateCollTable : ConfTable :{0}"
                        + " BaseTable :{1} MapTable : {2}",new Object[]{confTableName,
                            baseTableName,mapTableName});
                if(baseTableName != null){
                    fileName = dstfname + File.separator + collTables[i].getBaseTableFileName();
                    LOGGER.log(Level.INFO,"BasicConfHandler.populateCollTables with ConfTablename : {0}"
                            + " With BaseTable  :{1} File Name : {2}",new Object[]{confTableName,
                                baseTableName,fileName});
                    // Every dbType other than 0 goes through handleLoadMsSqlTable, including
                    // dbType 2.
                    if(ispsql){
                    handleLoadPSqlTable(fileName, baseTableName, stmt,tabColMap,isSyncCall,conn );
                    }else{
                                            handleLoadMsSqlTable(fileName, baseTableName, stmt,tabColMap,isSyncCall,conn );
                                              }
                }
                if(confTableName != null){
                    fileName = dstfname + File.separator + collTables[i].getConfTableFileName();

                    // Router IDs must be read before the table is loaded, because both load
                    // helpers delete the data file. The column list is looked up here by the conf
                    // table's file name, not its table name.
                    if("NetFlow_Interface".equalsIgnoreCase(confTableName) || "NetFlow_APMAC".equalsIgnoreCase(confTableName) || "NetFlow_Router".equalsIgnoreCase(confTableName) || "NetFlow_NetworkInterface".equalsIgnoreCase(confTableName)){
                        fillRouterIDForUserMgmt(fileName,collTables[i].getConfTableFileName(),tabColMap,isSyncCall,routerIDSet);
                    }
                    LOGGER.log(Level.INFO,"BasicConfHandler.populateCollTables with ConfTablename : {0}"
                            +" File Name : {1}",new Object[]{confTableName,fileName});
                    // Snmp_Connection and NetFlow_Sensor are written row by row through the
                    // persistence layer instead of a bulk load. The continue also skips that
                    // entry's map table and the cache flags below.
                    if(confTableName.equals("Snmp_Connection")){
                        dumpSNMPTableWithMickey(fileName);
                        continue;
                    }else if("NetFlow_Sensor".equalsIgnoreCase(confTableName)){
                                            dumpNPSWithMickey(fileName,collId);
                                            continue;
                                        }
                    if(ispsql){
                        handleLoadPSqlTable(fileName, confTableName,
                                stmt,tabColMap,isSyncCall,conn );
                    }else{
                        handleLoadMsSqlTable(fileName, confTableName,
                        stmt,tabColMap,isSyncCall,conn );
                    }
                    // Interface, AP MAC and network-interface tables all feed the interface
                    // caches, so any of them triggers the full reload in finally.
                    if("NetFlow_Interface".equalsIgnoreCase(confTableName) || "NetFlow_APMAC".equalsIgnoreCase(confTableName) || "NetFlow_NetworkInterface".equalsIgnoreCase(confTableName)){
                        reloadInfCount=true;
                    }
                    if("NetFlow_Router".equals(confTableName)){
                        isdevGrpSync=true;
                    }
                    if("NetFlow_NetworkInterface".equalsIgnoreCase(confTableName)){
                        isDevGrpRegionSync=true;
                                              }
                    if("NetFlow_DPI".equalsIgnoreCase(confTableName)){
                        reloadDPICount=true;
                    }
                }
                // Map tables load last within an entry, after the base and conf tables they relate
                // to.
                if(mapTableName != null){

                    fileName = dstfname + File.separator + collTables[i].getMapTableFileName();
                     LOGGER.log(Level.INFO," BasicConfHandler.populateCollTables with ConfTablename : {0}"
                    + " With MapTable  :{1} File Name : {2}", new Object[]{confTableName, mapTableName, fileName});
                    if(ispsql){
                        handleLoadPSqlTable(fileName, mapTableName,
                                stmt,tabColMap,isSyncCall,conn );
                    }else{
                        handleLoadMsSqlTable(fileName, mapTableName,
                        stmt,tabColMap,isSyncCall,conn );
                    }

                 }

            }
            // Reached only when every table loaded. On failure the catch below runs instead.
            CriticalDataHandler.getCritialHandle().updateCritDataRow(dstfname);
        }catch(Exception ex){
            ex.printStackTrace();
            LOGGER.log(Level.SEVERE," Unable to load the file {0}" ,srcfname);
            // After a successful move, the delete of the same path in finally finds nothing there.
            moveToUnloaded(config_file + srcfname);
        }finally{
            try{
            try{

                // Undoes the switch above in reverse order on dbType 1: triggers first, then
                // constraints. Errors here are only printed, so the statement and connection are
                // still closed below.
                if(conn!=null){
                    switch(NetFlowUtil.dbType){
                                           case 0:
                                               break;
                                           case 1:
                                                                 if (NmsUtil.isAzureDB()) {
                                                                            stmt.execute("exec sp_enableConstraints @TableNames = '"+getCollDataTableListString()+"'");

                                                                          } else {
                                                                              stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? ENABLE TRIGGER ALL'");
                                                                              stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'");
                                                                          }
                                                                 break;
                                           case 2:
                                                             stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 1");
                                                             break;
                                           default:
                                               break;
                                       }
                }
            }catch(Exception eee){
                eee.printStackTrace();
            }
            // Runs only after the toggles above, because they need the statement still open.
            if(stmt != null){
                stmt.close();
            }
            if(conn != null){
                conn.close();
            }
            // Clears the worker directory's files but keeps the directory for the thread's next
            // load.
            removeFiles(dstfile);
           // The archive is deleted whether or not the load worked.
           new File(config_file + srcfname).delete();
            // Interface count, load info and every derived cache are rebuilt from the freshly
            // loaded interface, AP MAC and network-interface rows. The order matches populateCache
            // before the counts and groups that read it.
            if(reloadInfCount){
                NFAEEUtil.getInstance().resetInterfaceCount();
                NFAEEUtil.getInstance().removeLoadInfo(String.valueOf(collId));
                NetFlowUtil.getInstance().populateCache();
                IfInfo.getIfInfoInstance().reloadInterfaceCount();
                NetFlowUtil.populateIntOutSpeed();
                    NetFlowUtil.populateAPGrpListToMemory();
                    AccessPointGroupConfig.getInstance().initApGrpMem();
                    NetFlowUtil.populateSSIDCache();
                    NetFlowUtil.populateSSIDGrpListToMemory();
                    SSIDGroupConfig.getInstance().initSSIDGrpMem();
                    NetFlowExtendedUtil.populateManagementIPCache();
                    NetFlowExtendedUtil.populateApMacNameCache();
                    CloudFlowUtil.getInstance().loadRegionIntfList(true);
            }
            if(reloadDPICount){
               NFAEEUtil.getInstance().resetDPICount();
               NetFlowExtendedUtil.populateDPICache();
               IfInfo.getIfInfoInstance().reloadDPICount();
           }
            // Recomputes access roles for every router found in the interface, AP MAC, router or
            // network-interface files. A duplicate ID appears once, because the IDs are held in a
            // set.
            for (long routerID : routerIDSet) {
                NFACredentialHandler.getInstance().resetUserGroupRoleForDeviceUpdate(routerID);
            }
            // Router rows changed, so device-group data is pushed to the central server. The
            // region-to-group mapping is only rebuilt when network interfaces loaded.
            if(isdevGrpSync){
                NetFlowExtendedUtil.getInstance().updateDevGrpinCS();
            }
            if(isDevGrpRegionSync){
               addToGroupRouterMap();
                 }
            }catch(Exception ex1){
                ex1.printStackTrace();
            }

        }

    }
    /**
     * Adds to routerIDSet the value of the ROUTER_ID or REGION_ID column from every line of the
     * file. The column's position comes from the metadata column list. A missing file adds
     * nothing. A bad line ends the scan, and the error is only printed.
     */
    private void fillRouterIDForUserMgmt(String fileName,String confTableKey,Properties tabColMap,boolean isSyncCall,HashSet<Long> routerIDSet){
        File confFile = new File(fileName);
        if (confFile.exists()) {
        String colListString = tabColMap.getProperty(confTableKey);
        // Turns a list such as "(INTERFACE_ID,ROUTER_ID,NAME)" into the array [INTERFACE_ID,
        // ROUTER_ID, NAME]. In that case collIndex ends at 1.
        colListString = colListString.replaceAll("\\(","").replaceAll("\\)","").trim();
        String[] colList = colListString.split(",");
        // Position of the router/region id column; the last column when none matches
        long collIndex =-1;
        for (String col : colList) {
        collIndex++;
        if(col.equals("ROUTER_ID") || col.equals("REGION_ID")){
            break;
        }
        }
       BufferedReader br = null;
       try {
           br = new BufferedReader(new FileReader(confFile));
           String st="";

           while ((st = br.readLine()) != null) {
               String[] values = st.split("\t");
                              // The position found in the header list picks the field. For the
                              // line "12\t7\tGi0/1" and index 1, router 7 is added.
                              String routerID = values[(int)collIndex];
                              routerIDSet.add(Long.parseLong(routerID));
           }

       } catch (Exception e) {
           e.printStackTrace();

       }finally{
           try{
           if(br!=null)br.close();
           }catch(Exception e){
               e.printStackTrace();
           }
       }
        }

    }
    /**
     * Builds a Snmp_Connection row from each tab-separated line: ID, type, string, community,
     * write community, then port. It deletes existing rows with those IDs and writes the new set
     * through the persistence update. A missing file writes nothing.
     */
    private void dumpSNMPTableWithMickey(String fileName) throws Exception {
           File confFile = new File(fileName);
           if (confFile.exists()) {
            DataObject dObj = DataAccess.constructDataObject();
               BufferedReader br = null;
                                  try {

                                      br = new BufferedReader(new FileReader(confFile));
                                      String st="";
                      ArrayList<Long> snmpIDs = new ArrayList<Long>();
                                      while ((st = br.readLine()) != null) {
                                          String[] values = st.split("\t");
                                          Row tableRow = new  Row("Snmp_Connection");
                      // IDs are collected so that only rows about to be rewritten are removed.
                      // Other SNMP rows stay.
                      snmpIDs.add(Long.valueOf(values[0]));
                                          tableRow.set("SNMP_ID",Long.valueOf(values[0]));
                                          tableRow.set("SNMP_TYPE",values[1]);
                                          tableRow.set("SNMP_STRING",values[2]);
                                          tableRow.set("COMMUNITY",values[3]);
                                          tableRow.set("WRITECOMMUNITY",values[4]);
                                          tableRow.set("SNMP_PORT",Long.valueOf(values[5]));
                                          dObj.addRow(tableRow);
                                      }
                      LOGGER.log(Level.INFO,"dumpSNMPTableWithMickey for IDs {0}",new Object[]{snmpIDs});
                      // The delete runs only after the whole file has been read. A read failure
                      // skips it, but rows added before the failure are still written by the
                      // update below.
                      if (!snmpIDs.isEmpty()) {
                        DataAccess.delete("Snmp_Connection", new Criteria(new Column("Snmp_Connection", "SNMP_ID"), snmpIDs.toArray(), QueryConstants.IN));
                       }
                                  } catch (Exception e) {
                                      e.printStackTrace();

                                  }finally{
                                      try{
                                      if(br!=null)br.close();
                                      }catch(Exception e){
                                          e.printStackTrace();
                                      }
                                  }
                // Runs after the reader is closed and outside the try. An update failure
                // propagates to populateCollectorTable, which moves the archive to the unloaded
                // folder.
                NetFlowPersistenceRemote.getPersistence().update(dObj);

           }

       }
/**
 * For every line, adds a NetFlow_Sensor row built from eight tab-separated fields and a
 * NFASensor_CollectorMap row that ties that sensor to collID. No rows are deleted first. The
 * persistence update decides how existing sensors are handled.
 */
private void dumpNPSWithMickey(String fileName,long collID) throws Exception {
    File confFile = new File(fileName);
    if (confFile.exists()) {
        DataObject dObj = DataAccess.constructDataObject();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(confFile));
            String st = "";
            while ((st = br.readLine()) != null) {
                String[] values = st.split("\t");
                Row tableRow = new Row("NetFlow_Sensor");
                tableRow.set("SENSOR_ID",Long.valueOf(values[0]));
                tableRow.set("UNIQUE_ID",values[1]);
                tableRow.set("SENSOR_NAME",values[2]);
                tableRow.set("SENSOR_IP",values[3]);
                tableRow.set("STATE",Long.valueOf(values[4]));
                tableRow.set("BUILD_NO",Long.valueOf(values[5]));
                tableRow.set("SENSOR_TYPE",values[6]);
                tableRow.set("LAST_CONTACTED_TIME",Long.valueOf(values[7]));
                dObj.addRow(tableRow);
                // The map row reuses field 0 as SENSOR_ID. Each sensor in the file is therefore
                // linked to the collector whose archive is being loaded.
                Row sensorMapRow = new Row("NFASensor_CollectorMap");
                sensorMapRow.set("SENSOR_ID",Long.valueOf(values[0]));
                sensorMapRow.set("COLLECTOR_ID",Long.valueOf(collID));
                dObj.addRow(sensorMapRow);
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
        // A bad line stops parsing, and the rows read before it are still written. An update
        // failure propagates to the caller.
        NetFlowPersistenceRemote.getPersistence().update(dObj);
    }

}
    /**
     * Loads the collector-shared tables only, without the collector data tables.
     */
    public void populateTable(String srcfname, long collId){
        populateTable(srcfname, collId, false);
    }

    /**
     * srcfname is a full archive path here, and it is deleted at the end on every path. With
     * loadCStable set, the collector data tables are also loaded first, without range deletes, and
     * the sent-ID bookkeeping is updated. Any failure moves the archive to the unloaded folder and
     * clears the extracted files.
     */
    public void populateTable(String srcfname, long collId,boolean loadCStable) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs =  null;
        boolean constraintsOff = false;
        LOGGER.info(" ConfHandler.populateTable Load terminator value : "+ fields);
        File dstfile = null;
        String dstfname = null;
        try {
            // A fixed directory per collector, RUN_TIME_CONF/Collector<collId>, rather than the
            // per-thread folder that populateCollectorTable uses.
            dstfname = NFAEEConstants.RUN_TIME_CONF + File.separator
                    + "Collector" + collId;
            dstfile = new File(dstfname);
            if (!dstfile.exists()) {
                dstfile.mkdirs();
            }
            // On an internal collector nothing is unpacked, and the tables are read from whatever
            // files already sit in dstfname.
            if( !NFAEEMigration.getInstance().isInternalColl() ){
                UnZip.unZip(srcfname, dstfname);
            }
            LOGGER.log(Level.INFO, " BasicConfHandler.loadCollectorDBFromFile Conf File Name : {0}", dstfname);
            File f = null;
            String[][] cstoCollTableList = CSToCollConfHandler.getInstance().getAllTableList();
            // Returns before any connection is opened. The finally block then only deletes the
            // archive, and the extracted files remain in dstfname.
            if(cstoCollTableList == null || cstoCollTableList.length ==0 ) {
                LOGGER.info(" BasicConfHandler.populateTable : Not Across Collector Configuration available to Populate");
                return;
            }
            // A license file inside the archive replaces the collector's current license file and
            // is applied at once, before any table loads.
            if(new File(dstfname +File.separator+ "AdventNetLicense.xml").exists()){
                                    LOGGER.info(" BasicConfHandler handleLicense :"+dstfname +File.separator+ "AdventNetLicense.xml Exists");
                                    LOGGER.info(" BasicConfHandler COLL_LICENSE_FILE delete :"+new File(NFAEEConstants.COLL_LICENSE_FILE).delete());
                                    LOGGER.info(" BasicConfHandler renaming file from "+dstfname +File.separator+ "AdventNetLicense.xml"+" to "+NFAEEConstants.COLL_LICENSE_FILE+" and rename status is :"+new File(dstfname +File.separator+ "AdventNetLicense.xml").renameTo(new File(NFAEEConstants.COLL_LICENSE_FILE)));
                                    NFAEEInitialize.getInstance().getUpdateFormInst().applyLicense();
            }
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            // Only dbType 1 switches constraints off for the whole load. constraintsOff records
            // that the finally block must switch them back on.
            if(1 == NetFlowUtil.dbType){
                constraintsOff = true;
                if(NmsUtil.isAzureDB()){
                       stmt.execute("exec sp_disableConstraints @TableNames = '"+getAllTableListString()+"'");
                }else{
                       stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'");
                       stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? DISABLE TRIGGER ALL'");
                   }

            }
            String fileName = null;

            if(loadCStable) {
                // An empty map, so the load helpers receive no column list and load each file into
                // all columns.
                Properties fileColumMap = new Properties();
                CollectorDataTable[] collTables  = CollectorConfHandler.getInstance().getCollDataTableList();
                int j = collTables.length;
                for(int i =0;i<j;i++){
                    String confTableName = collTables[i].getConfTableName();
                    String baseTableName = collTables[i].getBaseTableName();
                    LOGGER.log(Level.INFO,"BasicConfHandler.populateCollTable : ConfTable :{0}"+
                    " BaseTable :{1}",new Object[]{confTableName,baseTableName});
                    if(baseTableName != null){
                        fileName = dstfname + File.separator + collTables[i].getBaseTableFileName();
                        LOGGER.log(Level.INFO," BasicConfHandler.populateCSTables with ConfTablename : {0}"+
                        " With BaseTable  :{1} File Name : {2}",new Object[]{confTableName,baseTableName,fileName});
                        if(NetFlowUtil.dbType == 0){
                        handleLoadPSqlTable(fileName, baseTableName, stmt,fileColumMap,conn );
                        }else{
                        handleLoadMsSqlTable(fileName, baseTableName, stmt,fileColumMap,false,conn );
                        }
                    }
                    if(confTableName != null){
                        fileName = dstfname + File.separator + collTables[i].getConfTableFileName();
                        LOGGER.log(Level.INFO," BasicConfHandler.populateCSTables with ConfTablename : {0}"+
                        " File Name : {1}",new Object[]{confTableName,fileName});
                        if(NetFlowUtil.dbType == 0){
                        handleLoadPSqlTable(fileName, confTableName,
                                stmt,fileColumMap,conn );
                        }else{
                        handleLoadMsSqlTable(fileName, confTableName,
                        stmt,fileColumMap,false,conn );
                        }
                                    // Records the highest send-by value just loaded as SENT_ID for
                                    // this table in CollectorBackUpConfig. If a table's max is
                                    // 540, SENT_ID becomes 540, so later exports continue after
                                    // that ID.
                                    String sendbyIDCol = collTables[i].getSendByColumn();
                                    rs = stmt.executeQuery("select max("+sendbyIDCol+") from "+confTableName);
                                    if(rs.next()){
                                        long maxID = rs.getLong(1);
                                        LOGGER.log(Level.INFO," Update CollectorBackUpConfig set SENT_ID="+maxID+" where TABLE_NAME='"+confTableName+"'");
                                        stmt.executeUpdate(" Update CollectorBackUpConfig set SENT_ID="+maxID+" where TABLE_NAME='"+confTableName+"'");
                                    }
                               }
                }
                // The RID and ASRID data-space caches are rebuilt once every collector table is in
                // place.
                DataSpaceHandler.getSingletonInstance().createRIDDataSpaceCache(true, false);
                DataSpaceHandler.getSingletonInstance().createASRIDDataSpaceCache(true, false);
                // The interface license file is processed only when the collector tables were
                // loaded, and updateLicenceMgmt deletes it afterwards.
                if(new File(dstfname +File.separator+ "LicMgmtInf.txt").exists()){
                    LOGGER.info(" BasicConfHandler handle Managed Interface :"+dstfname +File.separator+ "LicMgmtInf.txt");
                    updateLicenceMgmt(dstfname +File.separator+ "LicMgmtInf.txt");
                }

            }


            // Collector-shared tables load per dbType. dbType 0 switches off triggers per table.
            // dbType 1 loads with constraints already off and switches them back on at once. Other
            // types load no shared tables.
            switch (NetFlowUtil.dbType) {
                case 0:
                    for (int i = 0; i < cstoCollTableList.length; i++) {
                        if (cstoCollTableList[i] != null) {
                            populateCollPSqlTables(cstoCollTableList[i], dstfname, stmt, conn);
                        }
                    }
                    break;
                case 1:
                                        try{
                                                                                for (int i = 0; i < cstoCollTableList.length; i++) {
                                                                                    if (cstoCollTableList[i] != null) {
                                                                                        populateCollMsSqlTables(cstoCollTableList[i], dstfname, stmt, conn);
                                                                                    }
                                                                                }
                                        }finally{
                                            // Cleared before re-enabling, so the outer finally
                                            // does not repeat the re-enable when this succeeded or
                                            // when it threw part way.
                                            constraintsOff = false;
                                            if (NmsUtil.isAzureDB()) {
                                                stmt.execute("exec sp_enableConstraints @TableNames = '"+getAllTableListString()+"'");
                                            } else {
                                                stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? ENABLE TRIGGER ALL'");
                                                stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'");
                                            }
                                        }
                    break;
                default:
                    break;
            }
                // Rebuilt after every load. On dbType 1 the IPGroups and SSIDGroupInfo loads
                // already rebuilt these once.
                DataSpaceHandler.getSingletonInstance().createIPGDataSpaceCache();
                   DataSpaceHandler.getSingletonInstance().loadSSIDGroupDataSpaceCache();
        } catch (Exception ex) {
            LOGGER.severe("Exception while inserting record to Collector DB");
            ex.printStackTrace();
            LOGGER.severe(" Unable to load the file " +srcfname);
            // The extracted files are removed only on failure. On success the per-table loader has
            // already deleted each file it loaded.
            moveToUnloaded(srcfname);

            removeFiles(dstfile);
        } finally {
            try {
                // Switches constraints back on for failures raised before the dbType 1 block
                // cleared the flag.
                if (constraintsOff) {
                    if (NmsUtil.isAzureDB()) {
                        stmt.execute("exec sp_enableConstraints @TableNames = '"+getAllTableListString()+"'");
                    } else {
                        stmt.executeUpdate("exec sp_msforeachtable 'ALTER TABLE ? ENABLE TRIGGER ALL'");
                        stmt.executeUpdate("exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if(rs!=null){
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
                // The archive is removed in all cases. If the catch already moved it, nothing
                // remains at this path.
                new File(srcfname).delete();
            } catch (Exception e) {
            }
        }


    }
    /**
     * Returns true when the table is MailServer and needs no bulk load. That holds when primary
     * settings already exist, in which case the file is ignored, or when its rows were applied
     * through RelationalMailServer. It returns false for any other table, and for MailServer when
     * reading or applying failed, in which case the caller bulk loads the file.
     */
    private boolean chkLoadMailSetting(String tableName,String fileName){
        if("MailServer".equalsIgnoreCase(tableName)){
            boolean mailServerUpdated = false;
            // Settings from a collector never overwrite primary mail settings that this server
            // already has.
            if(!NmsUtil.hasPrimaryMailServerSettings()){
                BufferedReader reader = null;
                try{
                    reader = new BufferedReader(new FileReader(fileName));
                    String line = null;
                    String[] cols = null;
                    while((line = reader.readLine()) != null){
                        cols = line.split("\t");
                        Properties mailProp = new Properties();

                        Long setId = Long.valueOf(cols[0]);
                        mailProp.setProperty("settingsId",setId.toString());
                        mailProp.setProperty("mailservername",cols[1].trim());
                        mailProp.setProperty("mailserverport",cols[2].trim());
                        mailProp.setProperty("requiresauth",cols[3].trim());
                        mailProp.setProperty("mailusername",cols[4].trim());
                        mailProp.setProperty("mailpassword",cols[5].trim());
                        mailProp.setProperty("emailid",cols[6].trim());
                        // Field 7 of each line is not used. Fields 0–6 and 8–11 fill the
                        // properties, so a line with fewer than 12 fields fails here.
                        mailProp.setProperty("fromemailid",cols[8].trim());
                        mailProp.setProperty("securemode",cols[9].trim());
                        mailProp.setProperty("timeout",cols[10].trim());
                        mailProp.setProperty("tlsMode", cols[11].trim());
                        // The logged copy leaves out the password, and the copy actually applied
                        // keeps it.
                        Properties logProp = (Properties) mailProp.clone();
                        logProp.remove("mailpassword");
                        LOGGER.finer("Mail server config :"+logProp);
                         if(RelationalMailServer.getInstance().updateMailServerSettings(mailProp, false)){
                             mailServerUpdated = true;
                         }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    // Still passes through finally. Settings applied before the failure are
                    // reloaded and the reader is closed.
                    return false;
                }finally{
                    if(mailServerUpdated){
                        NmsUtil.loadMailServerSettings();
                    }
                    if(reader != null){
                        try {
                            reader.close();
                        } catch (IOException e) {
                           e.printStackTrace();
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }
    /**
     * For each listed table with a "<table>.txt" file in dstfname: switches its user triggers off,
     * loads it, then switches them on again. The finally block brings triggers back even when the
     * load throws, and the error still reaches populateTable.
     */
    private void populateCollPSqlTables(String[] tableList, String dstfname,
            Statement stmt,Connection conn) throws Exception {
        for (int i = 0; i < tableList.length; i++) {
            if (tableList[i] != null) {
                String tablename = tableList[i];
                String fileName = dstfname + File.separator
                        + tablename + ".txt";
                File f = new File(fileName);
                if(f.exists()){
                    try{
                        stmt.executeUpdate(ALTERTABLE + tablename + DISABLETRIGALL);
                        LOGGER.log(Level.INFO, " BasicConfHandler.populateCollPSqlTables at Client : {0}" ,tablename);
                        // IDGen keeps its existing rows, and the trigger discards incoming rows
                        // whose UNQ_ID already exists. It is dropped in finally before triggers
                        // are re-enabled, so the next createTrigger call can add it again.
                        if(tablename.equalsIgnoreCase("IDGen")){
                            createTrigger(stmt);
                        }
                        populateTable(fileName,tablename, stmt,conn);
                    }finally {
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
     * Loads each listed table through the per-table loader, which skips absent files. IP group and
     * SSID group caches are rebuilt right after their tables load, so later tables in the same
     * list see current data.
     */
    private void populateCollMsSqlTables(String[] tableList, String dstfname,
                                           Statement stmt,Connection conn) throws Exception {
        for (int i = 0; i < tableList.length; i++) {
            if (tableList[i] != null) {
                                LOGGER.log(Level.INFO, " BasicConfHandler.populateCollTables at Client : {0}",  tableList[i]);
                                String fileName = dstfname + File.separator+ tableList[i] + ".txt";
                                populateTable(fileName,tableList[i], stmt,conn);
                if("IPGroups".equalsIgnoreCase(tableList[i])){
                              DataSpaceHandler.getSingletonInstance().createIPGDataSpaceCache();
                }
                 if("SSIDGroupInfo".equalsIgnoreCase(tableList[i])){
                              DataSpaceHandler.getSingletonInstance().loadSSIDGroupDataSpaceCache();
                 }
            }
        }
    }
    /**
     * Replaces a table's rows with the contents of its file, then deletes the file. MailServer may
     * be handled through the mail API instead. IDGen is merged rather than replaced, so
     * generated-ID rows already present survive. A missing file does nothing.
     */
    private void populateTable(String fileName,final String tableName, Statement stmt,Connection conn) throws Exception {
            File file = new File(fileName);
            if(file.exists()){
                LOGGER.log(Level.INFO, "BasicConfHandler at Client : dumping table : {0}",  tableName);
                // This slash-normalised name is only used for the mail settings read. The bulk
                // load uses the file's canonical path.
                fileName = fileName.replaceAll("\\\\", "/");
            try{
                // Wipes every row before loading, so the table ends up matching the file exactly.
                if(!tableName.equalsIgnoreCase("IDGen")){
                    if(chkLoadMailSetting(tableName, fileName)){
                        file.delete();
                        return;
                    }
                    String delQuery = "delete from "+tableName;
                    stmt.executeUpdate(delQuery);
                }else{
                    // On dbType 1, IDGen's index ignores duplicate keys during the load. On dbType
                    // 0 the caller's trigger does the same job.
                    if(1 == NetFlowUtil.dbType){
                        enableIgnoreDuplicate(stmt);
                    }
                }
                String fmtFilePath = null;
                // IPGroups on dbType 1 uses a stored format file when one exists in the server's
                // FormatFiles folder. Without it, the load falls back to plain terminators.
                if(1 == NetFlowUtil.dbType && tableName.equalsIgnoreCase("IPGroups")){
                    fmtFilePath = NFAEEConstants.SERVER_CONF_DIR+"NFAEE"+File.separator+"FormatFiles"+File.separator+tableName+".fmt";
                    File fmtFile = new File(fmtFilePath);
                    LOGGER.info("Format file:"+fmtFilePath+" isExists:"+fmtFile.exists());
                    if(!fmtFile.exists()){
                        fmtFilePath = null;
                    }
                }
            // Runs after the delete above. The file is removed only when the load succeeds, and an
            // error propagates after the IDGen reset below.
            loadDataFromFile(file.getCanonicalPath(),tableName,null, stmt,conn,fmtFilePath );
            file.delete();
            }finally{
            if(tableName.equalsIgnoreCase("IDGen")){
                if(1 == NetFlowUtil.dbType ){
                    disableIgnoreDuplicate(stmt);
                }
            }
            }
            // Runs only after a successful load, not on the mail-settings path, which returns
            // early.
            NFAEEUtil.getInstance().reLoadUVHInitValue(tableName);
            }
    }
      /**
       * Rebuilds IDGen's index so that inserts with an existing key are dropped with a warning
       * instead of failing the whole load. disableIgnoreDuplicate must follow every call.
       */
      public void enableIgnoreDuplicate(Statement stmt) throws SQLException{
          LOGGER.log(Level.INFO, "Alter Table IDGen REBUILD with (IGNORE_DUP_KEY = ON)");
          stmt.executeUpdate("Alter Table IDGen REBUILD with (IGNORE_DUP_KEY = ON) ");
      }
       public void disableIgnoreDuplicate(Statement stmt) throws SQLException{
           LOGGER.log(Level.INFO, "Alter Table IDGen REBUILD with (IGNORE_DUP_KEY = OFF)");
           stmt.executeUpdate("Alter Table IDGen REBUILD with (IGNORE_DUP_KEY = OFF) ");
       }
  /**
   * Installs a before-insert row trigger on IDGen that drops rows whose UNQ_ID is already present.
   * The function uses CREATE OR REPLACE and can be created again, but CREATE TRIGGER fails when
   * the trigger already exists, so dropTrigger must run between two calls.
   */
  public void createTrigger(Statement stmt) throws SQLException{
      LOGGER.log(Level.INFO,"Creating trigger for IDGen");
      // Returning NULL from a BEFORE ROW trigger cancels that single insert. Returning NEW lets
      // the row through unchanged.
      stmt.executeUpdate(" create or replace function IGNORE_DUPLICATE_KEY() returns trigger " +
              "AS ' " +
              "BEGIN " +
              " IF EXISTS ( SELECT IDGen.UNQ_ID " +
              " FROM  IDGen " +
              " WHERE IDGen.UNQ_ID = new.UNQ_ID) then " +
              " return NULL ; " +
              "END IF ; " +
              "RETURN NEW; " +
              "END ' LANGUAGE plpgsql");
      stmt.executeUpdate("CREATE TRIGGER IGNORE_DUPLICATE BEFORE INSERT on IDGen  for each ROW EXECUTE PROCEDURE IGNORE_DUPLICATE_KEY()");
  }
 /**
  * Both drops use IF EXISTS and succeed when nothing was created. CASCADE also removes anything
  * still depending on the function.
  */
 public void dropTrigger(Statement stmt) throws SQLException{
     LOGGER.log(Level.INFO,"Dropping trigger for IDGen");
     stmt.executeUpdate("DROP TRIGGER IF EXISTS IGNORE_DUPLICATE  on IDGen");
     stmt.executeUpdate("DROP FUNCTION  IF EXISTS IGNORE_DUPLICATE_KEY() CASCADE;");
 }
    /**
     * Bulk loads one file for the reporting server on dbType values other than 0, using the
     * table's column list from prop. During a sync-all, IDGen is merged with duplicates ignored,
     * and other tables first lose this collector's ID range. The file is deleted in finally even
     * when the load fails.
     */
    private void handleLoadMsSqlTable(String fileName, String tableName,
            Statement stmt,Properties prop,boolean isSyncAll,Connection conn) throws Exception {
        File confFile = new File(fileName);
        if (confFile.exists()) {
            LOGGER.log(Level.INFO, "BasicConfHandler at Reporting Server : dumping table : {0}",
                    tableName);
            try{
            // Both conditions are also checked in finally, so the duplicate setting is undone
            // exactly when it was turned on.
            if(isSyncAll && NFAEEUtil.getInstance().isReportingServer()){
                if(tableName.equalsIgnoreCase("IDGen")){
                    if( NetFlowUtil.dbType == 0 ){
                        createTrigger(stmt);
                    }else if(NetFlowUtil.dbType == 1){
                        enableIgnoreDuplicate(stmt);
                    }
                }else{
                    String  query = getQuery(tableName, prop);
                    if(query!=null){
                        stmt.executeUpdate(query);
                    }
                }

            }

            // prop is keyed by table name here. The column list only reaches the dbType 0 branch
            // of loadDataFromFile.
            loadDataFromFile(confFile.getCanonicalPath(), tableName,prop.getProperty(tableName), stmt,conn,null);
            }finally{
                if(isSyncAll && NFAEEUtil.getInstance().isReportingServer()){
                    if(tableName.equalsIgnoreCase("IDGen")){
                        if( NetFlowUtil.dbType == 0 ){
                            dropTrigger(stmt);
                        }else if(NetFlowUtil.dbType == 1){
                            disableIgnoreDuplicate(stmt);
                        }
                    }
                }
                confFile.delete();

            }

        }

    }


    /**
     * Loads without sync-all, so no range delete or IDGen trigger runs. Used by populateTable,
     * where the file holds the full table contents.
     */
    private void handleLoadPSqlTable(String fileName, String tableName,
            Statement stmt,Properties prop,Connection conn) throws Exception {
               handleLoadPSqlTable(fileName, tableName,
                       stmt,prop,false,conn);

    }
    /**
     * Builds the delete that clears one collector's own ID range before its rows are reloaded.
     * Routers, router maps and SNMP use the router range, and interfaces, AS, AP MAC and SSID use
     * the ID-generator range. Any other table returns null, and its rows are loaded without a
     * delete.
     */
    private String getQuery(String tableName,Properties prop){
        // prop must carry COLLECTOR_ID, otherwise parseLong throws. That would abort the table
        // load and, through the caller, move the archive to the unloaded folder.
        CollectorDetails coll =CollectorDetails.getCollDetails(Long.parseLong(prop.getProperty("COLLECTOR_ID")));
        String query = null;
        // With router range 1000–1999, gives "delete from NetFlow_Router where ROUTER_ID between
        // 1000 and 1999". Rows from other collectors, outside that range, are kept.
        if (("NetFlow_Router".equalsIgnoreCase(tableName)) || ("Router_Snmp_Map".equalsIgnoreCase(tableName) )|| ("Router_CollectorMap".equalsIgnoreCase(tableName) )) {
                                        query = "delete from "+tableName+" where ROUTER_ID between "+coll.getRouterStart()+" and "+coll.getRouterEnd();
                                }else if("Snmp_Connection".equalsIgnoreCase(tableName)){
                                  query = "delete from "+tableName+" where SNMP_ID between "+coll.getRouterStart()+" and "+coll.getRouterEnd();
                                }else if("NetFlow_Interface".equalsIgnoreCase(tableName)){
                                   query = "delete from "+tableName+" where  INTERFACE_ID between "+coll.getIdGenStart()+" and "+coll.getIdGenEnd();
                                }
                                else if("NetFlow_AS_Map".equalsIgnoreCase(tableName)){
                                    query = "delete from "+tableName+" where  AS_ID between "+coll.getIdGenStart() +" and "+coll.getIdGenEnd();
                                }else if ("NetFlow_APMAC".equalsIgnoreCase(tableName)) {
                                    query = "delete from "+tableName+" where  APMAC_ID between "+coll.getIdGenStart()+" and "+coll.getIdGenEnd();
                                } else if ("NetFlow_SSID".equalsIgnoreCase(tableName)) {
                                    query = "delete from "+tableName+" where  SSID_ID between "+coll.getIdGenStart()+" and "+coll.getIdGenEnd();
                                }
         LOGGER.log(Level.INFO, " the Query is "+ query + " for table "+tableName);
        return query;
    }
   /**
    * dbType 0 loader. It switches off the table's user triggers, applies the same sync-all
    * handling as handleLoadMsSqlTable, and loads the file in CSV mode with tab separators and the
    * table's column list. Unlike the other loader, the file is deleted only when the load
    * succeeds. On failure it stays for removeFiles or the catch in the caller.
    */
   private void handleLoadPSqlTable(String fileName, String tableName,
                                      Statement stmt,Properties prop,boolean isSyncAll,Connection conn) throws Exception {
              File confFile = new File(fileName);
              if (confFile.exists()) {
                  LOGGER.log(Level.INFO, "BasicConfHandler: dumping table at Central Server : {0}",
                      tableName);
                  try{
                      // Runs before the try, so if this statement fails nothing needs undoing and
                      // the finally block is not entered.
                      stmt.executeUpdate(ALTERTABLE + tableName + DISABLETRIGALL);
                  if(isSyncAll && NFAEEUtil.getInstance().isReportingServer()){
                      if(tableName.equalsIgnoreCase("IDGen")){
                          createTrigger(stmt);
                      }else{
                          String query = getQuery(tableName, prop);
                          if(query!=null){
                              stmt.executeUpdate(query);
                              }
                          }
                  }

                    // Backslashes become forward slashes, so a Windows path still forms a valid
                    // file path for the load.
                    DBDumpUtil.getInstance().loadDataFromFile(confFile.getCanonicalPath().replace(
                                                        '\\', '/'), tableName, "\t",
                                                        null, null, null, false, null,conn,prop.getProperty(tableName),"CSV");
                  }finally{
                      try{
                          if(isSyncAll && NFAEEUtil.getInstance().isReportingServer()){
                          if (tableName.equalsIgnoreCase("IDGen")) {
                          dropTrigger(stmt);
                          }
                           }
                  // Always attempted, after the IDGen trigger is dropped. Any error here is
                  // printed and not raised, so a failed load's exception is the one the caller
                  // sees.
                  stmt.executeUpdate(ALTERTABLE + tableName + ENABLETRIGALL);
                      }catch(Exception esx){
                          esx.printStackTrace();
                      }

                  }
                  confFile.delete();



              }

          }

    /**
     * Deletes the directory's direct entries one by one from last to first. File.delete does not
     * remove a non-empty directory, so a subdirectory with contents remains. A missing or
     * unreadable directory makes listFiles return null, and nothing happens.
     */
    public void removeFiles(File dir) {
        File[] fileTodel = dir.listFiles();
        if (fileTodel != null) {
            int count = fileTodel.length;
            while (count > 0) {
                count--;
                fileTodel[count].delete();
            }
        }
    }

    /**
     * Moves the archive into UNLOADED_FILE_CONF under the same file name, where it is kept apart
     * from archives still waiting to be processed.
     */
    public void moveToUnloaded(String srcfname){
        File inputFile = new File(srcfname);
        File outputFile = new File(NFAEEConstants.UNLOADED_FILE_CONF +
                File.separator + inputFile.getName());
        inputFile.renameTo(outputFile);
    }
    /**
     * Shared bulk-load entry point. The path is normalised to forward slashes and handed to
     * DBDumpUtil with settings per dbType.
     */
    public void loadDataFromFile(String fileName , String tableName ,String columnList ,Statement stmt
    	      ,Connection conn,String fmtFile)
           throws Exception {
        fileName = fileName.replace('\\', '/');
        // dbType 0 uses CSV mode with a tab delimiter and the optional column list, and no
        // statement or error file.
        if( NetFlowUtil.dbType == 0){
                DBDumpUtil.getInstance().loadDataFromFile(fileName, tableName, "\t", null, null, null, false, null,conn,columnList,"CSV");
        }
        else{
            // Other dbType values pass hex-coded field and row terminators, the optional format
            // file and the open statement. Errors are logged to an error file named
            // BasHandler.err. The column list is not used on this path.
            DBDumpUtil.getInstance().loadDataFromFile(fileName, tableName, "0x09", "0x0A", fmtFile, stmt, true, "BasHandler.err",conn,null,null);
        }

    }
    /**
     * Given file "/t/a.txt", table T and list "(A,B)", gives "COPY T(A,B) FROM '/t/a.txt' WITH
     * DELIMITER  AS '<tab>'CSV". A null list adds nothing.
     */
    private String getLoadPSQLQuery(String fileName,String tableName,String columnList) throws Exception{
        return "COPY "+tableName+(columnList!=null?columnList:"")+" FROM "+"'"+fileName+"' WITH "+"DELIMITER ".concat(" AS ").concat("'").concat("\t").concat("'")+"CSV";
    }
    /**
     * Ignores columnList. For T and "/t/a.txt" it gives "BULK INSERT T FROM '/t/a.txt'WITH
     * (FIELDTERMINATOR = '<tab>', ROWTERMINATOR = '<newline>')", with real tab and newline
     * characters inside the string.
     */
    private String getLoadMSSQLQuery(String fileName,String tableName,String columnList) throws Exception{
        return "BULK INSERT ".concat(tableName).concat(" FROM '").concat(fileName).concat("'")+"WITH (FIELDTERMINATOR = '".concat("\t").concat("', ROWTERMINATOR = '\n')");
    }
/**
 * Gives "LOAD DATA INFILE '/t/a.txt'  REPLACE  INTO TABLE T FIELDS TERMINATED BY '<tab>' "
 * followed by the list. REPLACE makes a row whose unique key already exists overwrite the stored
 * row.
 */
public String getLoadMYSQLQuery(String fileName,String tableName,String columnList) throws Exception{
        return "LOAD DATA INFILE "+"'"+fileName+"'"+ "  REPLACE " +this.intoTable+tableName+this.fields+(columnList != null ? columnList : "");

    }

    /**
     * Returns EXTRACTED/worker<thread id> and creates it on first use. For thread 17 that is
     * EXTRACTED/worker17. Entries are never removed, so one path is kept for every thread that has
     * called this method.
     */
    public String getWorkingDirectory(){
        Long id = Thread.currentThread().getId();
        if(working_Dirs.containsKey(id)){
            return working_Dirs.get(id);
        }
       String fileName =  NFAEEConstants.EXTRACTED + File.separator + "worker"+id;
       File file = new File(fileName);
       file.mkdirs();
       working_Dirs.put(id, fileName);
       return fileName;
    }


    /**
     * Each line holds router IP, interface ID and state, separated by tabs. Interfaces are grouped
     * by state and passed to DefaultUtils.handleLic. Interfaces with a non-zero state are first
     * removed from the poll and QoS controllers, grouped per router. The file is deleted at the
     * end whatever happens.
     */
    public void updateLicenceMgmt(String filName){
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new FileReader(filName));
            StringTokenizer tokenizer = null;
            String line = null;
            HashMap stateMap = new HashMap();
            String routIP = null;
            String infID = null;
            long state;
            Vector<String> stateVect;
            HashMap rIPVSunmanage = new HashMap();
            Vector<String> pollVect;
            // A line with fewer than three tokens throws NoSuchElementException. That aborts the
            // whole update, including lines already read, and only the stack trace is printed.
            while ((line = reader.readLine()) != null) {
                tokenizer = new StringTokenizer(line,"\t");
                routIP = tokenizer.nextToken();
                infID = tokenizer.nextToken();
                state = Long.parseLong(tokenizer.nextToken());
                // Keys are boxed Long states, so each lookup finds the vector for the same numeric
                // state.
                stateVect = (Vector<String>)stateMap.get(state);
                if (stateVect == null) {
                    stateVect = new Vector<String>();
                    stateMap.put(state, stateVect);
                }
                stateVect.add(infID);
                // State 0 is the managed state and keeps its polling. For router R with interface
                // 5 at state 2 and interface 6 at state 0, stateMap becomes {2:[5], 0:[6]} and
                // only [5] is removed from R's polling.
                if (state != 0) {
                    pollVect = (Vector<String>)rIPVSunmanage.get(routIP);
                    if (pollVect == null) {
                        pollVect = new Vector<String>();
                        rIPVSunmanage.put(routIP, pollVect);
                    }
                    pollVect.add(infID);
                }

            }
            reader.close();
            if(stateMap.size()>0){
            if(rIPVSunmanage.size() > 0){
                String rIP=null;
                Iterator iter1 = rIPVSunmanage.keySet().iterator();
                Vector polledInterfaces;
                while(iter1.hasNext()){
                    rIP = (String)iter1.next();
                    polledInterfaces = (Vector)rIPVSunmanage.get(rIP);
                    // Each controller is touched only when its instance exists. A missing one just
                    // leaves its side unchanged.
                    if(PollController.isInstanceAvailable()){
                        PollController.getInstance().remove(rIP, polledInterfaces);
                    }
                    if(QosController.isInstanceAvailable()){
                        QosController.getInstance().remove(rIP, polledInterfaces);
                    }
                }
            }
            Iterator iter = stateMap.keySet().iterator();
            Vector<String> managedInterfaces = null;
            Long stateVal = null;
            String licDet;
            while(iter.hasNext()){
                stateVal = (Long)iter.next();
                managedInterfaces = (Vector)stateMap.get(stateVal);
                // handleLic is found by reflection, and its signature must stay (Vector, String,
                // boolean) or getDeclaredMethod throws and the update stops.
                Class handlerClass = Class.forName("com.adventnet.netflow.admin.DefaultUtils");
                Object handlerInstance = handlerClass.newInstance();
                Class[] paramTypes = { Vector.class,String.class,boolean.class};
                Method handleMethod = handlerClass.getDeclaredMethod("handleLic", paramTypes);

            // Maps states to actions: 1 is new, 2 is unmanage and 3 is delete. Any other value,
            // including 0, means manage. In the example above the calls are handleLic([5],
            // "unmanage", true) and handleLic([6], "manage", true).
            switch(stateVal.intValue()){
                case 1: licDet = "new";
                          break;
                case 2 : licDet = "unmanage";
                            break;
                case 3 : licDet = "delete";
                            break;
                default : licDet = "manage";
                            break;


            }
            boolean isNFAEESync= true;
            // The final flag is always true here. It marks the call as coming from this sync.
            Object[] args = new Object[] {managedInterfaces, licDet,isNFAEESync};
            ((Boolean)handleMethod.invoke(handlerInstance, args)).booleanValue();
        }
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            try {
                if(reader != null)
                reader.close();
                // The license-management file is removed even when processing failed, so it is not
                // applied again on a later load.
                new File(filName).delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Puts every region known to CloudFlowUtil into device group 1. Existing group mappings for
     * those IDs are removed first, so each region is mapped once, and the group's access roles are
     * then recomputed. With no regions only a log line is written.
     */
    private void addToGroupRouterMap() {
        long devGrpID = 1;
        List regionArr = new ArrayList(CloudFlowUtil.getInstance().getRegionVsIntfList().keySet());

        if (regionArr != null && regionArr.size() != 0) {
            // Joins the region IDs into a comma list. Keys 7 and 9 give "7,9", and a key that is
            // not a Long makes the cast throw.
            String routerIDs = String.valueOf((Long) regionArr.get(0));
            for (int i = 1; i < regionArr.size(); i++) {
                routerIDs = routerIDs + "," + regionArr.get(i);
            }
            try {
                // The joined list is split back into strings for the IN criteria. A mapping any of
                // these IDs had in another group is removed too.
                DataAccess.delete("GroupRouterMap", new Criteria(new Column("GroupRouterMap", "ROUTER_ID"), routerIDs.split(","), QueryConstants.IN));
                // Runs after the delete, so it adds fresh rows instead of duplicating the old
                // ones.
                NetFlowExtendedUtil.getInstance().addDevGrpIDToRouterMap(routerIDs, devGrpID);
                NFACredentialHandler.getInstance().resetUserGroupRoleForDevGroupUpdate(devGrpID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LOGGER.finer("No Regions available..!!");
        }
    }

}
