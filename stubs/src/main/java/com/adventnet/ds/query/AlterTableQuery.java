/* Stand-in for the host product's (OpManager persistence) AlterTableQuery: a change of a table's structure. */
package com.adventnet.ds.query;

public interface AlterTableQuery extends Query {
    void setConstraintName(String constraintName);
}
