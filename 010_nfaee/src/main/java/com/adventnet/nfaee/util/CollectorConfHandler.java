/*
 * Turns the table list read from an XML conf file into tab separated data files, one per conf,
 * base and map table, plus a properties file of column lists, so another installation can load
 * them. getInstance builds the single shared instance and runs reinit once. getAllConfigDetails
 * then opens one connection and calls writeTable for each configured table; writeTable picks rows
 * by a send-by column and builds base and map lines from each conf row through appendMappedRow. On
 * a collector the rows are those above the last sent id in lastSendByIDs, which
 * loadCollBackupConfID fills and updateLastSendByID advances; on the Central Server they are the
 * id ranges of one collector. A failed write removes the files of every table and returns null.
 */
package com.adventnet.nfaee.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nfaee.persistence.CollectorDataTable;
import com.adventnet.nfaee.persistence.ConfDataColumn;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the tables a collector sends to the Central Server (conf/NFAEE/CollectorDataTables.xml),
 * the last id sent of each (CollectorBackUpConfig), and writes their rows as the tab separated files
 * and the metadata that BasicConfHandler.populateCollectorTable loads.
 */
public class CollectorConfHandler {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    static final String CONF_FILE = NFAEEConstants.SERVER_CONF_DIR + "NFAEE" + File.separator + "CollectorDataTables.xml";
    private static final String META_DATA_FILE = "CollectorMetaData.properties";
    /**
     * Placeholder value a mapped column may carry; on the Central Server appendMappedRow hands it
     * to getInsertValue with the collector id instead of reading the conf row.
     */
    private static final String COLL_ID_VALUE = "$_COLLECTOR_ID";
    /**
     * Created lazily by getInstance; the synchronized method keeps two threads from building two
     * instances.
     */
    private static CollectorConfHandler confHandler = null;

    /**
     * Replaced as a whole by reinit, never changed in place; stays empty if the conf file can't be
     * parsed, and holds only the tables read before the failure if parsing stops partway.
     */
    private CollectorDataTable[] collDataTables = new CollectorDataTable[0];
    /**
     * Keys are lower-cased table names, so lookups ignore case. loadCollBackupConfID swaps in a
     * new map, while updateLastSendByID puts into the current one. A table with no entry counts as
     * 0.
     */
    private volatile ConcurrentHashMap<String, Long> lastSendByIDs = new ConcurrentHashMap<String, Long>();

    /**
     * Loads the conf file on the first call only; later calls return the same instance without
     * rereading it, so reinit must be called to pick up changes.
     */
    public static synchronized CollectorConfHandler getInstance() {
        if (confHandler == null) {
            confHandler = new CollectorConfHandler();
            confHandler.reinit();
        }
        return confHandler;
    }

    private CollectorConfHandler() {
    }

    /**
     * Reads the collector tables from the conf file.
     */
    public void reinit() {
        // Tables are gathered in a list and published in one assignment at the end, so readers
        // never see a half-built array.
        ArrayList<CollectorDataTable> tables = new ArrayList<CollectorDataTable>();
        try {
            NodeList tblList = parseConfFile().getElementsByTagName("CollectorDataTable");
            for (int i = 0; i < tblList.getLength(); i++) {
                Element tblElement = (Element) tblList.item(i);
                // SendColumnById is trimmed because it is pasted into the where, order by and
                // getLong calls of writeTable; a missing attribute gives an empty string.
                CollectorDataTable table = new CollectorDataTable(tblElement.getAttribute("ConfTableName"),
                        tblElement.getAttribute("SendColumnById").trim());
                // getElementsByTagName searches all descendants and only the first BaseTableMap is
                // used. Without one, setBaseTable is not called, and writeTable skips the base
                // file.
                NodeList baseList = tblElement.getElementsByTagName("BaseTableMap");
                if (baseList.getLength() > 0) {
                    Element base = (Element) baseList.item(0);
                    table.setBaseTable(base.getAttribute("Name"), getColumns(base));
                }
                NodeList mapList = tblElement.getElementsByTagName("MapTable");
                if (mapList.getLength() > 0) {
                    Element map = (Element) mapList.item(0);
                    table.setMapTable(map.getAttribute("Name"), getColumns(map));
                }
                tables.add(table);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to read " + CONF_FILE, ex);
        }
        collDataTables = tables.toArray(new CollectorDataTable[tables.size()]);
        LOGGER.log(Level.INFO, "CollectorConfHandler tables : {0}", tables);
    }

    /**
     * Turns off external general and parameter entities before parsing, so entity references in
     * the file are not fetched; the path is always CONF_FILE.
     */
    static Document parseConfFile() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return factory.newDocumentBuilder().parse(new File(CONF_FILE));
    }

    /**
     * A Column with a value attribute becomes a fixed-value column, even when the value is empty;
     * otherwise it is built from RefTableName and RefColumnName. Columns keep document order,
     * which sets the field order of every mapped line and of getColumnList.
     */
    private ConfDataColumn[] getColumns(Element tblElement) {
        NodeList colList = tblElement.getElementsByTagName("Column");
        ConfDataColumn[] cols = new ConfDataColumn[colList.getLength()];
        for (int i = 0; i < cols.length; i++) {
            Element col = (Element) colList.item(i);
            if (col.hasAttribute("value")) {
                cols[i] = new ConfDataColumn(col.getAttribute("NAME"), col.getAttribute("value"));
            } else {
                cols[i] = new ConfDataColumn(col.getAttribute("NAME"), col.getAttribute("RefTableName"), col.getAttribute("RefColumnName"));
            }
        }
        return cols;
    }

    public CollectorDataTable[] getCollDataTableList() {
        return collDataTables;
    }

    /**
     * Returns the metadata sent with the collector's table files, or null when the folder holds none.
     */
    public Properties getMetaData(String dirPath) {
        // A missing file and an unreadable one both give null, so callers can't tell them apart.
        File metaFile = new File(dirPath, META_DATA_FILE);
        if (!metaFile.exists()) {
            return null;
        }
        Properties metaData = new Properties();
        try (FileInputStream in = new FileInputStream(metaFile)) {
            metaData.load(in);
            return metaData;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to read " + metaFile, ex);
            return null;
        }
    }

    /**
     * Writes the rows of every collector table into the folder. On a collector: the rows above the last sent
     * id (all rows when isSyncAll), with the metadata file. On the Central Server: all rows of the collector
     * named by NFAEEThreadLocal "collOpt".
     *
     * @return the highest id written per conf table, or null when the tables could not be written.
     */
    public HashMap<String, Long> getAllConfigDetails(String dirPath, boolean isSyncAll) {
        // Stays empty, not null, when no table has rows or when a Central Server request has no
        // collOpt; null is kept for a failed write.
        HashMap<String, Long> sentIDs = new HashMap<String, Long>();
        Integer csCollID = null;
        // On the Central Server csCollID is the collector whose rows are wanted. On a collector it
        // stays null, and that null chooses the SQL criteria, turns off the collector-id
        // substitution and allows the metadata file.
        if (NFAEEUtil.getInstance().isReportingServer()) {
            Object collOpt = NFAEEThreadLocal.get().get("collOpt");
            if (collOpt == null) {
                return sentIDs;
            }
            csCollID = Integer.valueOf(collOpt.toString());
        }
        // The result of mkdirs is ignored; a folder that can't be made shows up later as a write
        // failure inside the try.
        new File(dirPath).mkdirs();
        Properties metaData = new Properties();
        // One statement serves every table; writeTable closes each ResultSet before the next query
        // runs.
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             Statement stmt = conn.createStatement()) {
            for (CollectorDataTable table : collDataTables) {
                long maxID = writeTable(stmt, table, dirPath, isSyncAll, csCollID, metaData);
                // Long.MIN_VALUE marks a table with no rows or an unknown collector. Such a table
                // gets no entry, so passing this map to updateLastSendByID leaves its id
                // unchanged.
                if (maxID != Long.MIN_VALUE) {
                    sentIDs.put(table.getConfTableName(), maxID);
                }
            }
            // Only a collector with at least one non-empty table writes the metadata file; on the
            // Central Server the column lists gathered by writeTable are dropped with the local
            // Properties.
            if (csCollID == null && !sentIDs.isEmpty()) {
                metaData.setProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
                metaData.setProperty("isSyncAll", String.valueOf(isSyncAll));
                try (FileOutputStream out = new FileOutputStream(new File(dirPath, META_DATA_FILE))) {
                    metaData.store(out, "Collector conf data");
                }
            }
            return sentIDs;
        } catch (Exception ex) {
            // Any failure deletes the files of every configured table, including ones already
            // written, and the metadata file, so the folder never keeps a partial set; deleting a
            // missing file just returns false.
            LOGGER.log(Level.SEVERE, "Unable to write the collector tables to " + dirPath, ex);
            for (CollectorDataTable table : collDataTables) {
                new File(dirPath, table.getConfTableFileName()).delete();
                if (table.getBaseTableFileName() != null) {
                    new File(dirPath, table.getBaseTableFileName()).delete();
                }
                if (table.getMapTableFileName() != null) {
                    new File(dirPath, table.getMapTableFileName()).delete();
                }
            }
            new File(dirPath, META_DATA_FILE).delete();
            return null;
        }
    }

    /**
     * Writes the chosen rows of the conf table and the base and map rows built from them.
     *
     * @return the highest send-by id written, Long.MIN_VALUE when no row was written.
     */
    private long writeTable(Statement stmt, CollectorDataTable table, String dirPath, boolean isSyncAll,
            Integer csCollID, Properties metaData) throws Exception {
        String confTable = table.getConfTableName();
        String sendBy = table.getSendByColumn();
        String criteria = "";
        // Example on the Central Server: send-by column ROUTER_ID with router range 100 to 199
        // gives " where ROUTER_ID between 100 and 199"; any other column uses the collector's id
        // generator range.
        if (csCollID != null) {
            CollectorDetails coll = CollectorDetails.getCollDetails(csCollID.intValue());
            // An unknown collector writes nothing for this table, the same result as an empty
            // query.
            if (coll == null) {
                return Long.MIN_VALUE;
            }
            boolean byRouter = "ROUTER_ID".equalsIgnoreCase(sendBy);
            criteria = " where " + sendBy + " between " + (byRouter ? coll.getRouterStart() : coll.getIdGenStart())
                    + " and " + (byRouter ? coll.getRouterEnd() : coll.getIdGenEnd());
        } else if (!isSyncAll) {
            // With last sent id 42, only rows whose send-by value is above 42 are read; isSyncAll
            // leaves criteria empty and sends every row.
            criteria = " where " + sendBy + " > " + getLastSendByID(confTable);
        }
        StringBuilder confData = new StringBuilder();
        StringBuilder baseData = new StringBuilder();
        StringBuilder mapData = new StringBuilder();
        // Long.MIN_VALUE means no row seen yet; the first real id replaces it through Math.max.
        long maxID = Long.MIN_VALUE;
        try (ResultSet rs = stmt.executeQuery("select * from " + confTable + criteria + " order by " + sendBy)) {
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                // The Row is keyed by upper-cased column names, the same case the metadata column
                // list uses.
                Row confRow = new Row(confTable);
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    confRow.set(rsmd.getColumnName(i).toUpperCase(), rs.getObject(i));
                }
                // Each conf row adds one line to each buffer whose table has columns, so line n of
                // the base and map files comes from line n of the conf file.
                appendRow(confData, rs);
                appendMappedRow(baseData, table.getBaseTableColumns(), confRow, csCollID);
                appendMappedRow(mapData, table.getMapTableColumns(), confRow, csCollID);
                // getLong reads the send-by column by name; an SQL NULL reads as 0.
                maxID = Math.max(maxID, rs.getLong(sendBy));
            }
            // With no rows the method returns before any file or metadata entry is written, so an
            // empty table leaves no files.
            if (maxID == Long.MIN_VALUE) {
                return maxID;
            }
            // The list has the form (A,B,C) in result set order, which is the field order of every
            // conf file line.
            StringBuilder colList = new StringBuilder("(");
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                colList.append(i > 1 ? "," : "").append(rsmd.getColumnName(i).toUpperCase());
            }
            metaData.setProperty(confTable, colList.append(")").toString());
        }
        // Files are written only after the whole result set is read; a failure here reaches
        // getAllConfigDetails, which deletes the set.
        writeFile(dirPath, table.getConfTableFileName(), confData);
        if (table.getBaseTableName() != null) {
            writeFile(dirPath, table.getBaseTableFileName(), baseData);
            metaData.setProperty(table.getBaseTableName(), getColumnList(table.getBaseTableColumns()));
        }
        if (table.getMapTableName() != null) {
            writeFile(dirPath, table.getMapTableFileName(), mapData);
            metaData.setProperty(table.getMapTableName(), getColumnList(table.getMapTableColumns()));
        }
        LOGGER.log(Level.INFO, "CollectorConfHandler wrote {0} up to id {1}", new Object[]{confTable, maxID});
        return maxID;
    }

    /**
     * Null columns mean the table has no base or map table, and nothing is appended, not even a
     * line break. Fields are tab separated in column order.
     */
    private void appendMappedRow(StringBuilder data, ConfDataColumn[] cols, Row confRow, Integer csCollID) {
        if (cols == null) {
            return;
        }
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                data.append('\t');
            }
            // on the Central Server the collector id is the one the rows are written for
            if (csCollID != null && COLL_ID_VALUE.equals(cols[i].getColValue())) {
                data.append(cols[i].getInsertValue(COLL_ID_VALUE, csCollID));
            } else {
                data.append(cols[i].getInsertValue(confRow));
            }
        }
        data.append('\n');
    }

    /**
     * Gives the same (A,B,C) form as writeTable, here from the names in the conf file; an empty
     * array gives ().
     */
    private String getColumnList(ConfDataColumn[] cols) {
        StringBuilder colList = new StringBuilder("(");
        for (int i = 0; i < cols.length; i++) {
            colList.append(i > 0 ? "," : "").append(cols[i].getColumnName());
        }
        return colList.append(")").toString();
    }

    /**
     * Appends the current row as one tab separated CSV line: an empty field is NULL, a value holding a
     * tab, quote or line break is quoted.
     */
    static void appendRow(StringBuilder data, ResultSet rs) throws Exception {
        int count = rs.getMetaData().getColumnCount();
        for (int i = 1; i <= count; i++) {
            if (i > 1) {
                data.append('\t');
            }
            // SQL NULL leaves the field empty, while an empty string is written as two quotes,
            // which keeps the two apart: NULL then an empty string gives a tab followed by two
            // quotes.
            String val = rs.getString(i);
            if (val == null) {
                continue;
            }
            if (val.isEmpty() || val.indexOf('\t') >= 0 || val.indexOf('"') >= 0
                    || val.indexOf('\n') >= 0 || val.indexOf('\r') >= 0) {
                // Inner quotes are doubled, so a"b becomes "a""b".
                data.append('"').append(val.replace("\"", "\"\"")).append('"');
            } else {
                data.append(val);
            }
        }
        data.append('\n');
    }

    /**
     * Writes UTF-8 and replaces any file of the same name; the text is built fully in memory
     * first.
     */
    static void writeFile(String dirPath, String fileName, StringBuilder data) throws Exception {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dirPath, fileName)), StandardCharsets.UTF_8)) {
            out.write(data.toString());
        }
    }

    /**
     * Returns the highest id of the table already sent to the Central Server.
     */
    public long getLastSendByID(String confTableName) {
        // The name is lower-cased to match the stored keys. A table never sent gives 0, so the
        // first incremental send takes every row with a send-by id above 0.
        Long sentID = lastSendByIDs.get(confTableName.toLowerCase());
        return (sentID == null) ? 0 : sentID.longValue();
    }

    /**
     * Loads the last sent id of each table from CollectorBackUpConfig.
     */
    public void loadCollBackupConfID() {
        // The map is built aside and swapped in only after every row is read, so a failed load
        // keeps the previous ids.
        ConcurrentHashMap<String, Long> sentIDs = new ConcurrentHashMap<String, Long>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select TABLE_NAME, SENT_ID from CollectorBackUpConfig")) {
            while (rs.next()) {
                sentIDs.put(rs.getString(1).toLowerCase(), rs.getLong(2));
            }
            lastSendByIDs = sentIDs;
            LOGGER.log(Level.INFO, "CollectorConfHandler last sent ids : {0}", sentIDs);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to load CollectorBackUpConfig", ex);
        }
    }

    /**
     * Records the highest id sent of each table, in CollectorBackUpConfig and in memory.
     */
    public void updateLastSendByID(Map<String, Long> sentIDs) throws Exception {
        // Tries an update first and inserts only when no row matched, so each table keeps one row.
        // The table keeps the name's case as given, while the memory key is lower-cased. Each
        // entry's id moves in memory right after its row is written, so a failure on a later entry
        // leaves the earlier ones updated.
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement update = conn.prepareStatement("update CollectorBackUpConfig set SENT_ID = ? where TABLE_NAME = ?");
             PreparedStatement insert = conn.prepareStatement("insert into CollectorBackUpConfig (TABLE_NAME, SENT_ID) values (?, ?)")) {
            for (Map.Entry<String, Long> entry : sentIDs.entrySet()) {
                update.setLong(1, entry.getValue());
                update.setString(2, entry.getKey());
                if (update.executeUpdate() == 0) {
                    insert.setString(1, entry.getKey());
                    insert.setLong(2, entry.getValue());
                    insert.executeUpdate();
                }
                lastSendByIDs.put(entry.getKey().toLowerCase(), entry.getValue());
            }
        }
    }
}
