/* Stand-in for the host product's (OpManager persistence) Table: a table of a query; its alias is its name. */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable {
    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableName;
    }

    @Override
    public String toString() {
        return tableName;
    }
}
