/* Stand-in for the host product's (OpManager persistence) GroupByClause: the GROUP BY columns of a select. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable {
    final List<Column> columns;

    public GroupByClause(List columns) {
        this.columns = new ArrayList<>(columns);
    }
}
