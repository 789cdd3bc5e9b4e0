/* Stand-in for the host product's (OpManager persistence) Column: a (table alias, column) reference of a query,
   optionally with an aggregate (count, max), DISTINCT and a result alias. Names compare case-insensitively. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Objects;

public class Column implements Serializable {
    String tableAlias;
    String columnName;
    String columnAlias;
    String function;
    boolean distinct;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    private Column derive(String fn, boolean dist) {
        Column c = new Column(tableAlias, columnName);
        c.columnAlias = columnAlias;
        c.function = fn;
        c.distinct = dist;
        return c;
    }

    public Column count() {
        return derive("COUNT", distinct);
    }

    public Column maximum() {
        return derive("MAX", distinct);
    }

    public Column distinct() {
        return derive(function, true);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    private static String low(String s) {
        return s == null ? null : s.toLowerCase();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return Objects.equals(low(tableAlias), low(c.tableAlias)) && Objects.equals(low(columnName), low(c.columnName))
                && Objects.equals(function, c.function) && distinct == c.distinct;
    }

    @Override
    public int hashCode() {
        return Objects.hash(low(tableAlias), low(columnName), function, distinct);
    }

    @Override
    public String toString() {
        return SQLBuilder.expr(this);
    }
}
