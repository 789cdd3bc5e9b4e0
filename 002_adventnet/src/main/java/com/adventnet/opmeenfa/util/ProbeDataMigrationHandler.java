/*
 * Migrates probe database tables in throttled batches and records each table's outcome. run()
 * first finds foreign (cstore) lookup tables still pending in NFAProbeIDMigrationTableList, maps
 * each to a device ID and loads router flow types, then hands these to ProbeDataMigrationUtil,
 * which returns batches of per-table query maps. Each batch is drained by
 * executeQueriesWithWaitTime, which runs one table per executeUpdateQuery transaction and pauses
 * after each execution window. The next batch is requested starting after lastExecutedTableID.
 * When no batch remains, the overall status is reported to the central server; setShutdownFlag
 * stops the work between tables.
 */
package com.adventnet.opmeenfa.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Single shared Runnable; its fields carry progress and shutdown state from one batch to the next,
 * so one instance drives the whole migration.
 */
public class ProbeDataMigrationHandler implements Runnable {
  private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
  private static ProbeDataMigrationHandler instance = null;
  private long initialDelay = 5 * 60 * 1000L;
  /**
   * Milliseconds of continuous table work allowed before executeQueriesWithWaitTime pauses: 60 *
   * 1000 = 60000.
   */
  private long executionTime = 60 * 1000L;
  /**
   * Pause length in milliseconds, used both inside a batch and between batches.
   */
  private long waitTime = 60 * 1000L;
  /**
   * Passed as the batch size when asking ProbeDataMigrationUtil for the next set of table query
   * maps.
   */
  private int tableBatchSize = 500;
  private ScheduledExecutorService scheduler = null;
  /**
   * Read between tables and between batches; setting it does not interrupt a table already
   * running.
   */
  private boolean isShutdownInitiated = false;
  /**
   * Only read by the pause log message, to report pending = total - completed.
   */
  private long totalAlterTableCount = 0;
  /**
   * Incremented in a finally block, so it counts failed tables as well as successful ones.
   */
  private long completedAlterTableCount = 0;
  /**
   * ID of the last table attempted; -1 before any table has run. It is passed back when the next
   * batch is requested.
   */
  private long lastExecutedTableID = -1L;
  /**
   * Lowercased lookup table name to DEVICE_ID; -1 when no meta-table row matched the name. Null
   * when nothing is pending or on MSSQL.
   */
  private Map<String, Long> cstoreForeignTableMap = null;
  /**
   * ROUTER_ID to FLOW_TYPE from NetFlow_Router; only loaded when cstoreForeignTableMap has
   * entries.
   */
  private Map<Long, Long> routerIDvsFlowTypeMap = null;
  /**
   * Meta tables searched both to filter pending lookup tables and to resolve their device IDs.
   */
  private List<String> rawMetaTableList = Arrays.asList(
      new String[] { "RawMetaTable", "QoSFlow_MetaTable", "WLCFlow_MetaTable" });

  private boolean isScheduleStarted = false;

  private ProbeDataMigrationHandler() {
  }

  /**
   * The second null check inside the class lock keeps two threads that both saw null from each
   * creating an instance.
   */
  public static ProbeDataMigrationHandler getInstance() {
    if (instance != null) {
      return instance;
    }
    synchronized (ProbeDataMigrationHandler.class) {
      if (instance == null) {
        instance = new ProbeDataMigrationHandler();
      }
    }
    return instance;
  }

  /**
   * Returns the system property as a long, or defaultValue when it is missing, empty or not all
   * digits. For example "120000" gives 120000, while "-5" gives the default because isNumeric
   * rejects the sign. A digit string too large for a long makes parseLong throw, which is caught,
   * and the default is returned.
   */
  public long getInterval(String propName, long defaultValue) {
    long value = defaultValue;
    try {
      String temp = System.getProperty(propName);
      if (StringUtils.isEmpty(temp) || !StringUtils.isNumeric(temp)) {
        return defaultValue;
      }
      value = Long.parseLong(temp);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  public void setShutdownFlag(boolean isShotdown) {
    this.isShutdownInitiated = isShotdown;
  }

  @Override
  public void run() {
    try {
      // The lookup methods below only query when this is false, so with dbType 1 both maps stay
      // null.
      boolean isMSSQL = NetFlowUtil.dbType == 1;
      // Fixed to true, so the probe-only branches in the lookup methods depend on isMSSQL alone.
      boolean isOPMEEProbe = true;

      OPMEENFALOGGER.log(Level.INFO,
          "This is OPMEE Probe installation, starting the ProbeDataMigration with isMSSQL {0}", isMSSQL);

      cstoreForeignTableMap = fillRawTableRouterType(getCStoreForeignTableMap(isOPMEEProbe, isMSSQL));
      OPMEENFALOGGER.log(Level.INFO, "cstoreForeignTableMap {0}", cstoreForeignTableMap);

      if (cstoreForeignTableMap != null && !cstoreForeignTableMap.isEmpty()) {
        routerIDvsFlowTypeMap = getRouterFlowType(isOPMEEProbe, isMSSQL);
        OPMEENFALOGGER.log(Level.INFO, "routerIDvsFlowTypeMap {0}", routerIDvsFlowTypeMap);
      }

      // The probe ID range map is given to the util's constructor and is used for every batch.
      HashMap<Long, Long> calcValueMap = NetFlowExtendedUtil.getInstance().getOPMEEProbeIDRange();

      ProbeDataMigrationUtil probeMigUtilIns = new ProbeDataMigrationUtil(calcValueMap);

      probeMigUtilIns.initProbeDataMigrationUtil(cstoreForeignTableMap, routerIDvsFlowTypeMap);
      OPMEENFALOGGER.log(Level.INFO, "initialized ProbeDataMigrationUtil with calcValueMap {0}", calcValueMap);

      // The first batch starts from -1L, before any table ID.
      ConcurrentLinkedQueue<HashMap> alterQueryMapList = probeMigUtilIns
          .prepareAlterTableQryMapList(ProbeDataMigrationUtil.EXECUTEAFTERPRODUCTSTART, isOPMEEProbe, tableBatchSize,
              -1L, isMSSQL);

      // Each pass drains a batch, checks for shutdown, then asks for the next batch after
      // lastExecutedTableID. An empty batch means every table has been handled.
      while (true) {
        executeQueriesWithWaitTime(alterQueryMapList);
        if (this.isShutdownInitiated) {
          OPMEENFALOGGER.log(Level.INFO, "shutdown initiated, stopping ProbeDataMigration");
          return;
        }

        alterQueryMapList = probeMigUtilIns.prepareAlterTableQryMapList(ProbeDataMigrationUtil.EXECUTEAFTERPRODUCTSTART,
            isOPMEEProbe, tableBatchSize,
            this.lastExecutedTableID, isMSSQL);
        if (alterQueryMapList.isEmpty()) {
          OPMEENFALOGGER.log(Level.INFO, "***ProbeDataMigration is completed for all tables");
          // Final status is sent only on normal completion, not when the loop stops for shutdown.
          this.checkAndUpdateFinalStatusToCentral();
          return;
        } else if (this.isShutdownInitiated) {
          OPMEENFALOGGER.log(Level.INFO, "shutdown initiated, stopping ProbeDataMigration");
          return;
        }
        try {
          OPMEENFALOGGER.log(Level.INFO, "***ProbeDataMigration will start the next bacth after sleeping for {0} ms",
              this.waitTime);
          Thread.sleep(this.waitTime);
        } catch (InterruptedException e) {
          // An interrupt is only printed; the loop goes on to the next batch.
          e.printStackTrace();
        }
      }
    } catch (Exception ex1) {
      // Any exception escaping the loop ends the migration without sending a status to central.
      ex1.printStackTrace();
    }
  }

  /**
   * The time check runs before each table, so a single long table can overrun the window. With
   * executionTime 60000, a table picked up 61000 ms after stTime first triggers a sleep of
   * waitTime, then a fresh window starts.
   */
  private void executeQueriesWithWaitTime(ConcurrentLinkedQueue<HashMap> alterQueryMapList) {
    OPMEENFALOGGER.log(Level.INFO, "***Executing ProbeDataMigration for {0} tables", alterQueryMapList.size());
    long stTime = System.currentTimeMillis();
    HashMap alterQueryMap = null;
    while (!alterQueryMapList.isEmpty() && !this.isShutdownInitiated) {
      try {
        if (System.currentTimeMillis() - stTime > this.executionTime) {
          OPMEENFALOGGER.log(Level.INFO,
              "***Executed ProbeDataMigration for {0} ms, going to sleep for {1} ms. Migration Table Count details : Total {2} , Completed {3} & Pending {4}",
              new Object[] { System.currentTimeMillis() - stTime, this.waitTime, this.totalAlterTableCount,
                  this.completedAlterTableCount, this.totalAlterTableCount - this.completedAlterTableCount });

          Thread.sleep(this.waitTime);
          stTime = System.currentTimeMillis();
        }
        alterQueryMap = (HashMap) alterQueryMapList.poll();
        executeUpdateQuery(alterQueryMap);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Runs even when the table threw, so lastExecutedTableID advances past failed tables too.
        this.completedAlterTableCount += 1L;
        if (alterQueryMap != null) {
          this.lastExecutedTableID = ((Long) alterQueryMap.get("tableID")).longValue();
        }
      }
    }
  }

  /**
   * On one connection with auto-commit off, this runs the index and constraint step, then every
   * query in qryList, then sets the table's STATUS to success, then commits. On any exception
   * everything is rolled back, including the status update. The failure is then written by
   * executeFailureUdpateQry on a separate connection, so the error record survives the rollback.
   */
  private void executeUpdateQuery(HashMap alterQueryMap) {
    List<String> alterQryList = (List) alterQueryMap.get("qryList");
    String qry = null;
    String errorMessage = null;

    Connection conn = null;
    PreparedStatement pstmt = null;
    try {
      conn = RelationalAPI.getInstance().getConnection();
      conn.setAutoCommit(false);

      OPMEENFALOGGER.log(Level.INFO, "-----------------------------------------");
      ProbeDataMigrationUtil.addIndexAndConstraintQry(alterQueryMap, conn);
      for (int i = 0; i < alterQryList.size(); i++) {
        qry = (String) alterQryList.get(i);
        OPMEENFALOGGER.log(Level.INFO, "Executing: {0}", qry);
        long stTime = System.currentTimeMillis();
        pstmt = conn.prepareStatement(qry);
        pstmt.executeUpdate();
        pstmt.close();
        OPMEENFALOGGER.log(Level.INFO, "Executed in {0} ms", new Object[] { System.currentTimeMillis() - stTime });
      }
      // Filled by getUpdateStatusQry in placeholder order: the STATUS value, then the table ID.
      ArrayList<Object> pstmtSetValuesList = new ArrayList();
      String successUpdateQry = getUpdateStatusQry((Long) alterQueryMap.get("tableID"),
          true, null, null, pstmtSetValuesList);

      OPMEENFALOGGER.log(Level.INFO, "Executing: {0} with pvalues {1}",
          new Object[] { successUpdateQry, pstmtSetValuesList });
      pstmt = conn.prepareStatement(successUpdateQry);
      pstmt.setInt(1, (Integer) pstmtSetValuesList.get(0));
      pstmt.setLong(2, (Long) pstmtSetValuesList.get(1));
      pstmt.executeUpdate();
      conn.commit();

    } catch (Exception e) {
      e.printStackTrace();
      try {
        if (conn != null) {
          conn.rollback();
        }
      } catch (Exception e2) {
        e2.printStackTrace();
      }
      // The message is truncated and stored in ERROR_TRACE, and the query list is stored in
      // ERROR_QUERY.
      errorMessage = e.getMessage();
      OPMEENFALOGGER.log(Level.INFO, "Exception {0}, alterQryList {1}",
          new Object[] { errorMessage, ProbeDataMigrationUtil.getAlterQueryStringForErrorTracking(alterQryList,
              false) });
      executeFailureUdpateQry((Long) alterQueryMap.get("tableID"),
          false, errorMessage, alterQryList);
    } finally {
      try {
        if (pstmt != null) {
          pstmt.close();
        }
        if (conn != null) {
          // Auto-commit is restored before the connection is closed, undoing the change made at
          // the start.
          conn.setAutoCommit(true);
          conn.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs a single update under the connection's auto-commit setting. The four binds follow the
   * failure layout from getUpdateStatusQry: STATUS, ERROR_TRACE, ERROR_QUERY, ID.
   */
  public void executeFailureUdpateQry(Long tableID, boolean isSuccess, String errorMessage, List<String> queryList) {
    Connection conn = null;
    PreparedStatement pstmt = null;
    try {
      conn = RelationalAPI.getInstance().getConnection();
      ArrayList pstmtSetValuesList = new ArrayList();
      String qry = getUpdateStatusQry(tableID, isSuccess, errorMessage, queryList,
          pstmtSetValuesList);

      OPMEENFALOGGER.log(Level.INFO, "Executing: {0} with pvalues {1}",
          new Object[] { qry, pstmtSetValuesList });
      pstmt = conn.prepareStatement(qry);
      pstmt.setInt(1, (Integer) pstmtSetValuesList.get(0));
      pstmt.setString(2, (String) pstmtSetValuesList.get(1));
      pstmt.setString(3, (String) pstmtSetValuesList.get(2));
      pstmt.setLong(4, (Long) pstmtSetValuesList.get(3));
      pstmt.executeUpdate();

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (pstmt != null) {
          pstmt.close();
        }
        if (conn != null)
          conn.close();
      } catch (Exception ee) {
        ee.printStackTrace();
      }
    }
  }

  /**
   * Builds the UPDATE text and appends the bind values to pstmtSetValuesList in the same order as
   * its placeholders: two values on success, four on failure. The error text keeps at most its
   * first 597 characters, so a 1000-character message becomes 597 while a 40-character one stays
   * 40.
   */
  private String getUpdateStatusQry(Long tableID, boolean isSuccess, String errorMessage, List queryList,
      ArrayList pstmtSetValuesList) {
    StringBuilder qryBuilder = new StringBuilder("update ");
    qryBuilder.append("NFAProbeIDMigrationTableList").append(" set ");
    if (isSuccess) {
      qryBuilder.append(" STATUS = ? ");
      pstmtSetValuesList.add(ProbeDataMigrationUtil.COMPLETEDSUCCESSFULLY);
    } else {
      qryBuilder.append(" STATUS = ? ");
      pstmtSetValuesList.add(ProbeDataMigrationUtil.ERROROCCURRED);
      qryBuilder.append(", ERROR_TRACE = ? ");
      pstmtSetValuesList.add(errorMessage.substring(0, Math.min(errorMessage.length(), 597)));
      qryBuilder.append(", ERROR_QUERY = ? ");
      pstmtSetValuesList
          .add(ProbeDataMigrationUtil.getAlterQueryStringForErrorTracking(queryList, true));
    }
    qryBuilder.append(" where ID = ? ");
    pstmtSetValuesList.add(tableID);
    return qryBuilder.toString();
  }

  /**
   * Works only on Postgres. It selects foreign tables whose lowercase names match YETTOSTART
   * lookup tables listed under one of the raw meta tables, and gives each a placeholder of -1. It
   * returns null when nothing matches or the database is MSSQL.
   */
  private HashMap<String, Long> getCStoreForeignTableMap(boolean isOPMEEProbe, boolean isMSSQL) {
    if (isOPMEEProbe && !isMSSQL) {
      OPMEENFALOGGER.log(Level.INFO, "Going to find cstore table list in OPMEEProbe with Pgsql database");
      StringBuilder qryBuilder = new StringBuilder(
          "SELECT lower(foreign_table_name) FROM information_schema.foreign_tables WHERE lower(foreign_table_name) in ( ");
      qryBuilder.append(" select lower(LOOKUP_TABLENAME) from ").append("NFAProbeIDMigrationTableList").append(
          " where STATUS = ")
          .append(ProbeDataMigrationUtil.YETTOSTART);
      // The first name is written without a leading comma and the loop prefixes the rest, e.g. (
      // 'RawMetaTable' , 'QoSFlow_MetaTable' , 'WLCFlow_MetaTable' ).
      qryBuilder.append(" and METATABLE_NAME in ( '").append((String) this.rawMetaTableList.get(0)).append("' ");
      for (int i = 1; i < this.rawMetaTableList.size(); i++) {
        qryBuilder.append(", '").append((String) this.rawMetaTableList.get(i)).append("' ");
      }
      qryBuilder.append(") )");
      List<List<String>> resultList = ProbeDataMigrationUtil.getResultList(qryBuilder.toString(), null);
      if ((resultList != null) && (!resultList.isEmpty())) {
        HashMap foreignTableMap = new HashMap();
        for (List tabList : resultList) {
          if ((tabList != null) && (!tabList.isEmpty())) {
            foreignTableMap.put(tabList.get(0), Long.valueOf(-1L));
          }
        }
        return foreignTableMap;
      }
    }
    return null;
  }

  /**
   * Resolves device IDs against each meta table in turn. A name found in more than one meta table
   * keeps the ID from the later table.
   */
  private HashMap<String, Long> fillRawTableRouterType(HashMap<String, Long> foreignTableMap) {
    if ((foreignTableMap == null) || (foreignTableMap.isEmpty())) {
      return null;
    }
    for (String metaTableName : this.rawMetaTableList) {
      fillRawTableRouterType(foreignTableMap, metaTableName);
    }
    return foreignTableMap;
  }

  private void fillRawTableRouterType(HashMap<String, Long> foreignTableMap, String metaTableName) {
    if ((foreignTableMap == null) || (foreignTableMap.isEmpty())) {
      return;
    }
    // Lookup names are matched case-insensitively through ilike any over an array literal built
    // from the map keys. For keys a and b the text becomes array [  'a', 'b' ].
    StringBuilder qryBuilder = new StringBuilder(" select lower(LOOKUP_TABLENAME) , DEVICE_ID from ");
    qryBuilder.append(metaTableName).append(" where LOOKUP_TABLENAME ilike any ( array [ ");
    for (String lookupTableName : foreignTableMap.keySet()) {
      qryBuilder.append(" '").append(lookupTableName).append("',");
    }
    // The callers only reach here with a non-empty map, so there is always a trailing comma to
    // remove.
    qryBuilder.deleteCharAt(qryBuilder.lastIndexOf(","));
    qryBuilder.append(" ] )");

    List<List<String>> resultList = ProbeDataMigrationUtil.getResultList(qryBuilder.toString(), null);
    if ((resultList != null) && (!resultList.isEmpty())) {
      for (List tabList : resultList) {
        if ((tabList != null) && (!tabList.isEmpty())) {
          // The query lowercases the name, so the key matches the entry from
          // getCStoreForeignTableMap and replaces its -1.
          foreignTableMap.put((String) tabList.get(0), Long.valueOf((String) tabList.get(1)));
        }
      }
    }
  }

  private Map<Long, Long> getRouterFlowType(boolean isOPMEEProbe, boolean isMSSQL) {
    if (isOPMEEProbe && !isMSSQL) {
      String qry = "select ROUTER_ID, FLOW_TYPE from NetFlow_Router";
      List<List<String>> resultList = ProbeDataMigrationUtil.getResultList(qry, null);
      if ((resultList != null) && (!resultList.isEmpty())) {
        Map<Long, Long> routerIDvsFlowTypeMap = new HashMap();
        for (List tabList : resultList) {
          if ((tabList != null) && (!tabList.isEmpty())) {
            routerIDvsFlowTypeMap.put(Long.valueOf((String) tabList.get(0)), Long.valueOf((String) tabList.get(1)));
          }
        }
        return routerIDvsFlowTypeMap;
      }
    }
    return null;
  }

  /**
   * Reads how many tables are in each status. It sends nothing while any table is still
   * YETTOSTART. Otherwise any ERROROCCURRED count above zero sends the with-error status, else the
   * without-error one. A status missing from the map is treated as zero.
   */
  public void checkAndUpdateFinalStatusToCentral() {
    try {
      Map<Integer, Integer> currentStatusMap = ProbeDataMigrationUtil.getCurrentStatus();
      OPMEENFALOGGER.log(Level.INFO, "ProbeDeviceMigrationHandler - currentStatusMap {0}", currentStatusMap);

      if ((currentStatusMap.containsKey(ProbeDataMigrationUtil.YETTOSTART))
          && (currentStatusMap.get(ProbeDataMigrationUtil.YETTOSTART) > 0)) {
        return;
      }

      if ((currentStatusMap.containsKey(ProbeDataMigrationUtil.ERROROCCURRED))
          && (currentStatusMap.get(ProbeDataMigrationUtil.ERROROCCURRED) > 0)) {
        sendCurrentStatusToCentral(OPMEENFAConstants.MIGRATION_126275_COMPLETED_WITHERROR);
      } else {
        sendCurrentStatusToCentral(OPMEENFAConstants.MIGRATION_126275_COMPLETED_WITHOUTERROR);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Wraps the status in a map under OperationType and ResourceObject, converts it to a DataObject
   * tagged with this region's ID and sends it. Failures propagate to the caller.
   */
  public void sendCurrentStatusToCentral(Integer status) throws Exception {
    OPMEENFALOGGER.log(Level.INFO, "ProbeDeviceMigrationHandler - going to update {0} migration status {1} to Central",
        new Object[] { NOCServerCommAPI.getInstance().getRegionID(), status });
    Map<String, Object> sendToCentralMap = new HashMap();
    sendToCentralMap.put("OperationType", 51);
    sendToCentralMap.put("ResourceObject", status.intValue());
    DataObject dataObject = DataObjectUtil.getDataObject(sendToCentralMap);
    dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
    NOCServerCommAPI.getInstance().sendData(dataObject, 3101, 1);
  }
}
