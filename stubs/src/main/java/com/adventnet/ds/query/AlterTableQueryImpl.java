/* Stand-in for the host product's (OpManager persistence) AlterTableQueryImpl: table, operation code and
   constraint name of an ALTER TABLE. Operations done here: 5 drop a unique key, 7 drop a foreign key. */
package com.adventnet.ds.query;

public class AlterTableQueryImpl implements AlterTableQuery {
    static final int DELETE_UNIQUE_KEY = 5;
    static final int DELETE_FOREIGN_KEY = 7;

    final String tableName;
    final int operation;
    String constraintName;

    public AlterTableQueryImpl(String tableName, int operation) {
        this.tableName = tableName;
        this.operation = operation;
    }

    public void setConstraintName(String constraintName) {
        this.constraintName = constraintName;
    }
}
