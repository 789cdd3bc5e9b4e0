/* Stand-in for the host product's (OpManager persistence) DeleteQuery: DELETE from one table by criteria. */
package com.adventnet.ds.query;

public interface DeleteQuery extends Query {
    String getTableName();

    Criteria getCriteria();
}
