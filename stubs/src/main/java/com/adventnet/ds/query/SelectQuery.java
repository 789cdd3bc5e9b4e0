/* Stand-in for the host product's (OpManager persistence) SelectQuery: tables, joins, selected columns, criteria,
   grouping, sorting and range of a select; SQLBuilder turns it into SQL. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    List getJoins();

    List getTableList();

    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    void setGroupByClause(GroupByClause groupBy);

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);
}
