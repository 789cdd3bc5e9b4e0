/* Stand-in for the host product's (OpManager persistence) DataObject: rows of one or more tables (table names
   matched case-insensitively) plus the rows deleted from it; DataAccess.update writes those changes. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.io.Serializable;
import java.util.Iterator;

public interface DataObject extends Serializable, Cloneable {
    void addRow(Row row) throws DataAccessException;

    /** Takes the row's values as the new values of the row with the same key. */
    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    /** Deletes the table's rows the criteria matches (all of them when criteria is null). */
    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    /** The inserts, updates and deletes that turn this DataObject into the other one. */
    DataObject diff(DataObject other) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    boolean isEmpty();

    int size(String tableName) throws DataAccessException;

    Object clone();

    void append(DataObject other) throws DataAccessException;
}
