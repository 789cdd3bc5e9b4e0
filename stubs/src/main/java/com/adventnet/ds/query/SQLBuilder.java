/* Part of the persistence stand-in (host product's query-to-SQL layer): turns the query objects of this package
   into PostgreSQL SQL with unquoted identifiers. Criteria values are written as quoted literals, which PostgreSQL
   converts to the compared column's type; UPDATE values go out as parameters. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.nfaee.db.generator.NFAEESQLGenerator;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.UniqueValueHolder;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SQLBuilder {
    private static final String[] OPS = {"=", "<>", "LIKE", "NOT LIKE", ">=", ">", "<=", "<", "IN", "NOT IN"};

    private SQLBuilder() {
    }

    /** The select as the host's query layer runs it: on an Enterprise installation first handed to NFAEE's query
        generator (loaded at the first such select, for the installation's role), which joins and filters it to the
        collector / user devices the current request's NFAEEThreadLocal names (and leaves it as it is else). */
    public static String queryLayerSelect(SelectQuery sq, List<Column> out) {
        boolean enterprise = NFAEEUtil.getInstance().isEnterpriseEdition();
        return select(enterprise ? (SelectQuery) Generator.INSTANCE.getQueryForNFAEE(sq) : sq, out);
    }

    private static final class Generator {
        static final NFAEESQLGenerator INSTANCE = new NFAEESQLGenerator();
    }

    /** SQL of the select; out receives the selected columns in result order ('*' expanded from the metadata). */
    public static String select(SelectQuery sq, List<Column> out) {
        SelectQueryImpl q = (SelectQueryImpl) sq;
        List<String> items = new ArrayList<>();
        List<Column> cols = q.columns.isEmpty() ? List.of(new Column(null, "*")) : q.columns;
        for (Column c : cols) {
            if (!"*".equals(c.columnName) || c.function != null) {
                out.add(c);
                items.add(expr(c) + (c.columnAlias != null ? " AS " + c.columnAlias : ""));
                continue;
            }
            boolean found = false;
            for (Table t : q.tables) {
                if (c.tableAlias != null && !c.tableAlias.equalsIgnoreCase(t.getTableAlias())) {
                    continue;
                }
                found = true;
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
                if (td == null) {
                    items.add(t.getTableAlias() + ".*");
                    continue;
                }
                for (String name : td.getColumnNames()) {
                    Column e = new Column(t.getTableAlias(), name);
                    out.add(e);
                    items.add(expr(e));
                }
            }
            if (!found) {
                items.add(c.tableAlias + ".*");
            }
        }
        StringBuilder sb = new StringBuilder("SELECT ").append(String.join(", ", items)).append(" FROM ").append(from(q.tables.get(0)));
        Set<String> joined = new HashSet<>();
        joined.add(q.tables.get(0).getTableAlias().toLowerCase());
        for (Join j : q.joins) {
            Table joinedTable = joined.contains(j.referenced.getTableAlias().toLowerCase())
                    && !joined.contains(j.base.getTableAlias().toLowerCase()) ? j.base : j.referenced;
            joined.add(joinedTable.getTableAlias().toLowerCase());
            sb.append(j.joinType == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(from(joinedTable)).append(" ON ").append(on(j));
        }
        if (q.criteria != null) {
            sb.append(" WHERE ").append(where(q.criteria));
        }
        if (q.groupBy != null && !q.groupBy.columns.isEmpty()) {
            List<String> g = new ArrayList<>();
            for (Column c : q.groupBy.columns) {
                g.add(expr(c));
            }
            sb.append(" GROUP BY ").append(String.join(", ", g));
        }
        if (!q.sortColumns.isEmpty()) {
            List<String> s = new ArrayList<>();
            for (SortColumn c : q.sortColumns) {
                s.add(expr(c.column) + (c.ascending ? " ASC" : " DESC"));
            }
            sb.append(" ORDER BY ").append(String.join(", ", s));
        }
        if (q.range != null) {
            sb.append(" LIMIT ").append(q.range.numOfObjects).append(" OFFSET ").append(Math.max(q.range.startIndex - 1, 0));
        }
        return sb.toString();
    }

    private static String from(Table t) {
        return t.getTableName().equalsIgnoreCase(t.getTableAlias()) ? t.getTableName() : t.getTableName() + " " + t.getTableAlias();
    }

    static String on(Join j) {
        if (j.criteria != null) {
            return where(j.criteria);
        }
        List<String> eq = new ArrayList<>();
        for (int i = 0; i < j.baseColumns.length; i++) {
            eq.add(j.base.getTableAlias() + "." + j.baseColumns[i] + " = " + j.referenced.getTableAlias() + "." + j.referencedColumns[i]);
        }
        return String.join(" AND ", eq);
    }

    static String expr(Column c) {
        String ref = (c.tableAlias != null ? c.tableAlias + "." : "") + c.columnName;
        if (c.function != null) {
            return c.function + "(" + (c.distinct ? "DISTINCT " : "") + ref + ")";
        }
        return c.distinct ? "DISTINCT " + ref : ref;
    }

    /** SQL condition of the criteria (null for none). */
    public static String where(Criteria c) {
        if (c == null) {
            return null;
        }
        if (c.operator != null) {
            return "(" + where(c.left) + " " + c.operator + " " + where(c.right) + ")";
        }
        String col = expr(c.column);
        Object v = c.value instanceof UniqueValueHolder ? ((UniqueValueHolder) c.value).getValue() : c.value;
        int cmp = c.comparator;
        if (cmp < 0 || cmp >= OPS.length) {
            throw new IllegalArgumentException("Unknown comparator " + cmp + " in criteria on " + col);
        }
        List<Object> list = Criteria.asList(v);
        if (list != null || cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN) {
            boolean not = cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.NOT_IN;
            if (list == null) {
                list = new ArrayList<>();
                list.add(v);
            }
            if (list.isEmpty()) {
                return not ? "1=1" : "1=0";
            }
            List<String> lits = new ArrayList<>();
            for (Object o : list) {
                lits.add(literal(o));
            }
            return col + (not ? " NOT IN (" : " IN (") + String.join(", ", lits) + ")";
        }
        if (v == null && (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL)) {
            return col + (cmp == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
        }
        if (v instanceof Column) {
            return col + " " + OPS[cmp] + " " + expr((Column) v);
        }
        if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE) {
            v = String.valueOf(v).replace('*', '%');
        }
        return col + " " + OPS[cmp] + " " + literal(v);
    }

    /** Tables (aliases) the criteria's columns name. */
    public static Set<String> tablesOf(Criteria c) {
        Set<String> out = new java.util.LinkedHashSet<>();
        if (c != null && c.operator != null) {
            out.addAll(tablesOf(c.left));
            out.addAll(tablesOf(c.right));
        } else if (c != null) {
            for (Object col : new Object[] {c.column, c.value}) {
                if (col instanceof Column && ((Column) col).tableAlias != null) {
                    out.add(((Column) col).tableAlias);
                }
            }
        }
        return out;
    }

    static String literal(Object v) {
        if (v instanceof UniqueValueHolder) {
            v = ((UniqueValueHolder) v).getValue();
        }
        if (v == null) {
            return "NULL";
        }
        String s;
        if (v instanceof BigDecimal) {
            s = ((BigDecimal) v).toPlainString();
        } else if (v instanceof Double || v instanceof Float) {
            s = BigDecimal.valueOf(((Number) v).doubleValue()).toPlainString();
        } else if (v instanceof java.util.Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            s = new Timestamp(((java.util.Date) v).getTime()).toString();
        } else {
            s = v.toString();
        }
        return "'" + s.replace("'", "''") + "'";
    }

    /** UPDATE statement of the query; params receives the new values converted to the columns' types. */
    public static String update(UpdateQuery uq, List<Object> params) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(uq.getTableName());
        List<String> sets = new ArrayList<>();
        for (Object o : uq.getUpdateColumns().entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String col = ((Column) e.getKey()).getColumnName();
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(col);
            sets.add(col + " = ?");
            params.add(cd == null ? e.getValue() : cd.convert(e.getValue()));
        }
        String w = where(uq.getCriteria());
        return "UPDATE " + uq.getTableName() + " SET " + String.join(", ", sets) + (w == null ? "" : " WHERE " + w);
    }

    public static String delete(String tableName, Criteria criteria) {
        String w = where(criteria);
        return "DELETE FROM " + tableName + (w == null ? "" : " WHERE " + w);
    }

    public static String alter(AlterTableQuery aq) {
        AlterTableQueryImpl a = (AlterTableQueryImpl) aq;
        if (a.operation != AlterTableQueryImpl.DELETE_UNIQUE_KEY && a.operation != AlterTableQueryImpl.DELETE_FOREIGN_KEY) {
            throw new IllegalArgumentException("Alter table operation " + a.operation + " is not supported");
        }
        return "ALTER TABLE " + a.tableName + " DROP CONSTRAINT IF EXISTS " + a.constraintName;
    }

    /** Table name of an alias used in the select (null: the base table; the alias itself when no table carries it). */
    public static String tableOf(SelectQuery sq, String alias) {
        if (alias == null) {
            return ((SelectQueryImpl) sq).tables.get(0).getTableName();
        }
        for (Table t : ((SelectQueryImpl) sq).tables) {
            if (t.getTableAlias().equalsIgnoreCase(alias)) {
                return t.getTableName();
            }
        }
        return alias;
    }
}
