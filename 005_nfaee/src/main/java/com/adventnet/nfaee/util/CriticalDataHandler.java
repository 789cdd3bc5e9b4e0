/*
 * Queues critical database work as serialized objects in two files, one for inserts and one for
 * modifications, under a CriticalData folder in the conf directory, and later replays them.
 * Writers append objects through lazily opened static streams. Each file has its own lock, so a
 * write cannot interleave with a close or move of the same file. The move methods close the
 * current stream and rename its file into a destination folder. updateCritDataRow reads such a
 * folder back and sends each object through handleObj, which routes it to row inserts, row merges,
 * update queries, alert handling or link-down handling.
 */
package com.adventnet.nfaee.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.netflow.flow.util.AggregatedAlertFilter;
import com.adventnet.netflow.flow.util.AlertGroupManager;
import com.adventnet.netflow.flow.util.InterfaceStatusUtil;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

public class CriticalDataHandler {

    private static final Logger NFLOGGER = Logger
            .getLogger("com.adventnet.nfaee");

    /**
     * Guards insertInstance and the insert file; writeInsertRow, closeInsertInstance and
     * moveInsertFile all synchronize on it.
     */
    public static Object crtInsertLock = new Object();
    /**
     * Guards updateInstance and the modify file in the same way crtInsertLock guards the insert
     * side.
     */
    public static Object critModifyLock = new Object();

    /**
     * Null means no insert file is open. A new stream is opened without append, so it truncates
     * any leftover file and writes a single object-stream header that the replay reader expects at
     * the start.
     */
    public static ObjectOutputStream insertInstance = null;
    public static ObjectOutputStream updateInstance = null;
    private static CriticalDataHandler critHandle = null;

    /**
     * Creates the CriticalData folder before the singleton exists, so the FileOutputStream opened
     * later in the get*Instance methods has a parent directory to write into.
     */
    public static CriticalDataHandler getCritialHandle() {
        if (critHandle == null) {
            File critData = new File(NFAEEConstants.CONF_DIRECTORY
                    + File.separator + "CriticalData");
            if (!critData.exists()) {
                critData.mkdirs();
            }
            critHandle = new CriticalDataHandler();
        }
        return critHandle;
    }

    /**
     * Expects "Message" and an "EventRecord" map. A missing AGGREGATED_ALERT flag counts as false.
     * Aggregated alerts pass EVENT_TIME as a Long. Others pass START_TIME and END_TIME as
     * Timestamps converted to epoch millis, plus a device type id looked up from PROFILE_ID.
     */
    public void handleAlert(HashMap map) {
        NFLOGGER.log(Level.FINER, "CriticalDataHandler for handleAlert  "
                + map.toString());
        HashMap evntRow = (HashMap) map.get("EventRecord");
        if ((evntRow.get("AGGREGATED_ALERT") != null)
                && (Boolean) evntRow.get("AGGREGATED_ALERT")) {
            AggregatedAlertFilter.getInstance()
                    .generateAggregatedAlertForCS(
                            (String) map.get("Message"),
                            (Integer) evntRow.get("DEVICE_ID"),
                            (Integer) evntRow.get("DEVICE_TYPE"),
                            (Integer) evntRow.get("SEVERITY"),
                            (String) evntRow.get("ENTITY"),
                            (String) evntRow.get("CATEGORY"),
                            (String) evntRow.get("ALARMCODE"),
                            (String) evntRow.get("EVENT_TYPE"),
                            (Long) evntRow.get("EVENT_TIME"));
        } else {
            AlertGroupManager.getSingletonInstance().addEventRecordForCS(
                    (String) map.get("Message"),
                    (Integer) evntRow.get("PROFILE_ID"),
                    (Integer) evntRow.get("DEVICE_ID"),
                    ((Timestamp) evntRow.get("START_TIME")).getTime(),
                    ((Timestamp) evntRow.get("END_TIME")).getTime(),
                    (Integer) evntRow.get("SEVERITY"),
                    (Integer) evntRow.get("THRESHOLD_ID"),
                    (Integer) evntRow.get("COLLECTOR_ID"),
                    AlertGroupManager.getSingletonInstance()
                            .getAlertDevTypeID(
                                    (Integer) evntRow.get("PROFILE_ID")));
        }

    }

    /**
     * Passes END_TIME, DEVICE_ID and COLLECTOR_ID from the replayed map to the interface status
     * updater.
     */
    public void handleLinkDownAlert(HashMap row) {
        NFLOGGER.log(Level.FINER, "CriticalDataHandler for handleLinkDownAlert  "
                + row.toString());
        InterfaceStatusUtil.getInstance().updateLinkDownAlert(
                (Timestamp) row.get("END_TIME"),
                (Integer) row.get("DEVICE_ID"),
                (Integer) row.get("COLLECTOR_ID"));
    }

    /**
     * Opens the insert file on first use. If opening fails, the trace is printed and null is
     * returned, and the field stays null so the next call tries again. Callers are expected to
     * hold crtInsertLock.
     */
    public ObjectOutputStream getInsertInstance() {
        if (insertInstance == null) {
            try {
                insertInstance = new ObjectOutputStream(new FileOutputStream(
                        NFAEEConstants.CONF_DIRECTORY + File.separator
                                + "CriticalData" + File.separator
                                + "CriticalInsertRow.txt"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return insertInstance;
    }

    /**
     * Same lazy open as getInsertInstance, but for the modify file; callers are expected to hold
     * critModifyLock.
     */
    public ObjectOutputStream getUpdateInstance() {
        if (updateInstance == null) {
            try {
                updateInstance = new ObjectOutputStream(new FileOutputStream(
                        NFAEEConstants.CONF_DIRECTORY + File.separator
                                + "CriticalData" + File.separator
                                + "CriticalModifyRow.txt"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return updateInstance;
    }

    /**
     * The field is cleared even when close throws, so the next writeUpdateRow starts a fresh file
     * instead of reusing a broken stream.
     */
    public void closeUpdatetInstance() {
        synchronized (critModifyLock) {
            try {
                if (updateInstance != null) {
                    updateInstance.close();
                }
            } catch (Exception exe) {
                exe.printStackTrace();
            }
            updateInstance = null;
        }
    }

    /**
     * Closes and clears the insert stream under its lock; the following write recreates and
     * truncates the file.
     */
    public void closeInsertInstance() {
        synchronized (crtInsertLock) {
            try {
                if (insertInstance != null) {
                    insertInstance.close();
                }
            } catch (Exception exe) {
                exe.printStackTrace();
            }

            insertInstance = null;

        }
    }

    /**
     * Flushes after every object so each record is on disk before the method returns. Any failure
     * is only printed, so callers get no signal that a record was lost.
     */
    public void writeInsertRow(Object insertObj) {
        synchronized (crtInsertLock) {
            try {
                getInsertInstance();
                insertInstance.writeObject(insertObj);
                insertInstance.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Modify-side counterpart of writeInsertRow, serialized on critModifyLock.
     */
    public void writeUpdateRow(Object updateObj) {
        synchronized (critModifyLock) {
            try {
                getUpdateInstance();
                updateInstance.writeObject(updateObj);
                updateInstance.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns false without touching disk when no stream is open. Otherwise it closes the stream
     * inside the lock, so buffered bytes and the file handle are released before the rename. The
     * next write then opens a new file.
     */
    public boolean moveInsertFile(String dstFolder) {
        if (insertInstance == null) {
            return false;
        }
        boolean moveFiles;
        synchronized (crtInsertLock) {
            closeInsertInstance();
            moveFiles = moveFiles(NFAEEConstants.CONF_DIRECTORY
                    + File.separator + "CriticalData" + File.separator
                    + "CriticalInsertRow.txt", dstFolder);
        }
        return moveFiles;
    }

    /**
     * Same close-then-rename sequence as moveInsertFile, applied to the modify file.
     */
    public boolean moveUpdateFile(String dstFolder) {
        if (updateInstance == null) {
            return false;
        }
        boolean moveFiles;
        synchronized (critModifyLock) {
            closeUpdatetInstance();
            moveFiles = moveFiles(NFAEEConstants.CONF_DIRECTORY
                    + File.separator + "CriticalData" + File.separator
                    + "CriticalModifyRow.txt", dstFolder);
        }
        return moveFiles;
    }

    /**
     * Renames only an existing, non-empty file. For example,
     * ".../CriticalData/CriticalInsertRow.txt" with outputFolder "/tmp/q" becomes
     * "/tmp/q/CriticalInsertRow.txt". A missing or empty source, a failed rename or an exception
     * all return false, and the source stays in place.
     */
    public boolean moveFiles(String srcFile, String outputFolder) {
        try {
            File inputFile = new File(srcFile);
            if (inputFile.exists() && inputFile.length() > 0) {
                String outputFileName = outputFolder + File.separator
                        + inputFile.getName();
                File outputFile = new File(outputFileName);
                boolean renamed = inputFile.renameTo(outputFile);
                NFLOGGER.log(Level.FINER, "Moving files from  " + srcFile + "to " + outputFileName);
                return renamed;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Replays inserts before modifications, so rows that the modify file merges into already
     * exist. Either file may be absent.
     */
    public void updateCritDataRow(String srcDir) {
        if ((new File(srcDir + File.separator + "CriticalInsertRow.txt"))
                .exists()) {
            NFLOGGER.log(Level.FINER, "CriticalDataHandler for  updateCritDataRow "
                    + srcDir
                    + File.separator + "CriticalInsertRow.txt");
            updateCritDataRow(srcDir + File.separator + "CriticalInsertRow.txt", true);
        }
        if ((new File(srcDir + File.separator + "CriticalModifyRow.txt"))
                .exists()) {
            NFLOGGER.log(Level.FINER, "CriticalDataHandler for  updateCritDataRow "
                    + srcDir
                    + File.separator + "CriticalModifyRow.txt");
            updateCritDataRow(srcDir + File.separator + "CriticalModifyRow.txt", false);
        }
    }

    /**
     * The four class names match the types handleObj dispatches on. Reading stops when the end of
     * the stream raises EOFException, which is treated as normal completion. A failure inside one
     * handleObj call is caught inside the loop, so later records are still replayed.
     */
    private void updateCritDataRow(String filePath, boolean isInsert) {
        FileInputStream fis = null;
        ITOMObjectInputStream ois = null;
        try {
            fis = new FileInputStream(filePath);
            ois = new ITOMObjectInputStream(fis);
            ois.setClassName(new String[]{HashMap.class.getName(),
                		Row.class.getName(),String.class.getName(),UpdateQueryImpl.class.getName()});
            Object obj = null;
            while ((obj = ois.readObject()) != null) {
                try {
                    handleObj(obj,isInsert);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (EOFException eof) {
            //ignore
        } catch (Exception ex1) {
            ex1.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    /**
     * Builds an AND of equality criteria over every primary key column. For key columns [A, B]
     * this gives A = row.A AND B = row.B. Only non-null values from the incoming row are copied
     * onto the stored row, so its null columns keep their stored values. If no stored row matches,
     * nothing is persisted, but the in-memory refresh below still runs. Any exception is rethrown
     * as ServletException.
     */
    public void handleUpdate(Row row) throws ServletException {

        try {
            NFLOGGER.log(Level.FINER, "CriticalDataHandler for handleUpdate update  "
                    + row);
            List primaryKey = row.getPKColumns();
            Criteria cri = new Criteria(new Column(row.getTableName(), (String) primaryKey.get(0)),
                    row.get((String) primaryKey.get(0)), QueryConstants.EQUAL);

            for (int count = 1; count < primaryKey.size(); count++) {
                cri.and(new Criteria(new Column(row.getTableName(), (String) primaryKey.get(count)),
                        row.get((String) primaryKey.get(count)), QueryConstants.EQUAL));
            }

            DataObject dObj = NetFlowPersistenceRemote.getPersistence().get(row.getTableName(), cri);
            Iterator rows = dObj.getRows(row.getTableName());
            if (rows.hasNext()) {
                Row row1 = (Row) rows.next();
                List toset = row1.getColumns();
                for (int count = 0; count < toset.size(); count++) {
                    Object val = row.get((String) toset.get(count));
                    if (val != null) {
                        row1.set((String) toset.get(count), val);
                    }
                }
                NFLOGGER.log(Level.FINER, "CriticalDataHandler for handleUpdate update  "
                        + row);
                
                dObj.updateRow(row1);
                NetFlowPersistenceRemote.getPersistence().update(dObj);

            }
            // A router row change triggers a reload of the IPv6, ASA and multicast router lookups.
            String tableName = row.getTableName();
            if ("NetFlow_Router".equalsIgnoreCase(tableName)) {
                NFLOGGER.log(Level.FINER, "CriticalDataHandler for handleUpdate update  of ipv6,asa,multicast ");
                NetFlowUtil.getInstance();
                NetFlowUtil.populateIPV6RoutersMap();
                NetFlowUtil.populateASADevType();
                NetFlowUtil.populateMulticastRoutersMap();
            }

            if ("NetFlow_Interface".equalsIgnoreCase(tableName)) {
                // Each of STATE, SPEED and OUT_SPEED updates the in-memory interface data only
                // when the incoming row carries a value for it.
                Integer intfId = (Integer) row.get("INTERFACE_ID");
                if (row.get("STATE") != null) {
                    NFLOGGER.log(Level.FINER, "CriticalDataHandler for handleUpdate update state");
                    NetFlowUtil.getInstance().addInterfaceDetails(intfId, 3, 0L, (Integer) row.get("STATE"));
                    NFLOGGER.log(Level.FINER, "CriticalDataHandler for handleUpdate update state of Interface ");
                    NetFlowUtil.getInstance().updateInterfStateInMem(intfId, (Integer) row.get("STATE"));
                }
                if (row.get("SPEED") != null) {
                    NetFlowUtil.getInstance().updateSpeedInMem(intfId, (Long) row.get("SPEED"));
                }

                if (row.get("OUT_SPEED") != null) {
                    NetFlowUtil.ifOutSpeedHash.put(intfId, (Long) row.get("OUT_SPEED"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServletException("Exception while Updating");
        }
    }

    /**
     * Rows go to an insert or a merge depending on which file they came from. For maps, the flags
     * are checked in order: LOGTICKET_ACTION, then LINKDOWN_ACTION, then alertUpdate, each
     * matching the string "true" case-insensitively. The first match wins, and a map with none of
     * them is handled as an alert. Exceptions are printed and not rethrown.
     */
    public void handleObj(Object obj,boolean isInsert) {
        try {
            NFLOGGER.log(Level.FINER, "CriticalDataHandler for handleObj  "
                    + obj.toString() + " is insert is " + isInsert);
            if (obj instanceof Row) {

                Row row = (Row) obj;
                if(isInsert)    {
                    handleInsertRow(row);
                }else {
                    handleUpdate(row);
                }
            } else if (obj instanceof HashMap) {
                HashMap map = (HashMap) obj;
                if ("true".equalsIgnoreCase((String) map.get("LOGTICKET_ACTION"))) {
                    NFAEEUtil.getInstance().handleSDPLogTicket(map);
                } else if ("true".equalsIgnoreCase((String) map.get("LINKDOWN_ACTION"))) {
                    handleLinkDownAlert(map);
                } else if ("true".equalsIgnoreCase((String)map.get("alertUpdate"))) {
                    NFAEEUtil.getInstance().handleAckUnAckAlarm(obj);
                }else {
                    handleAlert((HashMap)obj);
                }
            } else if (obj instanceof String) {
                String s = (String) obj;
            } else if (obj instanceof UpdateQueryImpl) {
                handleUpdateQuery((UpdateQuery) obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the row in a new DataObject and adds it. A failure is printed and swallowed, so replay
     * moves on to the next record.
     */
    private void handleInsertRow(Row row) {
        String tableName = row.getTableName();
        NFLOGGER.log(Level.FINER, "CriticalDataHandler for handleInsertRow  "
                + row.toString());
        try {
            DataObject dObj = NetFlowPersistenceRemote.getPersistence().constructDataObject();
            dObj.addRow(row);
            NetFlowPersistenceRemote.getPersistence().add(dObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs a raw SQL update on a connection from RelationalAPI. It closes the statement and then
     * the connection in finally, and ignores errors raised while closing.
     */
    private void updateSQLQuery(String query) {
        Connection conn = null;
        Statement stmt = null;
        try {
            NFLOGGER.log(Level.FINER, "CriticalDataHandler for updateSQLQuery  "
                    + query);
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            stmt.executeUpdate(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }

                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    /**
     * File names of the two queues; the methods above spell the same names inline.
     */
    private final String critInsert = "CriticalInsertRow.txt";
    private final String critModify = "CriticalModifyRow.txt";


    /**
     * Persists the update first, then mirrors SPEED and OUT_SPEED changes on NetFlow_Interface
     * into memory. The lookup keys are new Column objects, so it relies on Column equality by
     * table and column name. Only the top-level criteria's column is checked for INTERFACE_ID, and
     * its value must be an Integer array.
     */
    private void handleUpdateQuery(UpdateQuery updateQueryDo) {
        try {

            NetFlowPersistenceRemote.getPersistence().update(updateQueryDo);
            NFLOGGER.log(Level.FINER, "CriticalDataHandler for handleObj update  "
                    + updateQueryDo.toString());
            Map<String, Object> updateColumnMap = updateQueryDo
                    .getUpdateColumns();
            if ("NetFlow_Interface".equalsIgnoreCase(updateQueryDo.getTableName())) {
                if (updateColumnMap != null) {
                    if (updateColumnMap.containsKey(new Column(
                            "NetFlow_Interface", "SPEED")) || updateColumnMap.containsKey(new Column(
                            "NetFlow_Interface", "OUT_SPEED"))) {
                        Long inSpeed = (Long) updateColumnMap
                                .get(new Column("NetFlow_Interface",
                                        "SPEED"));
                        Long outSpeed = (Long) updateColumnMap
                                .get(new Column("NetFlow_Interface",
                                        "OUT_SPEED"));
                        Criteria crit = updateQueryDo.getCriteria();
                        if ((crit != null)
                                && crit.getColumn().getColumnName()
                                .contains("INTERFACE_ID")) {
                            // For example, ids {5, 9} with SPEED 1000000 call updateSpeedInMem(5,
                            // 1000000) and updateSpeedInMem(9, 1000000). OUT_SPEED is written
                            // straight into ifOutSpeedHash for each id.
                            Integer[] intfIdArr = (Integer[]) crit
                                    .getValue();
                            for (int i = 0; i < intfIdArr.length; i++) {
                                if (inSpeed != null) {
                                    NetFlowUtil.getInstance().updateSpeedInMem(
                                            intfIdArr[i], inSpeed);
                                }
                                if (outSpeed != null) {
                                    NetFlowUtil.ifOutSpeedHash.put(intfIdArr[i], outSpeed);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
