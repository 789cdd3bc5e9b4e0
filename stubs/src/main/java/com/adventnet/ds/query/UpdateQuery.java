/* Stand-in for the host product's (OpManager persistence) UpdateQuery: UPDATE of one table's columns by criteria. */
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {
    String getTableName();

    Map getUpdateColumns();

    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);
}
