/* Stand-in for the host product's (OpManager persistence) Criteria: column <comparator> value (single value,
   array/collection, or another Column), combined with AND/OR. Turned into SQL by SQLBuilder and evaluated in
   memory on Rows (DataObject.getRows(table, criteria)). Immutable: and/or return new Criteria. */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.UniqueValueHolder;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class Criteria implements Serializable {
    final Column column;
    final Object value;
    final int comparator;
    final String operator;
    final Criteria left;
    final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.operator = null;
        this.left = null;
        this.right = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria c) {
        return c == null ? this : new Criteria(this, "AND", c);
    }

    public Criteria and(Column col, Object val, int comp) {
        return and(new Criteria(col, val, comp));
    }

    public Criteria or(Criteria c) {
        return c == null ? this : new Criteria(this, "OR", c);
    }

    public Column getColumn() {
        return operator == null ? column : left.getColumn();
    }

    public Object getValue() {
        return operator == null ? value : left.getValue();
    }

    /** Evaluates the criteria on the row's values (columns looked up by name). */
    public boolean matches(Row row) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object a = row.get(column.getColumnName());
        Object v = value instanceof Column ? row.get(((Column) value).getColumnName()) : value;
        List<Object> list = asList(v);
        switch (comparator) {
            case QueryConstants.EQUAL: case QueryConstants.IN:
                return list != null ? contains(list, a) : compare(a, v) == 0;
            case QueryConstants.NOT_EQUAL: case QueryConstants.NOT_IN:
                return list != null ? !contains(list, a) : compare(a, v) != 0;
            case QueryConstants.LIKE: case QueryConstants.NOT_LIKE:
                boolean m = a != null && v != null && likePattern(v.toString()).matcher(a.toString()).matches();
                return comparator == QueryConstants.LIKE ? m : !m;
            default:
                if (a == null || v == null) {
                    return false;
                }
                int c = compare(a, v);
                return comparator == QueryConstants.GREATER_EQUAL ? c >= 0 : comparator == QueryConstants.GREATER_THAN ? c > 0
                        : comparator == QueryConstants.LESS_EQUAL ? c <= 0 : comparator == QueryConstants.LESS_THAN && c < 0;
        }
    }

    private static Pattern likePattern(String like) {
        String[] parts = like.replace('*', '%').split("%", -1);
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    private static boolean contains(List<Object> list, Object a) {
        for (Object o : list) {
            if (compare(a, o) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Orders two values: numbers numerically (also against numeric strings), nulls first, others by their text. */
    static int compare(Object a, Object b) {
        a = a instanceof UniqueValueHolder ? ((UniqueValueHolder) a).getValue() : a;
        b = b instanceof UniqueValueHolder ? ((UniqueValueHolder) b).getValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The values of an array or collection (byte[] excepted), or null for a single value. */
    static List<Object> asList(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v == null || !v.getClass().isArray() || v instanceof byte[]) {
            return null;
        }
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < Array.getLength(v); i++) {
            l.add(Array.get(v, i));
        }
        return l;
    }

    @Override
    public String toString() {
        return SQLBuilder.where(this);
    }
}
