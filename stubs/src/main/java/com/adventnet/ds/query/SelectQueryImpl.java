/* Stand-in for the host product's (OpManager persistence) SelectQueryImpl: holds the parts of a select
   (the base table, then tables brought in by joins); toString gives its SQL. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    final List<Table> tables = new ArrayList<>();
    final List<Join> joins = new ArrayList<>();
    final List<Column> columns = new ArrayList<>();
    final List<SortColumn> sortColumns = new ArrayList<>();
    Criteria criteria;
    GroupByClause groupBy;
    Range range;

    public SelectQueryImpl(Table table) {
        tables.add(table);
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
        addTable(join.base);
        addTable(join.referenced);
    }

    private void addTable(Table t) {
        for (Table x : tables) {
            if (x.getTableAlias().equalsIgnoreCase(t.getTableAlias())) {
                return;
            }
        }
        tables.add(t);
    }

    public List getJoins() {
        return new ArrayList<>(joins);
    }

    public List getTableList() {
        return new ArrayList<>(tables);
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setGroupByClause(GroupByClause groupBy) {
        this.groupBy = groupBy;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public String toString() {
        return SQLBuilder.select(this, new ArrayList<>());
    }
}
