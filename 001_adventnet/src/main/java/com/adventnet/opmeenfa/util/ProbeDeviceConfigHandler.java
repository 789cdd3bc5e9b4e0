/*
 * Tracks, per device table, the highest row ID already delivered to the central server: sentIDMap
 * holds it in memory and the backup config table holds it on disk. getAllDeviceDetails gathers the
 * rows above that mark in DEVICE_TABLES order and stages their new highest IDs in
 * pendingSendIDMap. updateProbeDeviceSendID commits those staged IDs, and should run only after
 * that result has been delivered. getRuntimeConfigDetailsMap hashes the rows at or below the mark
 * and compares them with the previous snapshot in sentRowsHash; getRuntimeConfigDetailsToSend then
 * rereads the reported IDs. populateProbeDeviceSendId or loadProbeDeviceSendID must run first,
 * otherwise every mark reads as 0.
 */
package com.adventnet.opmeenfa.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.opmeenfa.persistence.ProbeDeviceMapTable;
import com.adventnet.opmeenfa.persistence.ProbeDeviceTable;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The device tables an OpManager Enterprise probe sends to its central, parents first.
 * On the probe it keeps the last sent ID of each table (ProbeBackUpConfig: TABLE_NAME, SENT_ID),
 * gives the rows not sent yet (with their IDGen rows and probe map rows) and the IDs of
 * already sent rows that changed or were removed since the last look.
 * On the central it gives the table details of a received table.
 */
public class ProbeDeviceConfigHandler {

    private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
    private static ProbeDeviceConfigHandler instance = null;

    private static final String IDGEN_TABLE = "IDGen";
    private static final String PROBE_COL = "PROBE_ID";

    /**
     * The array order is the iteration order of every loop in this class and so the key order of
     * the returned LinkedHashMaps. Only the router and sensor entries carry a map table, so only
     * their rows get probe map rows.
     */
    private static final ProbeDeviceTable[] DEVICE_TABLES = {
        new ProbeDeviceTable("NetFlow_Router", "ROUTER_ID", new ProbeDeviceMapTable(OPMEENFAConstants.ROUTER_PROBEMAP_TABLE, PROBE_COL)),
        new ProbeDeviceTable("NetFlow_Interface", "INTERFACE_ID", null),
        new ProbeDeviceTable("NetFlow_APMAC", "APMAC_ID", null),
        new ProbeDeviceTable("NetFlow_Sensor", "SENSOR_ID", new ProbeDeviceMapTable("NFASensor_ProbeMap", PROBE_COL)),
        new ProbeDeviceTable("NetFlow_DPI", "SENSOR_ID", null),
        new ProbeDeviceTable("NetFlow_NetworkInterface", "INTERFACE_ID", null),
        new ProbeDeviceTable("OPMToNFAMapping", "MOID", null)
    };

    // tables whose IDs are taken from IDGen (UNQ_ID)
    private static final List<String> IDGEN_TABLES = Arrays.asList("NetFlow_Interface", "NetFlow_APMAC", "NetFlow_Sensor");

    /**
     * A missing entry is read as 0 by getSentID, which means every row of that table counts as
     * unsent.
     */
    private final HashMap<String, Long> sentIDMap = new HashMap<String, Long>();
    /**
     * Holds only the marks from the most recent getAllDeviceDetails call; it is cleared at the
     * start of each such call and after each commit.
     */
    private final HashMap<String, Long> pendingSendIDMap = new HashMap<String, Long>();
    /**
     * Kept in memory only, so after a restart the first getRuntimeConfigDetailsMap call reports
     * every sent ID of each readable table.
     */
    private final HashMap<String, HashMap<Long, Integer>> sentRowsHash = new HashMap<String, HashMap<Long, Integer>>();

    private ProbeDeviceConfigHandler() {
    }

    /**
     * Returns the shared instance; it is created on the first call under the class lock.
     */
    public static ProbeDeviceConfigHandler getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ProbeDeviceConfigHandler.class) {
            if (instance == null) {
                instance = new ProbeDeviceConfigHandler();
            }
        }
        return instance;
    }

    /**
     * The match ignores case, and the returned entry carries the declared name, not the caller's
     * spelling; unknown names give null.
     */
    public ProbeDeviceTable getProbeDeviceTableInfo(String tableName) {
        for (ProbeDeviceTable deviceTable : DEVICE_TABLES) {
            if (deviceTable.getConfTblName().equalsIgnoreCase(tableName)) {
                return deviceTable;
            }
        }
        return null;
    }

    /**
     * Cold start: nothing is sent yet, the send ID of every table starts at 0.
     */
    public synchronized void populateProbeDeviceSendId() {
        sentIDMap.clear();
        for (ProbeDeviceTable deviceTable : DEVICE_TABLES) {
            sentIDMap.put(deviceTable.getConfTblName(), 0L);
            // Each store opens its own connection; a failed store is only logged, and the
            // in-memory mark is still reset to 0.
            storeSendID(deviceTable.getConfTblName(), 0L);
        }
        OPMEENFALOGGER.log(Level.INFO, "ProbeDeviceConfigHandler populated send IDs {0}", sentIDMap);
    }

    /**
     * Warm start: reads the last sent ID of every table.
     */
    public synchronized void loadProbeDeviceSendID() {
        sentIDMap.clear();
        for (ProbeDeviceTable deviceTable : DEVICE_TABLES) {
            // The 0 defaults remain for tables with no stored row, or when the read below fails,
            // so those tables are sent again from their first row.
            sentIDMap.put(deviceTable.getConfTblName(), 0L);
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.prepareStatement("select TABLE_NAME, SENT_ID from " + OPMEENFAConstants.PROBE_BACKUPCONFIG_TABLE);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProbeDeviceTable deviceTable = getProbeDeviceTableInfo(rs.getString(1));
                if (deviceTable != null) {
                    // Rows naming tables outside DEVICE_TABLES are ignored.
                    sentIDMap.put(deviceTable.getConfTblName(), rs.getLong(2));
                }
            }
        } catch (Exception e) {
            OPMEENFALOGGER.log(Level.SEVERE, "Unable to load the probe device send IDs", e);
        } finally {
            close(conn, stmt, rs);
        }
        OPMEENFALOGGER.log(Level.INFO, "ProbeDeviceConfigHandler loaded send IDs {0}", sentIDMap);
    }

    /**
     * Gives, per device table (parents first), the rows to send: all rows when
     * isSendAll, else the rows above the last sent ID (tables without new rows are left out).
     * Each DataObject also holds the IDGen rows and probe map rows of those rows.
     */
    public synchronized LinkedHashMap<String, DataObject> getAllDeviceDetails(boolean isSendAll) throws DataAccessException {
        LinkedHashMap<String, DataObject> deviceDetailsMap = new LinkedHashMap<String, DataObject>();
        // Marks staged by an earlier call that was never committed are dropped here.
        pendingSendIDMap.clear();
        // The probe ID is looked up at most once per call, and only when a mapped table has rows.
        Long probeID = null;
        for (ProbeDeviceTable deviceTable : DEVICE_TABLES) {
            String tableName = deviceTable.getConfTblName();
            String sendByCol = deviceTable.getSendByCol();
            long sentID = getSentID(tableName);

            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(new Column(tableName, "*"));
            if (!isSendAll) {
                // For example, with a mark of 40 only rows with ID 41 or more are read.
                sq.setCriteria(new Criteria(new Column(tableName, sendByCol), sentID, QueryConstants.GREATER_THAN));
            }
            DataObject rowsDO = DataAccess.get(sq);
            Long[] ids = getIDs(rowsDO, tableName, sendByCol);
            // When isSendAll is set, a table with no rows still gets an entry, holding no rows.
            if (ids.length == 0 && !isSendAll) {
                continue;
            }
            WritableDataObject tableDO = new WritableDataObject(rowsDO.getRows(tableName));
            if (ids.length > 0) {
                long maxID = getMaxID(ids);
                // Under isSendAll the highest ID can equal the mark, e.g. mark 50 and rows 1..50;
                // nothing is staged then, so a mark is only ever raised.
                if (maxID > sentID) {
                    pendingSendIDMap.put(tableName, maxID);
                }
                if (IDGEN_TABLES.contains(tableName)) {
                    // Every ID of these tables is matched against UNQ_ID in a single IN criterion,
                    // so the matching IDGen rows travel with the table rows.
                    DataObject idGenDO = DataAccess.get(IDGEN_TABLE, new Criteria(new Column(IDGEN_TABLE, "UNQ_ID"), ids, QueryConstants.IN));
                    tableDO.merge(new WritableDataObject(idGenDO.getRows(IDGEN_TABLE)));
                }
                ProbeDeviceMapTable mapTable = deviceTable.getProbeDeviceMapTable();
                if (mapTable != null) {
                    if (probeID == null) {
                        // The probe is found by name, using the region ID turned into a string.
                        probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(String.valueOf(NOCServerCommAPI.getInstance().getRegionID()));
                    }
                    // The map rows are built in memory, one per ID, from the table's ID column and
                    // the probe column; they are not read from the map table.
                    for (Long id : ids) {
                        Row mapRow = new Row(mapTable.getMapTableName());
                        mapRow.set(sendByCol, id);
                        mapRow.set(mapTable.getMapColName(), probeID);
                        tableDO.addRow(mapRow);
                    }
                }
            }
            deviceDetailsMap.put(tableName, tableDO);
        }
        OPMEENFALOGGER.log(Level.FINE, "ProbeDeviceConfigHandler isSendAll {0}, tables {1}, new send IDs {2}",
                new Object[]{isSendAll, deviceDetailsMap.keySet(), pendingSendIDMap});
        return deviceDetailsMap;
    }

    /**
     * The rows given by the last getAllDeviceDetails are sent: stores their highest IDs.
     */
    public synchronized void updateProbeDeviceSendID() {
        // Only tables with staged marks change; every other table keeps its mark.
        for (Map.Entry<String, Long> entry : pendingSendIDMap.entrySet()) {
            sentIDMap.put(entry.getKey(), entry.getValue());
            storeSendID(entry.getKey(), entry.getValue());
        }
        OPMEENFALOGGER.log(Level.INFO, "ProbeDeviceConfigHandler updated send IDs {0}", pendingSendIDMap);
        // Clearing it means a second commit without a new getAllDeviceDetails stores nothing.
        pendingSendIDMap.clear();
    }

    /**
     * Gives, per table, the IDs of already sent rows that changed or were removed
     * since the previous call, and of sent rows that call did not see (all of them at the first call).
     */
    public synchronized HashMap<String, HashSet<Long>> getRuntimeConfigDetailsMap() {
        HashMap<String, HashSet<Long>> runtimeConfigDetailsMap = new HashMap<String, HashSet<Long>>();
        for (ProbeDeviceTable deviceTable : DEVICE_TABLES) {
            String tableName = deviceTable.getConfTblName();
            // Only rows at or below the mark are hashed; newer rows are left to
            // getAllDeviceDetails.
            HashMap<Long, Integer> current = getSentRowsHash(deviceTable, getSentID(tableName));
            if (current == null) {
                // On a read failure the table is skipped, and its old snapshot stays for the next
                // comparison.
                continue;
            }
            // put stores the new snapshot and returns the old one in one step.
            HashMap<Long, Integer> previous = sentRowsHash.put(tableName, current);
            HashSet<Long> changedIDs = new HashSet<Long>(current.keySet());
            if (previous != null) {
                // IDs missing from the old snapshot stay reported; these are rows that came under
                // the mark since the last call.
                changedIDs.removeAll(previous.keySet());
                for (Map.Entry<Long, Integer> entry : previous.entrySet()) {
                    // A removed ID gives null from current.get, so it is reported as well. For
                    // example, previous {5:a, 6:b} and current {5:a2, 7:c} give {7}, then 5 for
                    // its changed hash and 6 for its absence, so {5, 6, 7}.
                    if (!entry.getValue().equals(current.get(entry.getKey()))) {
                        changedIDs.add(entry.getKey());
                    }
                }
            }
            if (!changedIDs.isEmpty()) {
                runtimeConfigDetailsMap.put(tableName, changedIDs);
            }
        }
        return runtimeConfigDetailsMap;
    }

    /**
     * Gives, per table, the current rows of the given IDs (removed rows are absent).
     */
    public LinkedHashMap<String, DataObject> getRuntimeConfigDetailsToSend(HashMap<String, HashSet<Long>> runtimeConfigDetailsMap) throws DataAccessException {
        LinkedHashMap<String, DataObject> configDetailsMap = new LinkedHashMap<String, DataObject>();
        for (ProbeDeviceTable deviceTable : DEVICE_TABLES) {
            String tableName = deviceTable.getConfTblName();
            HashSet<Long> ids = runtimeConfigDetailsMap.get(tableName);
            // Tables absent from the map, or with no IDs, are left out, and the result keeps
            // DEVICE_TABLES order.
            if (ids == null || ids.isEmpty()) {
                continue;
            }
            // IDs whose rows were removed simply have no row in the result.
            Criteria crit = new Criteria(new Column(tableName, deviceTable.getSendByCol()), ids.toArray(new Long[0]), QueryConstants.IN);
            configDetailsMap.put(tableName, DataAccess.get(tableName, crit));
        }
        return configDetailsMap;
    }

    private long getSentID(String tableName) {
        Long sentID = sentIDMap.get(tableName);
        return (sentID == null) ? 0L : sentID;
    }

    private static long getMaxID(Long[] ids) {
        // An empty array would give Long.MIN_VALUE, but the only caller passes a non-empty one.
        long max = Long.MIN_VALUE;
        for (Long id : ids) {
            max = Math.max(max, id);
        }
        return max;
    }

    private Long[] getIDs(DataObject dObj, String tableName, String colName) throws DataAccessException {
        List<Long> ids = new ArrayList<Long>();
        Iterator rows = dObj.getRows(tableName);
        while (rows.hasNext()) {
            // Rows with a null ID are skipped, and the Number cast accepts both int and long
            // columns.
            Object id = ((Row) rows.next()).get(colName);
            if (id != null) {
                ids.add(((Number) id).longValue());
            }
        }
        return ids.toArray(new Long[0]);
    }

    // ID -> hash of all column values of the rows already sent (ID <= sentID); null when unreadable
    private HashMap<Long, Integer> getSentRowsHash(ProbeDeviceTable deviceTable, long sentID) {
        HashMap<Long, Integer> rowsHash = new HashMap<Long, Integer>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            // Table and column names come from DEVICE_TABLES; only the mark is bound as a
            // parameter.
            stmt = conn.prepareStatement("select * from " + deviceTable.getConfTblName() + " where " + deviceTable.getSendByCol() + " <= ?");
            stmt.setLong(1, sentID);
            rs = stmt.executeQuery();
            int colCount = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] values = new Object[colCount];
                for (int i = 0; i < colCount; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                // The hash covers every column, the ID included, so a change is reported only when
                // it alters this hash.
                rowsHash.put(rs.getLong(deviceTable.getSendByCol()), Arrays.deepHashCode(values));
            }
            return rowsHash;
        } catch (Exception e) {
            OPMEENFALOGGER.log(Level.SEVERE, "Unable to read " + deviceTable.getConfTblName(), e);
            // Returning null rather than an empty map lets the caller tell a read failure from an
            // empty table.
            return null;
        } finally {
            close(conn, stmt, rs);
        }
    }

    private void storeSendID(String tableName, long sentID) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.prepareStatement("update " + OPMEENFAConstants.PROBE_BACKUPCONFIG_TABLE + " set SENT_ID = ? where TABLE_NAME = ?");
            stmt.setLong(1, sentID);
            stmt.setString(2, tableName);
            // Zero updated rows means the table has no stored row yet, so one is inserted.
            if (stmt.executeUpdate() == 0) {
                // The update statement is closed here because the final close only sees the
                // statement that replaces it.
                stmt.close();
                stmt = conn.prepareStatement("insert into " + OPMEENFAConstants.PROBE_BACKUPCONFIG_TABLE + " (TABLE_NAME, SENT_ID) values (?, ?)");
                stmt.setString(1, tableName);
                stmt.setLong(2, sentID);
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            OPMEENFALOGGER.log(Level.SEVERE, "Unable to store the send ID of " + tableName, e);
        } finally {
            close(conn, stmt, null);
        }
    }

    /**
     * Null arguments are skipped, so callers can pass whatever was opened before a failure.
     */
    private void close(Connection conn, PreparedStatement stmt, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
