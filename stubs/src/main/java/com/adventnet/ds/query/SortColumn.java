/* Stand-in for the host product's (OpManager persistence) SortColumn: ORDER BY column, ascending or descending. */
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable {
    final Column column;
    final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }
}
