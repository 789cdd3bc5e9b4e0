/* Stand-in for the host product's (OpManager persistence) Row: the values of one row of a table, by column name
   (case-insensitive) or by 1-based position in the table's column order, with columns and primary key taken from
   the database metadata. A new row holds a UniqueValueHolder in each generated column until it is inserted;
   a row read from the database remembers the stored values, so DataAccess.update writes only what changed. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

public class Row implements Serializable {
    private final String tableName;
    HashMap<String, Object> values = new HashMap<>();
    /** values as stored in the database; null while the row is not stored */
    HashMap<String, Object> orig;
    private transient TableDefinition td;
    private transient boolean tdRead;

    public Row(String tableName) {
        this(tableName, true);
    }

    Row(String tableName, boolean fresh) {
        this.tableName = tableName;
        TableDefinition d = def();
        if (fresh && d != null) {
            for (String c : d.getColumnNames()) {
                if (d.getColumnDefinitionByName(c).getUniqueValueGeneration() != null) {
                    values.put(c, new UniqueValueHolder(tableName, c));
                }
            }
        }
    }

    TableDefinition def() {
        if (!tdRead) {
            td = MetaDataUtil.getTableDefinitionByName(tableName);
            tdRead = true;
        }
        return td;
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getColumns() {
        return def() != null ? td.getColumnNames() : new ArrayList<>(values.keySet());
    }

    public List<String> getPKColumns() {
        return def() != null ? new ArrayList<>(td.getPrimaryKey()) : new ArrayList<>();
    }

    /** The value; binary columns come as a fresh InputStream, a generated value once known as the value itself. */
    public Object get(String columnName) {
        Object v = values.get(columnName.toUpperCase());
        if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).value != null) {
            return ((UniqueValueHolder) v).value;
        }
        return v instanceof byte[] ? new ByteArrayInputStream((byte[]) v) : v;
    }

    public Object get(int index) {
        return get(nameAt(index));
    }

    public void set(String columnName, Object value) {
        String key = columnName.toUpperCase();
        if (def() != null) {
            ColumnDefinition cd = td.getColumnDefinitionByName(key);
            if (cd == null) {
                throw new IllegalArgumentException("Table " + tableName + " has no column " + columnName);
            }
            value = value instanceof UniqueValueHolder ? value : cd.convert(value);
        }
        values.put(key, value);
    }

    public void set(int index, Object value) {
        set(nameAt(index), value);
    }

    /** Sets the columns in table order from the list's values. */
    public void setAll(List columnValues) {
        for (int i = 0; i < columnValues.size(); i++) {
            set(i + 1, columnValues.get(i));
        }
    }

    private String nameAt(int index) {
        List<String> cols = getColumns();
        if (index < 1 || index > cols.size()) {
            throw new IllegalArgumentException("Table " + tableName + " has no column number " + index);
        }
        return cols.get(index - 1);
    }

    Object raw(String col) {
        return values.get(col.toUpperCase());
    }

    void putRaw(String col, Object v) {
        values.put(col.toUpperCase(), v);
    }

    boolean isNew() {
        return orig == null;
    }

    /** Records the current values as the stored ones (generated values replace their holders). */
    void markStored() {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).value != null) {
                e.setValue(((UniqueValueHolder) e.getValue()).value);
            }
        }
        orig = new HashMap<>(values);
    }

    /** True while a value refers to a generated value of another row that is not inserted yet. */
    boolean hasUnresolvedReference() {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder) {
                UniqueValueHolder h = (UniqueValueHolder) e.getValue();
                if (h.value == null && !(h.tableName.equalsIgnoreCase(tableName) && h.columnName.equals(e.getKey()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Table columns whose value differs from the stored one. */
    List<String> changedColumns() {
        List<String> out = new ArrayList<>();
        TreeSet<String> keys = new TreeSet<>(values.keySet());
        keys.addAll(orig.keySet());
        for (String k : keys) {
            if ((def() == null || td.getColumnDefinitionByName(k) != null) && !same(values.get(k), orig.get(k))) {
                out.add(k);
            }
        }
        return out;
    }

    Row copy() {
        Row r = new Row(tableName, false);
        r.values = new HashMap<>(values);
        r.orig = orig == null ? null : new HashMap<>(orig);
        return r;
    }

    /** Identity of the row: its primary-key values when all are present, else all its non-null values. */
    String key() {
        List<String> pk = getPKColumns();
        StringBuilder sb = new StringBuilder(tableName.toLowerCase()).append('\u0002');
        if (!pk.isEmpty() && values.keySet().containsAll(pk)) {
            for (String c : pk) {
                Object v = values.get(c);
                if (v instanceof UniqueValueHolder) {
                    v = ((UniqueValueHolder) v).value;
                    if (v == null) {
                        return sb.append("#new").append(System.identityHashCode(this)).toString();
                    }
                }
                sb.append(norm(v)).append('\u0001');
            }
            return sb.toString();
        }
        for (String c : new TreeSet<>(values.keySet())) {
            if (values.get(c) != null) {
                sb.append(c).append('=').append(norm(values.get(c))).append('\u0001');
            }
        }
        return sb.toString();
    }

    private static String norm(Object v) {
        if (v instanceof Number) {
            try {
                return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                return v.toString();
            }
        }
        return v instanceof byte[] ? Arrays.toString((byte[]) v) : String.valueOf(v);
    }

    static boolean same(Object a, Object b) {
        a = a instanceof UniqueValueHolder && ((UniqueValueHolder) a).value != null ? ((UniqueValueHolder) a).value : a;
        b = b instanceof UniqueValueHolder && ((UniqueValueHolder) b).value != null ? ((UniqueValueHolder) b).value : b;
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return norm(a).equals(norm(b));
        }
        return Objects.equals(a, b);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(tableName).append('{');
        List<String> cols = new ArrayList<>(getColumns());
        for (String k : values.keySet()) {
            if (!cols.contains(k)) {
                cols.add(k);
            }
        }
        for (String c : cols) {
            Object v = values.get(c);
            sb.append(c).append('=').append(v instanceof byte[] ? "<" + ((byte[]) v).length + " bytes>" : v).append(", ");
        }
        return (cols.isEmpty() ? sb : sb.delete(sb.length() - 2, sb.length())).append('}').toString();
    }
}
