/* Stand-in for the host product's (OpManager persistence) UniqueValueHolder: stands for the value the database
   will generate for a column of a new Row (sequence/identity); other rows may hold it as a reference, and it
   carries the generated value once the owning row is inserted. */
package com.adventnet.persistence;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable {
    final String tableName;
    final String columnName;
    Object value;

    UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public Object getValue() {
        return value;
    }

    /** Serialized as the generated value (null while unknown, so the receiver's insert generates its own). */
    private Object writeReplace() {
        return value;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "<generated " + tableName + "." + columnName + ">";
    }
}
