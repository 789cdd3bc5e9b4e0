/* Stand-in for the host product's (OpManager persistence) Join: joins a referenced table to a base table on
   column pairs or on a Criteria; type 1 LEFT, 2 INNER. */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final Table base;
    final Table referenced;
    final String[] baseColumns;
    final String[] referencedColumns;
    final int joinType;
    Criteria criteria;

    public Join(Table base, Table referenced, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.base = base;
        this.referenced = referenced;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public Join(String base, String referenced, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(new Table(base), new Table(referenced), baseColumns, referencedColumns, joinType);
    }

    public Join(String base, String referenced, Criteria criteria, int joinType) {
        this(new Table(base), new Table(referenced), new String[0], new String[0], joinType);
        this.criteria = criteria;
    }

    public String getBaseTableName() {
        return base.getTableName();
    }

    public String getReferencedTableName() {
        return referenced.getTableName();
    }

    public int getNumberOfColumns() {
        return baseColumns.length;
    }

    public String getBaseTableColumn(int i) {
        return baseColumns[i];
    }

    public String getReferencedTableColumn(int i) {
        return referencedColumns[i];
    }

    public int getJoinType() {
        return joinType;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String toString() {
        return (joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + base + " -> " + referenced + " ON " + SQLBuilder.on(this);
    }
}
