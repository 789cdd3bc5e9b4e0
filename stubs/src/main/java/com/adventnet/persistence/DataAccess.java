/* Stand-in for the host product's (OpManager persistence) DataAccess: reads rows into DataObjects and writes
   DataObjects, update/delete queries and table changes to the configured PostgreSQL database over JDBC.
   Writes of a DataObject run in one transaction: stored rows deleted from it are deleted, new rows inserted
   (generated column values read back with RETURNING), changed stored rows updated by their stored key. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAccess {

    public static DataObject constructDataObject() throws DataAccessException {
        return new WritableDataObject();
    }

    /** Rows of the select, one Row per table with selected columns (a table's all-null part is left out). */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<Column> cols = new ArrayList<>();
        String sql = sql(() -> SQLBuilder.queryLayerSelect(query, cols));
        Map<String, List<Integer>> byTable = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>();
        for (int i = 0; i < cols.size(); i++) {
            String t = SQLBuilder.tableOf(query, cols.get(i).getTableAlias());
            names.putIfAbsent(t.toLowerCase(), t);
            byTable.computeIfAbsent(t.toLowerCase(), k -> new ArrayList<>()).add(i);
        }
        WritableDataObject d = new WritableDataObject();
        Set<String> seen = new HashSet<>();
        try (Connection c = conn(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                for (Map.Entry<String, List<Integer>> e : byTable.entrySet()) {
                    Row r = new Row(names.get(e.getKey()), false);
                    boolean any = false;
                    for (int i : e.getValue()) {
                        Column col = cols.get(i);
                        Object v = rs.getObject(i + 1);
                        any |= v != null;
                        r.putRaw(col.getColumnAlias() != null ? col.getColumnAlias() : col.getColumnName(), v);
                    }
                    if (any && seen.add(r.key())) {
                        r.markStored();
                        d.rows().add(r);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Query failed: " + sql + ": " + e.getMessage(), e);
        }
        return d;
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return get(Collections.singletonList(tableName), criteria);
    }

    /** Rows of the tables, joined along their foreign keys (and to the tables the criteria names). */
    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        List<String> tables = new ArrayList<>();
        for (Object t : tableNames) {
            tables.add((String) t);
        }
        SelectQuery q = new SelectQueryImpl(new Table(tables.get(0)));
        for (String t : tables) {
            q.addSelectColumn(new Column(t, "*"));
        }
        joinAlongKeys(q, tables, criteria);
        q.setCriteria(criteria);
        return get(q);
    }

    /** Rows of the personality "Base_Pers": table Base and the tables whose foreign keys point at it. */
    static DataObject getForPersonality(String personality, Criteria criteria) throws DataAccessException {
        int cut = personality.toLowerCase().lastIndexOf("_pers");
        String base = cut > 0 ? personality.substring(0, cut) : personality;
        TableDefinition td = requireDef(base);
        SelectQuery q = new SelectQueryImpl(new Table(base));
        q.addSelectColumn(new Column(base, "*"));
        List<String> tables = new ArrayList<>(Collections.singletonList(base));
        for (TableDefinition.Link l : td.getLinks()) {
            if (!l.toParent && !containsIgnoreCase(tables, l.table)) {
                tables.add(l.table);
                q.addSelectColumn(new Column(l.table, "*"));
                q.addJoin(new Join(base, l.table, l.columns, l.otherColumns, Join.LEFT_JOIN));
            }
        }
        joinAlongKeys(q, tables, criteria);
        q.setCriteria(criteria);
        return get(q);
    }

    private static void joinAlongKeys(SelectQuery q, List<String> tables, Criteria criteria) throws DataAccessException {
        List<String> todo = new ArrayList<>(tables);
        for (String t : SQLBuilder.tablesOf(criteria)) {
            if (!containsIgnoreCase(todo, t)) {
                todo.add(t);
            }
        }
        List<String> joined = new ArrayList<>();
        for (Object t : q.getTableList()) {
            joined.add(((Table) t).getTableName());
        }
        boolean progress = true;
        while (progress) {
            progress = false;
            for (String t : todo) {
                if (containsIgnoreCase(joined, t)) {
                    continue;
                }
                for (String base : joined) {
                    TableDefinition td = requireDef(base);
                    for (TableDefinition.Link l : td.getLinks()) {
                        if (l.table.equalsIgnoreCase(t)) {
                            q.addJoin(new Join(base, t, l.columns, l.otherColumns, Join.INNER_JOIN));
                            joined.add(t);
                            progress = true;
                            break;
                        }
                    }
                    if (progress) {
                        break;
                    }
                }
            }
        }
        for (String t : todo) {
            if (!containsIgnoreCase(joined, t)) {
                throw new DataAccessException("No foreign key joins table " + t + " to " + joined);
            }
        }
    }

    private static boolean containsIgnoreCase(List<String> l, String s) {
        for (String x : l) {
            if (x.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /** Inserts every row of the DataObject; generated values are written back into the rows. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return write((WritableDataObject) dataObject, true);
    }

    /** Writes the DataObject's deletions, new rows and changed rows. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return write((WritableDataObject) dataObject, false);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        if (query.getUpdateColumns().isEmpty()) {
            return 0;
        }
        List<Object> params = new ArrayList<>();
        return execute(sql(() -> SQLBuilder.update(query, params)), params);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        return execute(sql(() -> SQLBuilder.delete(tableName, criteria)), Collections.emptyList());
    }

    static int delete(DeleteQuery query) throws DataAccessException {
        return delete(query.getTableName(), query.getCriteria());
    }

    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        execute(sql(() -> SQLBuilder.alter(query)), Collections.emptyList());
    }

    private interface SqlSource {
        String get();
    }

    private static String sql(SqlSource s) throws DataAccessException {
        try {
            return s.get();
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static Connection conn() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }

    private static TableDefinition requireDef(String table) throws DataAccessException {
        TableDefinition td;
        try {
            td = MetaDataUtil.getTableDefinitionByName(table);
        } catch (IllegalStateException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        if (td == null) {
            throw new DataAccessException("No table " + table + " in the database");
        }
        return td;
    }

    private static int execute(String sql, List<Object> params) throws DataAccessException {
        try (Connection c = conn(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Statement failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            v = v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).value : v;
            if (v instanceof byte[]) {
                ps.setBytes(i + 1, (byte[]) v);
            } else {
                ps.setObject(i + 1, v instanceof Character ? v.toString() : v);
            }
        }
    }

    private static DataObject write(WritableDataObject d, boolean addAll) throws DataAccessException {
        List<UniqueValueHolder> resolved = new ArrayList<>();
        try (Connection c = conn()) {
            c.setAutoCommit(false);
            try {
                if (!addAll) {
                    // children before their parents
                    List<Row> deleted = new ArrayList<>(d.deletedRows());
                    Collections.reverse(deleted);
                    deleted.sort(Comparator.comparingInt((Row r) -> -keyDepth(r.getTableName(), new HashSet<>())));
                    for (Row r : deleted) {
                        List<Object> p = new ArrayList<>();
                        run(c, "DELETE FROM " + r.getTableName() + " WHERE " + identity(r, p), p);
                    }
                }
                List<Row> pending = new ArrayList<>();
                for (Row r : d.rows()) {
                    if (addAll || r.isNew()) {
                        pending.add(r);
                    }
                }
                // parents before their children
                pending.sort(Comparator.comparingInt((Row r) -> keyDepth(r.getTableName(), new HashSet<>())));
                while (!pending.isEmpty()) {
                    List<Row> later = new ArrayList<>();
                    for (Row r : pending) {
                        if (r.hasUnresolvedReference()) {
                            later.add(r);
                        } else {
                            insert(c, r, resolved);
                        }
                    }
                    if (later.size() == pending.size()) {
                        throw new DataAccessException("Rows refer to generated values no row of the DataObject produces: " + later);
                    }
                    pending = later;
                }
                for (Row r : addAll ? Collections.<Row>emptyList() : d.rows()) {
                    List<String> changed = r.isNew() ? Collections.emptyList() : r.changedColumns();
                    if (!changed.isEmpty()) {
                        List<Object> p = new ArrayList<>();
                        List<String> sets = new ArrayList<>();
                        for (String col : changed) {
                            sets.add(col + " = ?");
                            p.add(r.raw(col));
                        }
                        String where = identity(r, p);
                        run(c, "UPDATE " + r.getTableName() + " SET " + String.join(", ", sets) + " WHERE " + where, p);
                    }
                }
                c.commit();
            } catch (SQLException | RuntimeException | DataAccessException e) {
                c.rollback();
                for (UniqueValueHolder h : resolved) {
                    h.value = null;
                }
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Write failed: " + e.getMessage(), e);
        }
        for (Row r : d.rows()) {
            r.markStored();
        }
        d.deletedRows().clear();
        return d;
    }

    /** How many foreign keys deep a table stands below the tables it refers to (0 for a table with no parents). */
    private static int keyDepth(String table, Set<String> seen) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        int depth = 0;
        if (td != null && seen.add(table.toUpperCase())) {
            for (TableDefinition.Link link : td.getLinks()) {
                if (link.toParent && !seen.contains(link.table.toUpperCase())) {
                    depth = Math.max(depth, 1 + keyDepth(link.table, seen));
                }
            }
            seen.remove(table.toUpperCase());
        }
        return depth;
    }

    private static void run(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + " " + params + "]", e.getSQLState(), e);
        }
    }

    /** WHERE condition selecting the stored row: its stored primary key, else all its stored columns. */
    private static String identity(Row r, List<Object> params) throws DataAccessException {
        TableDefinition td = requireDef(r.getTableName());
        List<String> keys = new ArrayList<>(td.getPrimaryKey());
        if (keys.isEmpty() || !r.orig.keySet().containsAll(keys)) {
            keys.clear();
            for (String k : r.orig.keySet()) {
                if (td.getColumnDefinitionByName(k) != null) {
                    keys.add(k);
                }
            }
        }
        if (keys.isEmpty()) {
            throw new DataAccessException("Row " + r + " has no stored value to find it by");
        }
        List<String> cond = new ArrayList<>();
        for (String k : keys) {
            Object v = r.orig.get(k);
            if (v == null) {
                cond.add(k + " IS NULL");
            } else {
                cond.add(k + " = ?");
                params.add(v);
            }
        }
        return String.join(" AND ", cond);
    }

    private static void insert(Connection c, Row r, List<UniqueValueHolder> resolved) throws SQLException, DataAccessException {
        TableDefinition td = requireDef(r.getTableName());
        List<String> cols = new ArrayList<>();
        List<String> generated = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (String col : td.getColumnNames()) {
            Object v = r.raw(col);
            v = v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).value : v;
            if (v != null) {
                cols.add(col);
                vals.add(v);
            } else if (td.getColumnDefinitionByName(col).getUniqueValueGeneration() != null) {
                generated.add(col);
            }
        }
        String sql = "INSERT INTO " + r.getTableName() + (cols.isEmpty() ? " DEFAULT VALUES"
                : " (" + String.join(", ", cols) + ") VALUES (" + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")");
        if (generated.isEmpty()) {
            run(c, sql, vals);
            return;
        }
        try {
            SequenceGeneratorRepository.initGeneratorValues(td); // the generators position the sequences before first use
        } catch (PersistenceException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        sql += " RETURNING " + String.join(", ", generated);
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, vals);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return; // a trigger skipped the insert
                }
                for (int i = 0; i < generated.size(); i++) {
                    Object g = rs.getObject(i + 1);
                    Object old = r.raw(generated.get(i));
                    if (old instanceof UniqueValueHolder) {
                        ((UniqueValueHolder) old).value = g;
                        resolved.add((UniqueValueHolder) old);
                    } else {
                        r.putRaw(generated.get(i), g);
                    }
                }
            }
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + " " + vals + "]", e.getSQLState(), e);
        }
    }
}
