/*
 * Builds the SQL that widens the ID columns of lookup tables to bigint and, when the caller is an
 * OPMEE probe, shifts their values by offsets from calcValueMap. prepareAlterTableQryMapList reads
 * the pending rows of the tracking table and makes one map per row with initAlterQryMap.
 * getAlterTableQryList then picks columns and offsets from the row's metaTableName and fills the
 * map's qryList through getAlterTableQry, which uses the MSSQL, PGSQL or CStore builder. For MSSQL
 * maps, addIndexAndConstraintQry must then run on a live connection to wrap the alters with drop
 * and re-create statements for indexes and constraints. The CStore path reads state set by
 * initProbeDataMigrationUtil, and the static helpers run raw SQL and report migration progress
 * from the tracking table.
 */
package com.adventnet.opmeenfa.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.meta.NFColumnDef;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instance methods read calcValueMap from the public constructor. The CStore builders also read
 * the maps set by initProbeDataMigrationUtil. That path is chosen only when cstoreForeignTableMap
 * was non-empty at init, which is also the only case where nfaRawSubTablesMap gets built.
 */
public class ProbeDataMigrationUtil {

    /**
     * These are keys into calcValueMap: ROUTER selects the offset added to router ID columns
     * (ROUTER_ID, RID), and INTERFACE_ACCESSPOINT the offset for interface, access-point and SSID
     * columns.
     */
    public static final long ROUTER = 1L;
    public static final long INTERFACE_ACCESSPOINT = 2L;
    public static final long CLOUD_INTERFACE = 3L;

    /**
     * Offset per key above. A key that is missing when an increment is needed unboxes null into a
     * long array and throws NullPointerException in getAlterTableQryList.
     */
    private HashMap<Long, Long> calcValueMap = null;
    /**
     * Keyed by lower-case lookup table name, with the router ID as value. A table present here is
     * built with the CStore create/copy/drop/rename sequence instead of ALTER COLUMN.
     */
    private Map<String, Long> cstoreForeignTableMap = null;
    /**
     * Router ID to flow type. The flow type is passed to NFTableQueryInfo.getRouterNFTable to find
     * the table definition for a CStore table, with -1 when the router is unknown.
     */
    private Map<Long, Long> routerIDvsFlowTypeMap = null;
    /**
     * Maps the lower-case prefix before the first underscore of a CStore lookup table name to a
     * sub-table definition name. That definition then replaces the router's flow table definition.
     */
    private HashMap<String, String> nfaRawSubTablesMap = null;

    /**
     * Tracking table read here through its ID, EXECUTION_TYPE, STATUS, LOOKUP_TABLENAME,
     * METATABLE_NAME and TABLE_NAME columns.
     */
    public static final String MIGRATIONTRACKINGTABLE = "NFAProbeIDMigrationTableList";

    /**
     * Values of the EXECUTION_TYPE column. Each fetch and count in this class filters on one of
     * them.
     */
    public static final Integer EXECUTEDURINGPPM = 1;
    public static final Integer EXECUTEAFTERPRODUCTSTART = 2;

    /**
     * Values of the STATUS column. Only YETTOSTART rows are fetched or counted as pending, and
     * getCurrentStatus groups by all of them.
     */
    public static final Integer YETTOSTART = 1;
    public static final Integer COMPLETEDSUCCESSFULLY = 2;
    public static final Integer ERROROCCURRED = 3;

    private ProbeDataMigrationUtil() {
    }
    
    /**
     * The map is kept as given, and its values are read each time a query list is built.
     */
    public ProbeDataMigrationUtil(HashMap<Long, Long> calcValueMap) {
        this.calcValueMap = calcValueMap;
    }

    /**
     * Must run before any CStore query is built. With a null or empty foreign-table map nothing
     * else is set, so isCStoreServerTable stays false and only ALTER-based queries are produced.
     */
    public void initProbeDataMigrationUtil(final Map<String, Long> cstoreForeignTableMap1, Map<Long, Long> routerIDvsFlowTypeMap1) {
        cstoreForeignTableMap = cstoreForeignTableMap1;
        routerIDvsFlowTypeMap = routerIDvsFlowTypeMap1;
        if (cstoreForeignTableMap != null && !cstoreForeignTableMap.isEmpty()) {
            OPMEENFALOGGER.log(Level.INFO, "ProbeDataMigrationUtil - initializing NFTableQueryInfo");
            // Example: a lookup table named "AppFlow_12" has prefix "appflow", so its copy query
            // uses the App_Flow definition rather than the router's flow table.
            nfaRawSubTablesMap = new HashMap<>();
            nfaRawSubTablesMap.put("urlflow", "HTTP_URL_Flow");
            nfaRawSubTablesMap.put("medianet", "MediaNet_Flow");
            nfaRawSubTablesMap.put("qosstats", "QOS_Flow");
            nfaRawSubTablesMap.put("artflow", "ART_Flow");
            nfaRawSubTablesMap.put("qosdrop", "QOS_DROPS_Flow");
            nfaRawSubTablesMap.put("appflow", "App_Flow");
            nfaRawSubTablesMap.put("wlcflow", "WLC_Flow");
            // fillCStoreAlterQueries reads table definitions from this singleton, so it is loaded
            // here once, only if it isn't already initialised.
            if (!NFTableQueryInfo.getInstance().isInit()) {
                NFTableQueryInfo.getInstance().reinitAll();
            }
        }
    }

    /**
     * Returns one map per pending tracking row, in the query's ID order, in a queue that several
     * threads can poll. On DataAccessException the stack trace is printed and the maps built so
     * far (possibly none) are returned.
     */
    public ConcurrentLinkedQueue<HashMap> prepareAlterTableQryMapList(final int executionType,
            final boolean isOPMEEProbe, final int numberOfRowsToBeFetched, final long lastExecutedTableID, final boolean isMSSQL) {
        ConcurrentLinkedQueue<HashMap> alterQueryMapList = new ConcurrentLinkedQueue<>();
        try {
            DataObject dObj = getAlterTableLookupTableListDO(executionType, isOPMEEProbe, numberOfRowsToBeFetched, lastExecutedTableID);
            OPMEENFALOGGER.log(Level.FINER, "Alter Table LookupTable DO:{0}", dObj);
            Iterator rows = dObj.getRows(MIGRATIONTRACKINGTABLE);
            Row row = null;
            HashMap alterQryMap = null;
            String lookupTableName = null, metaTableName = null, tableName = null;
            while (rows.hasNext()) {
                row = (Row) rows.next();
        	lookupTableName = (String) row.get("LOOKUP_TABLENAME");
                metaTableName = (String) row.get("METATABLE_NAME");
                tableName = (String) row.get("TABLE_NAME");
                // The map first gets the row's identity fields, then getAlterTableQryList adds
                // qryList, columnNameArr and isCStoreLookupTable to the same map.
                // updateExecutionStatus is always true on this path.
                alterQryMap = initAlterQryMap((Long) row.get("ID"), true, lookupTableName, isMSSQL, metaTableName, tableName);
                getAlterTableQryList(metaTableName, tableName, lookupTableName, isOPMEEProbe, isMSSQL, alterQryMap);
                alterQueryMapList.offer(alterQryMap);
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
        return alterQueryMapList;
    }

    /**
     * Selects rows whose EXECUTION_TYPE matches and whose STATUS is YETTOSTART, sorted on ID.
     * Example: lastExecutedTableID 40 and numberOfRowsToBeFetched 10 give at most 10 pending rows
     * with ID above 40. A value of -1 drops the ID filter, and a row count of 0 or less drops the
     * limit.
     */
    public static DataObject getAlterTableLookupTableListDO(final int executionType, final boolean isOPMEEProbe,
            final int numberOfRowsToBeFetched, final long lastExecutedTableID) throws DataAccessException {
        SelectQueryImpl sq = new SelectQueryImpl(new Table(MIGRATIONTRACKINGTABLE));
        sq.addSelectColumn(new Column(MIGRATIONTRACKINGTABLE, "*"));
        Criteria crit = new Criteria(new Column(MIGRATIONTRACKINGTABLE, "EXECUTION_TYPE"), executionType, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(new Column(MIGRATIONTRACKINGTABLE, "STATUS"), YETTOSTART, QueryConstants.EQUAL));
        if (lastExecutedTableID > -1) {
            crit = crit.and(new Criteria(new Column(MIGRATIONTRACKINGTABLE, "ID"), lastExecutedTableID, QueryConstants.GREATER_THAN));
        }
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn(new Column(MIGRATIONTRACKINGTABLE, "ID"), true));
        if (numberOfRowsToBeFetched > 0) {
            sq.setRange(new Range(0, numberOfRowsToBeFetched));
        }
        return DataAccess.get(sq);
    }

    /**
     * Returns -1 when getResultList yields no row, which includes any SQL failure, because that
     * helper swallows exceptions and returns an empty list.
     */
    public static Long getPendingAlterTableCount(final int executionType) {
        long retValue = -1;
        StringBuilder str = new StringBuilder();
        str.append("select count(ID) as IDCOUNT from ").append(MIGRATIONTRACKINGTABLE).append(" where EXECUTION_TYPE = ").append(executionType).append(" and STATUS = ").append(YETTOSTART);
        List<List<String>> resultList = getResultList(str.toString(), null);
        if (!resultList.isEmpty() && !resultList.get(0).isEmpty()) {
            retValue = Long.parseLong(resultList.get(0).get(0));
        }
        return retValue;
    }

    /**
     * isIncrementID starts as isOPMEEProbe, and branches only ever turn it off, so a non-probe
     * caller just widens columns. Each case picks the columns and a matching offset array. An
     * unmatched metaTableName builds nothing and stores a null qryList and columnNameArr.
     */
    private void getAlterTableQryList(String metaTableName, String tableName, String lookupTableName,
            boolean isOPMEEProbe, boolean isMSSQL, HashMap alterQryMap) {
        boolean isIncrementID = isOPMEEProbe;
        List<String> alterQryList = null;
        long[] incrementValArr = null;
        String[] columnNameArr = null;
        String tableName1 = null;
        boolean[] allowNull = null;
        boolean isCStoreLookupTable = false;
        switch (metaTableName) {
            case "NFA_MetaTable":
                tableName1 = tableName.toUpperCase();
                // Example: table "SrcIf_5" with lookup "t_IPG0" widens SRC_IF without adding an
                // offset, while the same table with lookup "t_NFA0" adds the INTERFACE_ACCESSPOINT
                // offset.
                if (lookupTableName.toUpperCase().endsWith("IPG0") && (tableName1.startsWith("SRCIF") || tableName1.startsWith("DSTIF") || tableName1.startsWith("APPLICATION"))) {
                    isIncrementID = false;
                }
                if (isIncrementID) {
                    incrementValArr = new long[]{calcValueMap.get(INTERFACE_ACCESSPOINT)};
                }
                if (tableName1.startsWith("SRCIF")) {
                    columnNameArr = new String[]{"SRC_IF"};
                } else if (tableName1.startsWith("DSTIF")) {
                    columnNameArr = new String[]{"DST_IF"};
                } else if (tableName1.startsWith("APPLICATION")) {
                    columnNameArr = new String[]{"IF_ID"};
                } else if (tableName1.startsWith("CONVERSATION")) {
                    columnNameArr = new String[]{"SRC_IF", "DST_IF", "IP_GROUP_ID"};
                    // The 0 for IP_GROUP_ID makes every builder except the CStore one skip the
                    // shift, so that column is only widened.
                    if (isIncrementID) {
                        incrementValArr = new long[]{calcValueMap.get(INTERFACE_ACCESSPOINT), calcValueMap.get(INTERFACE_ACCESSPOINT), 0L};
                    }
                    // Only the MSSQL builder reads allowNull. Where it stays null, every column is
                    // declared NOT NULL.
                    allowNull = new boolean[]{false, false, true};
                }
                alterQryList = getAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr, allowNull, isMSSQL, isCStoreLookupTable, metaTableName);
                break;
            case "NBAR_MetaTable":
            case "QOS_MetaTable":
            case "MATCH_QOS_MetaTable":
                if (isIncrementID) {
                    incrementValArr = new long[]{calcValueMap.get(INTERFACE_ACCESSPOINT)};
                }
                columnNameArr = new String[]{"INTERFACE_ID"};
                alterQryList = getAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr, allowNull, isMSSQL, isCStoreLookupTable, metaTableName);
                break;
            case "TopStatsMetaTable":
                // Top-stats tables whose lookup name ends in NFA0 keep their ROUTER_ID values and
                // are only widened.
                if (lookupTableName.toUpperCase().endsWith("NFA0")) {
                    isIncrementID = false;
                }
                if (isIncrementID) {
                    incrementValArr = new long[]{calcValueMap.get(ROUTER)};
                }
                columnNameArr = new String[]{"ROUTER_ID"};
                alterQryList = getAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr, allowNull, isMSSQL, isCStoreLookupTable, metaTableName);
                break;
            case "AvcAppMetaTable":
                if (lookupTableName.toUpperCase().endsWith("IPG0")) {
                    isIncrementID = false;
                }
                if (isIncrementID) {
                    incrementValArr = new long[]{calcValueMap.get(INTERFACE_ACCESSPOINT)};
                }
                columnNameArr = new String[]{"IF_ID"};
                alterQryList = getAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr, allowNull, isMSSQL, isCStoreLookupTable, metaTableName);
                break;
            case "WlcMetaTable":
                tableName1 = tableName.toUpperCase();
                if (lookupTableName.toUpperCase().endsWith("WSG0")) {
                    isIncrementID = false;
                }
                if (isIncrementID) {
                    incrementValArr = new long[]{calcValueMap.get(INTERFACE_ACCESSPOINT)};
                }
                // Application and conversation WLC tables key on APMAC_ID, interface tables on
                // DST_IF or SRC_IF, and SSID tables on two columns that both take the access-point
                // offset.
                if (tableName1.startsWith("WLCAPPLICATIONIN") || tableName1.startsWith("WLCAPPLICATIONOUT") || tableName1.startsWith("WLCCONVERSATIONIN") || tableName1.startsWith("WLCCONVERSATIONOUT")) {
                    columnNameArr = new String[]{"APMAC_ID"};
                } else if (tableName1.startsWith("WLCDSTIF")) {
                    columnNameArr = new String[]{"DST_IF"};
                } else if (tableName1.startsWith("WLCSRCIF")) {
                    columnNameArr = new String[]{"SRC_IF"};
                } else if (tableName1.startsWith("WLCSSIDIN") || tableName1.startsWith("WLCSSIDOUT")) {
                    columnNameArr = new String[]{"APMAC_ID", "SSID_ID"};
                    if (isIncrementID) {
                        incrementValArr = new long[]{calcValueMap.get(INTERFACE_ACCESSPOINT), calcValueMap.get(INTERFACE_ACCESSPOINT)};
                    }
                }
                alterQryList = getAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr, allowNull, isMSSQL, isCStoreLookupTable, metaTableName);
                break;
            case "WLCTopStatsMetaTable":
                // Lookup names ending in WSG0 or WLC0 are only widened; all others get the ROUTER
                // offset on RID.
                if (lookupTableName.toUpperCase().endsWith("WSG0") || lookupTableName.toUpperCase().endsWith("WLC0")) {
                    isIncrementID = false;
                }
                if (isIncrementID) {
                    incrementValArr = new long[]{calcValueMap.get(ROUTER)};
                }
                columnNameArr = new String[]{"RID"};
                alterQryList = getAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr, allowNull, isMSSQL, isCStoreLookupTable, metaTableName);
                break;
            case "DF_MetaTable":
                if (isIncrementID) {
                    incrementValArr = new long[]{calcValueMap.get(ROUTER)};
                }
                columnNameArr = new String[]{"ROUTER_ID"};
                alterQryList = getAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr, allowNull, isMSSQL, isCStoreLookupTable, metaTableName);
                break;
            case "FileMetaTable":
                // For a probe, file tables are shifted only when the lookup name contains _NFA or
                // _WLC in any case; others are only widened.
                if (isOPMEEProbe && !lookupTableName.toUpperCase().contains("_NFA") && !lookupTableName.toUpperCase().contains("_WLC")) {
                    isIncrementID = false;
                }
                if (isIncrementID) {
                    incrementValArr = new long[]{calcValueMap.get(INTERFACE_ACCESSPOINT)};
                }
                columnNameArr = new String[]{"INTERFACE_ID"};
                alterQryList = getAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr, allowNull, isMSSQL, isCStoreLookupTable, metaTableName);
                break;
            case "RawMetaTable":
            case "QoSFlow_MetaTable":
                if (isIncrementID) {
                    incrementValArr = new long[]{calcValueMap.get(INTERFACE_ACCESSPOINT), calcValueMap.get(INTERFACE_ACCESSPOINT)};
                }
                columnNameArr = new String[]{"SRC_IF", "DST_IF"};
                // Only these flow-table cases and WLCFlow_MetaTable can be sent to the CStore
                // builder.
                isCStoreLookupTable = isCStoreServerTable(lookupTableName);
                alterQryList = getAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr, allowNull, isMSSQL, isCStoreLookupTable, metaTableName);
                break;
            case "WLCFlow_MetaTable":
                if (isIncrementID) {
                    // RID takes the router offset and AP_MACID the access-point offset, in the
                    // same order as the column array.
                    incrementValArr = new long[]{calcValueMap.get(ROUTER), calcValueMap.get(INTERFACE_ACCESSPOINT)};
                }
                columnNameArr = new String[]{"RID", "AP_MACID"};
                isCStoreLookupTable = isCStoreServerTable(lookupTableName);
                alterQryList = getAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr, allowNull, isMSSQL, isCStoreLookupTable, metaTableName);
                break;
        }
        // The column array is stored so that addIndexAndConstraintQry can find dependent indexes
        // and constraints later.
        alterQryMap.put("qryList", alterQryList);
        alterQryMap.put("columnNameArr", columnNameArr);
        alterQryMap.put("isCStoreLookupTable", isCStoreLookupTable);
    }

    /**
     * Looks up the lower-cased name, so it matches the way keys are read in
     * getCStoreAlterTableQry.
     */
    private boolean isCStoreServerTable(String lookupTableName) {
        if (cstoreForeignTableMap != null && !cstoreForeignTableMap.isEmpty()) {
            return cstoreForeignTableMap.containsKey(lookupTableName.toLowerCase());
        }
        return false;
    }

    /**
     * isMSSQL wins over the CStore flag, so an MSSQL caller always gets ALTER COLUMN statements.
     */
    private List<String> getAlterTableQry(String lookupTableName, String[] columnNameArr, boolean isIncrementID, long[] incrementValArr, boolean allowNull[], boolean isMSSQL, boolean isCStoreLookupTable, String metaTableName) {
        if (!isMSSQL) {
            if (isCStoreLookupTable) {
                return getCStoreAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr, metaTableName);
            } else {
                return getPGSQLAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr);
            }
        }
        return getMSSQLAlterTableQry(lookupTableName, columnNameArr, isIncrementID, incrementValArr, allowNull);
    }

    /**
     * Returns one statement with a comma-separated clause per column. Example: SRC_IF and DST_IF
     * with offset 1000 give "alter table t alter column SRC_IF type bigint  using SRC_IF+1000,
     * alter column DST_IF type bigint  using DST_IF+1000". When isIncrementID is false,
     * incrementValArr is never read and may be null.
     */
    private List<String> getPGSQLAlterTableQry(String lookupTableName, String[] columnNameArr, boolean isIncrementID, long[] incrementValArr) {
        StringBuilder str = new StringBuilder("alter table ");
        str.append(lookupTableName).append(" alter column ").append(columnNameArr[0]).append(" type bigint ");
        if (isIncrementID && incrementValArr[0] != 0) {
            str.append(" using ").append(columnNameArr[0]).append("+").append(incrementValArr[0]);
        }
        for (int i = 1; i < columnNameArr.length; i++) {
            str.append(", alter column ").append(columnNameArr[i]).append(" type bigint ");
            if (isIncrementID && incrementValArr[i] != 0) {
                str.append(" using ").append(columnNameArr[i]).append("+").append(incrementValArr[i]);
            }
        }
        List<String> alterQryList = new ArrayList<>();
        alterQryList.add(str.toString());
        return alterQryList;
    }

    /**
     * The first list entry holds one ALTER COLUMN per column, joined with "; ", each with explicit
     * NULL or NOT NULL. A single UPDATE follows only if some offset is non-zero. Example: offsets
     * 1000, 1000, 0 on SRC_IF, DST_IF, IP_GROUP_ID give "update t set  SRC_IF = SRC_IF+1000,
     * DST_IF = DST_IF+1000".
     */
    private List<String> getMSSQLAlterTableQry(String lookupTableName, String[] columnNameArr, boolean isIncrementID, long[] incrementValArr, boolean[] allowNull) {
        List<String> alterQryList = new ArrayList<>();
        StringBuilder str = new StringBuilder();
        for(int i = 0; i < columnNameArr.length; i++) {
            str.append("alter table ").append(lookupTableName).append(" alter column ").append(columnNameArr[i]).append(" bigint ");
            if (allowNull != null && allowNull[i]) {
                str.append(" null ");
            } else {
                str.append(" not null ");
            }
            str.append("; ");
        }
        alterQryList.add(str.toString());
        boolean addUpdateQryToList = false;
        if (isIncrementID) {
            str = new StringBuilder("update ");
            str.append(lookupTableName).append(" set ");
            // Loops over the offset array and indexes the column array by the same position, so
            // both must line up entry for entry.
            for (int i = 0; i < incrementValArr.length; i++) {
                if(incrementValArr[i] != 0) {
                    addUpdateQryToList = true;
                    str.append(" ").append(columnNameArr[i]).append(" = ").append(columnNameArr[i]).append("+").append(incrementValArr[i]).append(",");
                }
            }
        }
        if (addUpdateQryToList) {
            // Cuts at the last comma to remove the separator left by the final column.
            alterQryList.add(str.substring(0, str.lastIndexOf(",")));
        }
        return alterQryList;
    }

    /**
     * disableIndex copies isMSSQL and is the flag that lets addIndexAndConstraintQry act on this
     * map.
     */
    private HashMap initAlterQryMap(Long tableID, boolean updateExecutionStatus, String lookupTableName, boolean isMSSQL, String metaTableName, String tableName) {
        HashMap alterQryMap = new HashMap();
        alterQryMap.put("tableID", tableID);
        alterQryMap.put("updateExecutionStatus", updateExecutionStatus);
        alterQryMap.put("metaTableName", metaTableName);
        alterQryMap.put("tableName", tableName);
        alterQryMap.put("lookupTableName", lookupTableName);
        alterQryMap.put("disableIndex", isMSSQL);
        return alterQryMap;
    }

    /**
     * Edits qryList in place, so it must be a mutable list. Because three entries go to the front
     * one after another, the final order is: drop indexes, drop flow-table constraints, drop
     * IP_GROUP_ID constraints, alters, the optional update, then re-create indexes. Removing
     * dependent objects first keeps ALTER COLUMN from being blocked by them. Returns at once for
     * non-MSSQL maps or maps without columns.
     */
    public static void addIndexAndConstraintQry(HashMap alterQryMap, Connection conn) throws SQLException {
        if (!Boolean.TRUE.equals(alterQryMap.get("disableIndex"))) {
            return;
        }
        String[] columnNameArr = (String[])alterQryMap.get("columnNameArr");
        if (columnNameArr == null || columnNameArr.length < 1) {
            return;
        }
        String lookupTableName = (String) alterQryMap.get("lookupTableName");
        List<String> alterQryList = (List<String>) alterQryMap.get("qryList");
        String dropNullConstraintQry = checkAndGetDropNullConstraint(lookupTableName, conn, columnNameArr, (String) alterQryMap.get("metaTableName"), (String) alterQryMap.get("tableName"));
        if (dropNullConstraintQry != null) {
            alterQryList.add(0, dropNullConstraintQry);
        }
        String dropZeroConstraintQry = checkAndGetDropDefaultZeroConstraint(lookupTableName, conn, columnNameArr, (String) alterQryMap.get("metaTableName"), (String) alterQryMap.get("tableName"));
        if (dropZeroConstraintQry != null) {
            alterQryList.add(0, dropZeroConstraintQry);
        }
        List<String[]> indexNamevsColNameList = getIndexNameListForLookupTable(lookupTableName, conn, columnNameArr);
        String dropIndexQry = getDropIndexQry(indexNamevsColNameList, lookupTableName);
        if (dropIndexQry != null) {
            alterQryList.add(0, dropIndexQry);
        }
        String createIndexQry = getCreateIndexQry(indexNamevsColNameList, lookupTableName);
        if (createIndexQry != null) {
            alterQryList.add(createIndexQry);
        }
    }

    /**
     * Runs sp_helpindex and keeps [index name, key column list] from columns 0 and 2 of each row
     * whose key list includes one of the migrated columns.
     */
    private static List<String[]> getIndexNameListForLookupTable(String lookupTableName, Connection conn, String[] columnNameArr) throws SQLException {
        List<String[]> indexList = new ArrayList<>();
        String qry1 = "exec sp_helpindex " + lookupTableName;
        String tabColName = null;
        ArrayList<ArrayList<String>> resultList = getResultListUsingConn(qry1, conn);
        for (ArrayList<String> resultRow : resultList) {
            tabColName = resultRow.get(2);
            if (isIndexColumnExists(columnNameArr, tabColName)) {
                indexList.add(new String[]{resultRow.get(0), tabColName});
            }
        }
        return indexList;
    }

    /**
     * Spaces are stripped, so "SRC_IF, DST_IF" becomes "src_if,dst_if", which matches DST_IF
     * through ",dst_if" and SRC_IF through "src_if,". A one-column key must equal the name
     * exactly.
     */
    private static boolean isIndexColumnExists(String[] columnNameArr, String tabColName) {
        tabColName = tabColName.toLowerCase().replace(" ", "");
        String cName1 = null;
        for (String cName : columnNameArr) {
            cName1 = cName.toLowerCase();
            if (tabColName.equals(cName1) || tabColName.contains("," + cName1) || tabColName.contains(cName1 + ",")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive substring match of each column name against the constraint description
     * text.
     */
    private static boolean isConstratintExists(String[] columnNameArr, String consTypeWithColName) {
        consTypeWithColName = consTypeWithColName.toLowerCase();
        for (String cName : columnNameArr) {
            cName = cName.toLowerCase();
            if (consTypeWithColName.contains(cName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isColumnExists(String[] columnNameArr, String columnName) {
        for (String cName : columnNameArr) {
            if (cName.equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive position, or -1. The CStore builder uses it to find the offset for a
     * definition column.
     */
    private static int getColumnIndex(String[] columnNameArr, String columnName) {
        for (int i = 0; i < columnNameArr.length; i++) {
            if (columnNameArr[i].equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds one statement for all indexes. Example: indexes a and b on t give "DROP INDEX a ON t,
     * b ON t". It returns null when no index matched.
     */
    private static String getDropIndexQry(List<String[]> indexNamevsColNameList, String lookupTableName) {
        if (indexNamevsColNameList == null || indexNamevsColNameList.isEmpty()) {
            return null;
        }
        StringBuilder str = new StringBuilder("DROP INDEX");
        for (String[] indexNamevsColName : indexNamevsColNameList) {
            str.append(" ").append(indexNamevsColName[0]).append(" ON ").append(lookupTableName).append(",");
        }
        return str.substring(0, str.lastIndexOf(","));
    }

    /**
     * Each index becomes its own ";"-terminated CREATE INDEX on the key list that sp_helpindex
     * reported, and all are joined into one string.
     */
    private static String getCreateIndexQry(List<String[]> indexNamevsColNameList, String lookupTableName) {
        if (indexNamevsColNameList == null || indexNamevsColNameList.isEmpty()) {
            return null;
        }
        StringBuilder str = new StringBuilder();
        for (String[] indexNamevsColName : indexNamevsColNameList) {
            str.append(" CREATE INDEX ").append(indexNamevsColName[0]).append(" ON ").append(lookupTableName).append("(").append(indexNamevsColName[1]).append(");");
        }
        return str.toString();
    }

    /**
     * Only NFA conversation tables, whose IP_GROUP_ID is altered to allow NULL, are checked. It
     * returns the drop statements for constraints naming that column, or null.
     */
    private static String checkAndGetDropNullConstraint(String lookupTableName, Connection conn, String[] columnNameArr, String metaTableName, String tableName) throws SQLException {
        if (!metaTableName.equalsIgnoreCase("NFA_MetaTable") || !tableName.toUpperCase().startsWith("CONVERSATION") || !isColumnExists(columnNameArr, "IP_GROUP_ID")) {
            return null;
        }
        List<String> constraintNameList = getDefaultConstraintDef(lookupTableName, conn, new String[]{"IP_GROUP_ID"});
        if (constraintNameList == null || constraintNameList.isEmpty()) {
            return null;
        }
        return getDropConstraintQuery(lookupTableName, constraintNameList);
    }

    /**
     * Runs sp_helpconstraint and reads column 0 as the description and column 1 as the constraint
     * name. Rows from every result set of the procedure are merged by getResultListUsingConn, so
     * all of them are tested.
     */
    private static List<String> getDefaultConstraintDef(String lookupTableName, Connection conn, String[] columnNameArr) throws SQLException {
        List<String> constraintNameList = new ArrayList<>();
        String qry1 = "exec sp_helpconstraint " + lookupTableName;
        String tabConsTypeWithColName = null;
        ArrayList<ArrayList<String>> resultList = getResultListUsingConn(qry1, conn);
        for (ArrayList<String> resultRow : resultList) {
            tabConsTypeWithColName = resultRow.get(0);
            if (isConstratintExists(columnNameArr, tabConsTypeWithColName)) {
                constraintNameList.add(resultRow.get(1));
            }
        }
        return constraintNameList;
    }

    /**
     * One "alter table t drop constraint c; " per name, joined into a single string.
     */
    private static String getDropConstraintQuery(String lookupTableName, List<String> constraintNameList) {
        StringBuilder str = new StringBuilder();
        for (String consName : constraintNameList) {
            str.append("alter table ").append(lookupTableName).append(" drop constraint ").append(consName).append("; ");
        }
        return str.toString();
    }

    /**
     * Only raw, QoS and WLC flow tables are checked. It returns drop statements for every
     * constraint whose description mentions any migrated column, or null.
     */
    private static String checkAndGetDropDefaultZeroConstraint(String lookupTableName, Connection conn, String[] columnNameArr, String metaTableName, String tableName) throws SQLException {
        if (!metaTableName.equalsIgnoreCase("RawMetaTable") && !metaTableName.equalsIgnoreCase("QoSFlow_MetaTable") && !metaTableName.equalsIgnoreCase("WLCFlow_MetaTable")) {
            return null;
        }
        List<String> constraintNameList = getDefaultConstraintDef(lookupTableName, conn, columnNameArr);
        if (constraintNameList == null || constraintNameList.isEmpty()) {
            return null;
        }
        return getDropConstraintQuery(lookupTableName, constraintNameList);
    }

    /**
     * Wraps each query in brackets. Example: ["a", "b"] gives "[a] [b] ". With isTrim, the text is
     * cut to at most 3999 characters.
     */
    public static String getAlterQueryStringForErrorTracking(List<String> queryList, boolean isTrim) {
        StringBuilder str = new StringBuilder();
        for (String query : queryList) {
            str.append("[").append(query).append("] ");
        }
        if (isTrim) {
            return str.substring(0, Math.min(str.length(), 3999));
        }
        return str.toString();
    }

    /**
     * rType stays -1 when the table has no router entry; it also becomes -1 when the router has no
     * flow type.
     */
    private List<String> getCStoreAlterTableQry(String lookupTableName, String[] columnNameArr, boolean isIncrementID, long[] incrementValArr, String metaTableName) {
        Long rType = -1L;
        Long routerID = cstoreForeignTableMap.get(lookupTableName.toLowerCase());
        if (routerID != null) {
            rType = routerIDvsFlowTypeMap.getOrDefault(routerID,-1L);
        }
        return fillCStoreAlterQueries(lookupTableName, columnNameArr, isIncrementID, incrementValArr, metaTableName, rType);
    }

    /**
     * Returns four statements whose order matters: create the temp table, copy rows with offsets,
     * drop the foreign table, then rename the temp table to the old name. Dropping before copying
     * would lose data, and renaming before dropping would clash with the old name. lookupTableName
     * must contain an underscore, or substring(0, -1) throws.
     */
    private List<String> fillCStoreAlterQueries(String lookupTableName, String[] columnNameArr, boolean isIncrementID, long[] incrementValArr, String metaTableName, Long rType) {
        String tempTableName = lookupTableName + "_temp";
        NFTableDef tbl = NFTableQueryInfo.getInstance().getRouterNFTable(rType);
        if (nfaRawSubTablesMap.containsKey(lookupTableName.substring(0, lookupTableName.indexOf("_")).toLowerCase())) {
            String subTableName = nfaRawSubTablesMap.get(lookupTableName.substring(0, lookupTableName.indexOf("_")).toLowerCase());
            tbl = NFTableQueryInfo.getInstance().getTableDef(subTableName);
        }
        List<String> qryList = new ArrayList<>();
        qryList.add(getCStoreCreateTable(tempTableName, tbl));
        NFColumnDef cols[] = tbl.getTableColumns();
        qryList.add(getCStoreInsertQuery(lookupTableName, tempTableName, metaTableName, cols, columnNameArr, isIncrementID, incrementValArr));
        qryList.add(getDropCstoreQry(lookupTableName));
        qryList.add(getRenameCStoreQuery(lookupTableName, tempTableName));
        return qryList;
    }

    /**
     * Takes the definition's PSQL create statement and replaces the definition's table name with
     * the temp table name.
     */
    private String getCStoreCreateTable(String tempTableName, NFTableDef tbl) {
        String createQuery = tbl.getCreateTableQuery("PSQL");
        String tabName = tbl.getTableName();
        createQuery = NbaUtil.findAndReplace(createQuery, tabName, tempTableName);
        return createQuery;
    }

    /**
     * Example: definition columns A and SRC_IF with offset 1000 give " insert into t_temp ( A,
     * SRC_IF )  select A, SRC_IF + 1000 from t".
     */
    private String getCStoreInsertQuery(String lookupTableName, String tempTableName, String metaTableName, NFColumnDef cols[], String[] columnNameArr, boolean isIncrementID, long[] incrementValArr) {
        String colNamesArr[] = getCStoreColumnStr(metaTableName, cols, columnNameArr, isIncrementID, incrementValArr);
        StringBuilder str = new StringBuilder(" insert into ");
        str.append(tempTableName).append(colNamesArr[0]).append(" select ").append(colNamesArr[1]).append(" from ").append(lookupTableName);
        return str.toString();
    }

    /**
     * Walks every definition column once and builds the target list in parentheses plus a parallel
     * select list. Migrated columns get "+ offset" in the select list, and unlike the other
     * builders a 0 offset is still written. The definition must have at least one column, since
     * cols[0] is read first.
     */
    private String[] getCStoreColumnStr(String metaTableName, NFColumnDef cols[], String[] columnNameArr, boolean isIncrementID, long[] incrementValArr) {
        StringBuilder colListBuilder = new StringBuilder(" ( "), incColListBuilder = new StringBuilder();
        NFColumnDef col = cols[0];
        int incrementValPos = 0;
        String colName = null;
        for (int i = 0; i < cols.length; i++) {
            col = cols[i];
            colName = col.getName();
            colListBuilder.append(i == 0 ? "" : ", ").append(colName);
            incColListBuilder.append(i == 0 ? "" : ", ").append(colName);
            incrementValPos = getColumnIndex(columnNameArr, colName);
            if (isIncrementID && incrementValPos >= 0 ) {
                incColListBuilder.append(" + ").append(incrementValArr[incrementValPos]);
            }
        }
        colListBuilder.append(" ) ");
        return new String[]{colListBuilder.toString(), incColListBuilder.toString()};
    }

    private String getDropCstoreQry(String lookupTableName) {
        // The CStore lookup table is dropped as a foreign table, and IF EXISTS keeps a missing
        // table from failing the sequence.
        return "DROP FOREIGN TABLE IF EXISTS " + lookupTableName;
    }

    private String getRenameCStoreQuery(String lookupTableName, String tempTableName) {
        return "ALTER TABLE " + tempTableName + " RENAME TO " + lookupTableName;
    }
    
    /**
     * Table names are concatenated as given: quoted as sp_rename arguments on MSSQL, and bare in
     * ALTER TABLE otherwise.
     */
    public String getRenameQry(boolean isMSSQL, String oldTableName, String newTableName) {
        if (isMSSQL) {
            return "sp_rename '" + oldTableName + "', '" + newTableName + "'";
        }
        return "ALTER TABLE IF EXISTS " + oldTableName + " RENAME TO " + newTableName;
    }

    /**
     * Opens its own pooled connection, binds whereCri through DBQueryUtil.setStmtValues and
     * returns every row as strings. Any exception is printed and the rows read so far (often none)
     * are returned. Result set, statement and connection are each closed in their own try, so one
     * failed close doesn't skip the others.
     */
    public static List<List<String>> getResultList(String selQuery, LinkedList whereCri) {
        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet rs = null;
        List<List<String>> resultList = new ArrayList<>();
        try {
            conn = RelationalAPI.getInstance().getConnection();
            OPMEENFALOGGER.log(Level.INFO, "Executing: {0}", selQuery);
            stmt = conn.prepareStatement(selQuery);
            DBQueryUtil.setStmtValues(conn, stmt, whereCri);
            rs = stmt.executeQuery();
            ResultSetMetaData rsMetaData = rs.getMetaData();
            int columnCount = rsMetaData.getColumnCount();
            while (rs.next()) {
                List<String> rowList = new ArrayList<>();
                for (int i = 1; i <= columnCount; i++) {
                    rowList.add(rs.getString(i));
                }
                resultList.add(rowList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resultList;
    }

    /**
     * Uses the caller's connection and leaves it open, and lets SQLException propagate. It walks
     * every result set the statement returns, because the stored procedures called here can return
     * several. Rows from all sets are appended into one list, and the walk stops once
     * getMoreResults reports no further result set.
     */
    public static ArrayList<ArrayList<String>> getResultListUsingConn(String query, Connection conn) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList<ArrayList<String>> resultList = new ArrayList<>();
        try {
            pstmt = conn.prepareStatement(query);
            OPMEENFALOGGER.log(Level.INFO, "Executing: {0}", query);
            boolean results = pstmt.execute();
            do {
                if (results) {
                    rs = pstmt.getResultSet();
                    ResultSetMetaData rsMetaData = rs.getMetaData();
                    int columnCount = rsMetaData.getColumnCount();
                    while (rs.next()) {
                        ArrayList<String> rowList = new ArrayList<>();
                        for (int i = 1; i <= columnCount; i++) {
                            rowList.add(rs.getString(i));
                        }
                        resultList.add(rowList);
                    }
                }
                results = pstmt.getMoreResults();
            } while (results);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
        }
        return resultList;
    }

    /**
     * Maps each STATUS value to its row count. Statuses with no rows are absent, and the map is
     * empty if the query fails.
     */
    public static Map<Integer, Integer> getCurrentStatus() {
        long retValue = -1;
        StringBuilder str = new StringBuilder();
        str.append("select STATUS, count(ID) as IDCOUNT from ").append(MIGRATIONTRACKINGTABLE).append(" group by STATUS ");
        Map<Integer, Integer> statusMap = new HashMap<>();
        List<List<String>> resultList = getResultList(str.toString(), null);
        for (List<String> rowlist : resultList) {
            statusMap.put(Integer.parseInt(rowlist.get(0)), Integer.parseInt(rowlist.get(1)));
        }
        return statusMap;
    }

    /**
     * Both raw-SQL helpers log each query through this logger at INFO.
     */
    private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
}
