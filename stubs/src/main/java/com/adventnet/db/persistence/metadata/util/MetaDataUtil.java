/* Stand-in for the host product's (OpManager persistence) MetaDataUtil: builds and caches a TableDefinition per
   table from the JDBC metadata of the configured PostgreSQL database (columns, generated columns, keys). */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {
    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();

    /** The table's definition, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        if (tableName == null) {
            return null;
        }
        String key = tableName.toLowerCase();
        TableDefinition td = CACHE.get(key);
        if (td == null) {
            try {
                td = load(key);
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot read the metadata of table " + tableName + ": " + e.getMessage(), e);
            }
            if (td != null) {
                CACHE.put(key, td);
            }
        }
        return td;
    }

    private static TableDefinition load(String table) throws SQLException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            String schema = c.getSchema();
            String esc = md.getSearchStringEscape();
            TableDefinition td = new TableDefinition(table);
            try (ResultSet rs = md.getColumns(null, schema, table.replace("_", esc + "_"), null)) {
                while (rs.next()) {
                    if (!table.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                        continue;
                    }
                    String col = rs.getString("COLUMN_NAME");
                    String def = rs.getString("COLUMN_DEF");
                    UniqueValueGeneration uvg = null;
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT")) || (def != null && def.startsWith("nextval("))) {
                        uvg = new UniqueValueGeneration(sequenceOf(c, table, col, def));
                    }
                    td.addColumnDefinition(new ColumnDefinition(col.toUpperCase(), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), uvg));
                }
            }
            if (td.getColumnNames().isEmpty()) {
                return null;
            }
            Map<Short, String> pk = new java.util.TreeMap<>();
            try (ResultSet rs = md.getPrimaryKeys(null, schema, table)) {
                while (rs.next()) {
                    pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase());
                }
            }
            td.getPrimaryKey().addAll(pk.values());
            try (ResultSet rs = md.getImportedKeys(null, schema, table)) {
                links(rs, "PKTABLE_NAME", "FKCOLUMN_NAME", "PKCOLUMN_NAME", true, td.getLinks());
            }
            try (ResultSet rs = md.getExportedKeys(null, schema, table)) {
                links(rs, "FKTABLE_NAME", "PKCOLUMN_NAME", "FKCOLUMN_NAME", false, td.getLinks());
            }
            return td;
        }
    }

    private static void links(ResultSet rs, String otherTab, String col, String otherCol, boolean toParent, List<TableDefinition.Link> out) throws SQLException {
        Map<String, List<String[]>> byKey = new LinkedHashMap<>();
        while (rs.next()) {
            String key = rs.getString("FK_NAME") + "/" + rs.getString(otherTab);
            byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(new String[] {rs.getString(otherTab),
                    rs.getString(col).toUpperCase(), rs.getString(otherCol).toUpperCase()});
        }
        for (List<String[]> l : byKey.values()) {
            String[] cols = new String[l.size()], others = new String[l.size()];
            for (int i = 0; i < l.size(); i++) {
                cols[i] = l.get(i)[1];
                others[i] = l.get(i)[2];
            }
            out.add(new TableDefinition.Link(l.get(0)[0], cols, others, toParent));
        }
    }

    private static String sequenceOf(Connection c, String table, String col, String def) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT pg_get_serial_sequence(?, ?)")) {
            ps.setString(1, table);
            ps.setString(2, col);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getString(1) != null) {
                    return rs.getString(1);
                }
            }
        }
        // nextval('name'::regclass) default without an owned sequence
        int s = def == null ? -1 : def.indexOf('\'');
        return s < 0 ? null : def.substring(s + 1, def.indexOf('\'', s + 1));
    }
}
