/* Stand-in for the host product's (OpManager persistence) DeleteQueryImpl: the table (and optional criteria)
   whose rows a delete removes; without criteria every row goes. */
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
