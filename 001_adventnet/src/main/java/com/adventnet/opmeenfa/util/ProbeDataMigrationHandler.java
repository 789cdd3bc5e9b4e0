/*
 * Runs a batched, time-sliced migration of the tables listed in NFAProbeIDMigrationTableList, but
 * only on a server whose role is 2 and only while tables are still pending. initMigrationSchedule
 * reads timing overrides from system properties and schedules run once on a single-thread
 * scheduler. run builds two PostgreSQL lookup maps: foreign table name to device ID, and router to
 * flow type. It then asks ProbeDataMigrationUtil for batches of alter-query maps and executes them
 * one table at a time, resuming each batch after lastExecutedTableID. Each table's queries and its
 * success status share one transaction, while a failure status is written on a separate connection
 * after rollback; setShutdownFlag stops the work between tables.
 */
package com.adventnet.opmeenfa.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * This class handles the DataMigration for OPMEE Probe
 */
public class ProbeDataMigrationHandler implements Runnable {
    private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
    /**
     * Lazily created by getInstance; the constructor is private, so that is the only way to obtain
     * the handler.
     */
    private static ProbeDataMigrationHandler instance = null;
    /**
     * Defaults in milliseconds; initMigrationSchedule replaces each with a system property when
     * that property holds only digits.
     */
    private long initialDelay = 5*60*1000L; //5 minutes
    private long executionTime = 1*60*1000L; //60 sec
    /**
     * Used both for the pause inside a batch once executionTime is exceeded and for the pause
     * between batches.
     */
    private long waitTime = 1*60*1000L; //1 minutes
    /**
     * Number of tables requested from prepareAlterTableQryMapList per batch.
     */
    private int tableBatchSize = 500;
    private ScheduledExecutorService scheduler = null;
    /**
     * Read before each table and at both batch boundaries, so a shutdown takes effect only after
     * the current table finishes.
     */
    private boolean isShutdownInitiated = false;
    /**
     * Both counters feed only the progress log; completedAlterTableCount counts failed tables too.
     */
    private long totalAlterTableCount = 0;
    private long completedAlterTableCount = 0; // both success and failure tables
    /**
     * Set from the tableID of the last map polled and passed as the resume point for the next
     * batch; -1 requests the first batch.
     */
    private long lastExecutedTableID = -1;
    /**
     * Keys are lowercase foreign table names; values start at -1 and become the DEVICE_ID found in
     * a meta table.
     */
    private Map<String,Long> cstoreForeignTableMap = null;
    private Map<Long,Long> routerIDvsFlowTypeMap = null;
    /**
     * Order matters in fillRawTableRouterType: when a name appears in several meta tables, the
     * later table's DEVICE_ID overwrites the earlier one.
     */
    private List<String> rawMetaTableList = Arrays.asList(new String[]{"RawMetaTable", "QoSFlow_MetaTable", "WLCFlow_MetaTable"});

    private ProbeDataMigrationHandler() {
    }

    public static ProbeDataMigrationHandler getInstance() {
        if( instance != null ) {
            return instance;
        }

        // Double-checked lock: the unsynchronized check above avoids locking once the instance
        // exists, and the check here stops two racing threads from each creating one.
        synchronized (ProbeDataMigrationHandler.class) {
            if( instance == null ) {
                instance = new ProbeDataMigrationHandler();
            }
        }

        return instance;
    }

    public void initMigrationSchedule() {
        boolean isOPMEEProbe = NmsUtil.getServerRole() == 2;
        if (!isOPMEEProbe) {
            OPMEENFALOGGER.log(Level.INFO, "This is not OPMEE Probe installation, hence skipping the ProbeDataMigration");
            return;
        }
        // Captured once here and reported as the Total in later progress logs; with 0 pending
        // tables no scheduler is created.
        totalAlterTableCount = ProbeDataMigrationUtil.getPendingAlterTableCount(ProbeDataMigrationUtil.EXECUTEAFTERPRODUCTSTART);
        if (totalAlterTableCount < 1) {
            OPMEENFALOGGER.log(Level.INFO, "ProbeDataMigration was completed for all tables, hence skipping the ProbeDataMigration. totalAlterTableCount : {0}",totalAlterTableCount);
            return;
        }

        initialDelay = getInterval("ProbeNFADataMigrationInitialDelay", initialDelay);
        executionTime = getInterval("ProbeNFADataMigrationExecutionTime", executionTime);
        waitTime = getInterval("ProbeNFADataMigrationWaitTime", waitTime);
        OPMEENFALOGGER.log(Level.INFO, "This is OPMEE Probe installation, scheduling ProbeDataMigration with initialDelay:{0}ms, executionTime:{1}ms, waitTime:{2}ms. ProbeDataMigration is pending for {3} tables.", new Object[]{initialDelay, executionTime, waitTime, totalAlterTableCount});
        // schedule runs the task a single time after initialDelay; the repetition comes from the
        // loop inside run, not from the scheduler.
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(this, initialDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the property parsed as a long, e.g. "120000" gives 120000. isNumeric rejects "-5"
     * and "1.5", which fall back to the default; a digit string too long for a long makes
     * parseLong throw, and the catch also returns the default.
     */
    public long getInterval(String propName, long defaultValue) {
        try {
            String temp = System.getProperty(propName);
            if (StringUtils.isEmpty(temp) || !StringUtils.isNumeric(temp)) {
                return defaultValue;
            }
            return Long.parseLong(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Sets the flag that stops the migration at the next check.
     * @param isShotdown true when shutdown is initiated
     */
    public void setShutdownFlag(boolean isShotdown) {
        isShutdownInitiated = isShotdown;
    }

    @Override
    public void run() {
        try  {
            // dbType 1 is treated as MSSQL, which disables both lookup maps.
            boolean isMSSQL = NetFlowUtil.dbType == 1;
            // migration is only scheduled on probe installations
            boolean isOPMEEProbe = true;
            OPMEENFALOGGER.log(Level.INFO, "This is OPMEE Probe installation, starting the ProbeDataMigration with isMSSQL {0}", isMSSQL);
            // getCStoreForeignTableMap returns null on MSSQL or when nothing matches, and
            // fillRawTableRouterType passes that null through.
            cstoreForeignTableMap = fillRawTableRouterType(getCStoreForeignTableMap(isOPMEEProbe, isMSSQL));
            OPMEENFALOGGER.log(Level.INFO, "cstoreForeignTableMap {0}", cstoreForeignTableMap);
            // cstoreForeignTableMap is only filled for OPMEEProbe with Pgsql
            if (cstoreForeignTableMap != null && !cstoreForeignTableMap.isEmpty()) {
                // Loaded only when foreign tables exist; otherwise the field stays null and is
                // handed to the util as null.
                routerIDvsFlowTypeMap = getRouterFlowType(isOPMEEProbe, isMSSQL);
                OPMEENFALOGGER.log(Level.INFO, "routerIDvsFlowTypeMap {0}", routerIDvsFlowTypeMap);
            }
            HashMap<Long, Long> calcValueMap = NetFlowExtendedUtil.getInstance().getOPMEEProbeIDRange();
            ProbeDataMigrationUtil probeMigUtilIns = new ProbeDataMigrationUtil(calcValueMap);
            probeMigUtilIns.initProbeDataMigrationUtil(cstoreForeignTableMap,routerIDvsFlowTypeMap);
            OPMEENFALOGGER.log(Level.INFO, "initialized ProbeDataMigrationUtil with calcValueMap {0}", calcValueMap);
            // The first batch passes -1 as the resume ID, since no table has been executed yet.
            ConcurrentLinkedQueue<HashMap> alterQueryMapList = probeMigUtilIns.prepareAlterTableQryMapList(ProbeDataMigrationUtil.EXECUTEAFTERPRODUCTSTART, isOPMEEProbe, tableBatchSize, -1L, isMSSQL);

            // Each pass drains a batch, then fetches the next one after lastExecutedTableID. The
            // loop ends on an empty batch or a shutdown; otherwise it sleeps waitTime before the
            // next pass.
            while (true) {
                executeQueriesWithWaitTime(alterQueryMapList);
                if (isShutdownInitiated) {
                    OPMEENFALOGGER.log(Level.INFO, "shutdown initiated, stopping ProbeDataMigration");
                    break;
                }
                alterQueryMapList = probeMigUtilIns.prepareAlterTableQryMapList(ProbeDataMigrationUtil.EXECUTEAFTERPRODUCTSTART, isOPMEEProbe, tableBatchSize, lastExecutedTableID, isMSSQL);
                if (alterQueryMapList.isEmpty()) {
                    OPMEENFALOGGER.log(Level.INFO, "***ProbeDataMigration is completed for all tables");
                    break;
                }
                if (isShutdownInitiated) {
                    OPMEENFALOGGER.log(Level.INFO, "shutdown initiated, stopping ProbeDataMigration");
                    break;
                }
                try {
                    OPMEENFALOGGER.log(Level.INFO, "***ProbeDataMigration will start the next bacth after sleeping for {0} ms", waitTime);
                    // An interrupt is only printed, and the loop carries on with the next batch.
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch(Exception ex1) {
            ex1.printStackTrace();
        }
    }

    /**
     * Drains the queue one table at a time and checks elapsed time only between tables. For
     * example, with executionTime 60000, a table that finishes at 61 s is not cut short; the next
     * iteration sleeps waitTime and then restarts the clock.
     */
    private void executeQueriesWithWaitTime(ConcurrentLinkedQueue<HashMap> alterQueryMapList) {
        OPMEENFALOGGER.log(Level.INFO, "***Executing ProbeDataMigration for {0} tables", alterQueryMapList.size());
        long stTime = System.currentTimeMillis();
        HashMap alterQueryMap = null;
        while (!alterQueryMapList.isEmpty() && !isShutdownInitiated) {
            try {
                if((System.currentTimeMillis() - stTime) > executionTime) {
                    OPMEENFALOGGER.log(Level.INFO, "***Executed ProbeDataMigration for {0} ms, going to sleep for {1} ms. Migration Table Count details : Total {2} , Completed {3} & Pending {4}", new Object[]{(System.currentTimeMillis() - stTime), waitTime, totalAlterTableCount, completedAlterTableCount,(totalAlterTableCount - completedAlterTableCount)});
                    Thread.sleep(waitTime);
                    stTime = System.currentTimeMillis();
                }
                // The loop condition already saw a non-empty queue; only this thread polls it.
                alterQueryMap = alterQueryMapList.poll();
                //execute query
                executeUpdateQuery(alterQueryMap);
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether or not the table's queries succeeded, because executeUpdateQuery
                // records failures itself, so every polled table advances both the count and the
                // resume ID.
                completedAlterTableCount++;
                if (alterQueryMap != null) {
                    lastExecutedTableID = (Long)alterQueryMap.get("tableID");
                }
            }
        }
    }


    /**
     * Opens a connection with auto-commit off and passes the map and connection to
     * addIndexAndConstraintQry. It then runs each query in qryList in order and marks the table
     * successful in the same transaction before committing. Any exception rolls back the whole
     * table and records the failure separately.
     */
    private void executeUpdateQuery(HashMap alterQueryMap) {
        List<String> alterQryList = (List<String>) alterQueryMap.get("qryList");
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
                qry = alterQryList.get(i);
                OPMEENFALOGGER.log(Level.INFO, "Executing: {0}", qry);
                long stTime = System.currentTimeMillis();
                pstmt = conn.prepareStatement(qry);

                //execute query
                pstmt.executeUpdate();
                // pstmt is reused for every query and for the status update, so each statement is
                // closed before the variable is reassigned.
                pstmt.close();
                OPMEENFALOGGER.log(Level.INFO, "Executed in {0} ms", (System.currentTimeMillis() - stTime));
            }

            ArrayList pstmtSetValuesList = new ArrayList();
            // update success status in NFAProbeIDMigrationTableList
            String successUpdateQry = getUpdateStatusQry((Long) alterQueryMap.get("tableID"), true, null, null, pstmtSetValuesList);
            OPMEENFALOGGER.log(Level.INFO, "Executing: {0} with pvalues {1}", new Object[]{successUpdateQry, pstmtSetValuesList});
            pstmt = conn.prepareStatement(successUpdateQry);
            // The values list is in placeholder order; the success shape holds just STATUS then
            // ID.
            pstmt.setInt(1, (int) pstmtSetValuesList.get(0));
            pstmt.setLong(2, (long) pstmtSetValuesList.get(1));
            pstmt.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // partial executed alter queries are rollbacked.
                if (conn != null) {
                    conn.rollback();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            //update error message and status in NFAProbeIDMigrationTableList
            errorMessage = e.getMessage();
            OPMEENFALOGGER.log(Level.INFO, "Exception {0}, alterQryList {1}", new Object[]{errorMessage, ProbeDataMigrationUtil.getAlterQueryStringForErrorTracking(alterQryList,false)});
            // Written after the rollback through its own connection, so the error status persists
            // even though the table's changes were undone.
            executeFailureUdpateQry((Long) alterQueryMap.get("tableID"), false, errorMessage, alterQryList);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    // Auto-commit is restored before close so the connection is not handed back
                    // with an open transaction mode.
                    conn.setAutoCommit(true);
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds four values (STATUS, ERROR_TRACE, ERROR_QUERY, ID), which matches only the shape
     * getUpdateStatusQry builds when isSuccess is false. Errors are printed and not rethrown, so a
     * failed status write leaves the row unchanged.
     */
    public void executeFailureUdpateQry(Long tableID, boolean isSuccess, String errorMessage, List<String> queryList) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ArrayList pstmtSetValuesList = new ArrayList();
            String qry = getUpdateStatusQry(tableID, isSuccess, errorMessage, queryList, pstmtSetValuesList);
            OPMEENFALOGGER.log(Level.INFO, "Executing: {0} with pvalues {1}", new Object[]{qry, pstmtSetValuesList});
            pstmt = conn.prepareStatement(qry);
            pstmt.setInt(1, (int) pstmtSetValuesList.get(0));
            pstmt.setString(2, (String) pstmtSetValuesList.get(1));
            pstmt.setString(3, (String) pstmtSetValuesList.get(2));
            pstmt.setLong(4, (long) pstmtSetValuesList.get(3));
            pstmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Builds the UPDATE text and appends bind values to pstmtSetValuesList in placeholder order:
     * two values on success, four on failure. For example, a 1000-character error message is
     * stored as its first 597 characters, and a null message stays null.
     */
    private String getUpdateStatusQry(Long tableID, boolean isSuccess, String errorMessage, List<String> queryList, ArrayList pstmtSetValuesList) {
        StringBuilder builder = new StringBuilder("update ");
        builder.append("NFAProbeIDMigrationTableList").append(" set ");
        if (isSuccess) {
            builder.append(" STATUS = ? ");
            pstmtSetValuesList.add(ProbeDataMigrationUtil.COMPLETEDSUCCESSFULLY);
        } else {
            builder.append(" STATUS = ? ");
            pstmtSetValuesList.add(ProbeDataMigrationUtil.ERROROCCURRED);

            builder.append(", ERROR_TRACE = ? ");
            pstmtSetValuesList.add(errorMessage == null ? null : errorMessage.substring(0, Math.min(errorMessage.length(), 597)));

            builder.append(", ERROR_QUERY = ? ");
            pstmtSetValuesList.add(ProbeDataMigrationUtil.getAlterQueryStringForErrorTracking(queryList, true));
        }
        builder.append(" where ID = ? ");
        pstmtSetValuesList.add(tableID);
        return builder.toString();
    }

    /**
     * Lists the PostgreSQL foreign tables whose lowercase names match lookup tables that are still
     * YETTOSTART in NFAProbeIDMigrationTableList and belong to one of the raw meta tables. Each is
     * mapped to -1 until a device ID is found.
     */
    private HashMap<String,Long> getCStoreForeignTableMap(boolean isOPMEEProbe, boolean isMSSQL) {
        if( isOPMEEProbe == false || isMSSQL == true ) {
            return null;
        }
        OPMEENFALOGGER.log(Level.INFO, "Going to find cstore table list in OPMEEProbe with Pgsql database");
        StringBuilder builder = new StringBuilder("SELECT lower(foreign_table_name) FROM information_schema.foreign_tables WHERE lower(foreign_table_name) in ( ");
        builder.append(" select lower(LOOKUP_TABLENAME) from ").append("NFAProbeIDMigrationTableList");
        builder.append(" where STATUS = ").append(ProbeDataMigrationUtil.YETTOSTART);
        // The first meta table name opens the IN list without a comma, and the loop below prefixes
        // each further name with ", ".
        builder.append(" and METATABLE_NAME in ( '").append(rawMetaTableList.get(0)).append("' ");
        for (int i=1; i<rawMetaTableList.size(); i++) {
            builder.append(", '").append(rawMetaTableList.get(i)).append("' ");
        }
        builder.append(") )");

        List<List<String>> resultList = ProbeDataMigrationUtil.getResultList(builder.toString(), null);
        if (resultList == null || resultList.isEmpty()) {
            return null;
        }

        HashMap<String,Long> foreignTableMap = new HashMap<>();
        for (List<String> tabList: resultList) {
            if (tabList == null || tabList.isEmpty()) {
                continue;
            }
            foreignTableMap.put(tabList.get(0), -1L);
        }
        return foreignTableMap;
    }

    /**
     * Fills device IDs from every meta table in rawMetaTableList order and returns the same map;
     * an empty or null input yields null.
     */
    private HashMap<String, Long> fillRawTableRouterType(HashMap<String,Long> foreignTableMap) {
        if (foreignTableMap == null || foreignTableMap.isEmpty()) {
            return null;
        }
        for (String metaTableName : rawMetaTableList) {
            fillRawTableRouterType(foreignTableMap, metaTableName);
        }
        return foreignTableMap;
    }

    /**
     * Matches the map's names case-insensitively with ilike any over an array literal. The map is
     * non-empty here, so a trailing comma always exists for deleteCharAt to remove.
     */
    private void fillRawTableRouterType(HashMap<String,Long> foreignTableMap, String metaTableName) {
        if (foreignTableMap == null || foreignTableMap.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder(" select lower(LOOKUP_TABLENAME) , DEVICE_ID from ");
        builder.append(metaTableName).append(" where LOOKUP_TABLENAME ilike any ( array [ ");

        for (String lookupTableName : foreignTableMap.keySet()) {
            builder.append(" '").append(lookupTableName).append("',");
        }
        builder.deleteCharAt(builder.lastIndexOf(","));
        builder.append(" ] )");

        List<List<String>> resultList = ProbeDataMigrationUtil.getResultList(builder.toString(), null);
        if (resultList == null || resultList.isEmpty()) {
            return;
        }

        for (List<String> tabList : resultList) {
            if (tabList == null || tabList.isEmpty()) {
                continue;
            }
            // Overwrites the -1 placeholder. A null or non-numeric DEVICE_ID makes Long.valueOf
            // throw, and the exception propagates up to run, which stops.
            foreignTableMap.put(tabList.get(0), Long.valueOf(tabList.get(1)));
        }
    }

    /**
     * Reads every router's FLOW_TYPE keyed by ROUTER_ID. It returns null on MSSQL or when the
     * table is empty, and a non-numeric value throws up to run.
     */
    private Map<Long,Long> getRouterFlowType(boolean isOPMEEProbe, boolean isMSSQL) {
        if( isOPMEEProbe == false || isMSSQL == true ) {
            return null;
        }
        String query = "select ROUTER_ID, FLOW_TYPE from NetFlow_Router";

        List<List<String>> resultList = ProbeDataMigrationUtil.getResultList(query, null);
        if (resultList == null || resultList.isEmpty()) {
            return null;
        }

        Map<Long,Long> routerIDvsFlowTypeMap = new HashMap<>();
        for (List<String> tabList: resultList) {
            if (tabList == null || tabList.isEmpty()) {
                continue;
            }
            routerIDvsFlowTypeMap.put(Long.valueOf(tabList.get(0)), Long.valueOf(tabList.get(1)));
        }
        return routerIDvsFlowTypeMap;
    }

}
