/* Stand-in for the host product's (OpManager persistence) DataSet: a forward-only view of a select's JDBC result. */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {
    private final Statement statement;
    private final ResultSet rs;

    public DataSet(Statement statement, ResultSet rs) {
        this.statement = statement;
        this.rs = rs;
    }

    public boolean next() throws SQLException {
        return rs.next();
    }

    public String getAsString(String columnName) throws SQLException {
        return rs.getString(columnName);
    }

    public void close() throws SQLException {
        try {
            rs.close();
        } finally {
            statement.close();
        }
    }
}
