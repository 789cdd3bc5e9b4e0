/* Stand-in for the host product's (OpManager persistence) WritableDataObject: the DataObject kept in memory as a
   list of rows (insertion order) and a list of stored rows deleted from it. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WritableDataObject implements DataObject {
    private ArrayList<Row> rows = new ArrayList<>();
    private ArrayList<Row> deleted = new ArrayList<>();

    public WritableDataObject() {
    }

    public WritableDataObject(Iterator rows) throws DataAccessException {
        while (rows.hasNext()) {
            addRow((Row) rows.next());
        }
    }

    List<Row> rows() {
        return rows;
    }

    List<Row> deletedRows() {
        return deleted;
    }

    private List<Row> of(String tableName) {
        List<Row> l = new ArrayList<>();
        for (Row r : rows) {
            if (r.getTableName().equalsIgnoreCase(tableName)) {
                l.add(r);
            }
        }
        return l;
    }

    /** The row itself, else the row of the same table with the same key. */
    private Row find(Row row) {
        for (Row r : rows) {
            if (r == row) {
                return r;
            }
        }
        String k = row.key();
        for (Row r : rows) {
            if (r.key().equals(k)) {
                return r;
            }
        }
        return null;
    }

    public void addRow(Row row) throws DataAccessException {
        for (Row r : rows) {
            if (r == row) {
                return;
            }
        }
        rows.add(row);
    }

    public void updateRow(Row row) throws DataAccessException {
        Row r = find(row);
        if (r == null) {
            throw new DataAccessException("No row with the key of " + row + " in this DataObject");
        }
        if (r != row) {
            r.values = new HashMap<>(row.values);
        }
    }

    public void deleteRow(Row row) throws DataAccessException {
        Row r = find(row);
        if (r == null) {
            throw new DataAccessException("No row with the key of " + row + " in this DataObject");
        }
        rows.remove(r);
        if (!r.isNew()) {
            deleted.add(r);
        }
    }

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : of(tableName)) {
            if (criteria == null || criteria.matches(r)) {
                deleteRow(r);
            }
        }
    }

    public DataObject diff(DataObject other) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        Map<String, Row> mine = new LinkedHashMap<>();
        for (Row r : rows) {
            mine.put(r.key(), r);
        }
        Set<String> seen = new HashSet<>();
        for (Row r : ((WritableDataObject) other).rows) {
            String k = r.key();
            if (!seen.add(k)) {
                continue;
            }
            Row m = mine.get(k);
            Row c = r.copy();
            // an update takes the other row's values over this row's, a row only in the other one is inserted
            c.orig = m == null ? null : new HashMap<>(m.values);
            if (m != null && c.changedColumns().isEmpty()) {
                continue;
            }
            d.rows.add(c);
        }
        for (Map.Entry<String, Row> e : mine.entrySet()) {
            if (!seen.contains(e.getKey()) && !e.getValue().isNew()) {
                d.deleted.add(e.getValue().copy());
            }
        }
        return d;
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        List<Row> l = of(tableName);
        if (l.isEmpty()) {
            throw new DataAccessException("No row of table " + tableName + " in this DataObject");
        }
        return l.get(0);
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        return getFirstRow(tableName).get(columnName);
    }

    public Row getRow(String tableName) throws DataAccessException {
        List<Row> l = of(tableName);
        return l.isEmpty() ? null : l.get(0);
    }

    public Iterator<Row> getRows(String tableName) throws DataAccessException {
        return of(tableName).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> l = of(tableName);
        if (criteria != null) {
            l.removeIf(r -> !criteria.matches(r));
        }
        return l.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int size(String tableName) throws DataAccessException {
        return of(tableName).size();
    }

    public Object clone() {
        WritableDataObject d = new WritableDataObject();
        for (Row r : rows) {
            d.rows.add(r.copy());
        }
        for (Row r : deleted) {
            d.deleted.add(r.copy());
        }
        return d;
    }

    public void append(DataObject other) throws DataAccessException {
        WritableDataObject o = (WritableDataObject) other;
        for (Row r : o.rows) {
            addRow(r);
        }
        deleted.addAll(o.deleted);
    }

    /** Adds the other's rows; a row with the key of one already here replaces its values. */
    public void merge(DataObject other) throws DataAccessException {
        Map<String, Row> here = new HashMap<>();
        for (Row r : rows) {
            here.put(r.key(), r);
        }
        for (Row r : ((WritableDataObject) other).rows) {
            Row m = here.get(r.key());
            if (m == null) {
                rows.add(r);
                here.put(r.key(), r);
            } else if (m != r) {
                m.values = new HashMap<>(r.values);
            }
        }
    }

    @Override
    public String toString() {
        return "DataObject" + rows + (deleted.isEmpty() ? "" : " deleted" + deleted);
    }
}
