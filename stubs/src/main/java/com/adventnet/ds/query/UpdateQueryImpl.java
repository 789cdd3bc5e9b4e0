/* Stand-in for the host product's (OpManager persistence) UpdateQueryImpl: table, new column values (keyed by
   Column) and criteria of an UPDATE; serializable so collectors can send it to the central server. */
package com.adventnet.ds.query;

import java.util.HashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final HashMap<Column, Object> updateColumns = new HashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(new Column(tableName, columnName), value);
    }

    public Map getUpdateColumns() {
        return updateColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String toString() {
        return "UPDATE " + tableName + " SET " + updateColumns + (criteria == null ? "" : " WHERE " + criteria);
    }
}
