/* Stand-in for the host product's (NetFlow Analyzer) DBDumpUtil: bulk-loads a delimited file into a table with
 * PostgreSQL COPY (CopyManager) on the connection it is given. */
package com.adventnet.netflow.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.PGConnection;

public class DBDumpUtil {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.netflow");
    private static final DBDumpUtil INSTANCE = new DBDumpUtil();

    public static DBDumpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * PostgreSQL form: loadDataFromFile(file, table, fieldDelimiter, -, -, -, -, -, conn, "(col1,col2..)" or null, "CSV" or null).
     * The row delimiter, bcp format file, statement, error file arguments belong to the MSSQL form and are not used here.
     * Returns the number of rows loaded.
     */
    public long loadDataFromFile(String fileName, String tableName, String fieldDelimiter, String rowDelimiter, String formatFile,
            Statement stmt, boolean bcp, String errorFile, Connection conn, String columnList, String format) throws Exception {
        String cols = "";
        if (columnList != null && columnList.trim().length() > 0) {
            cols = columnList.trim().startsWith("(") ? columnList.trim() : "(" + columnList.trim() + ")";
        }
        String delim = fieldDelimiter.replace("'", "''");
        String sql = "COPY " + tableName + " " + cols + " FROM STDIN WITH DELIMITER E'" + delim.replace("\t", "\\t") + "'"
                + ("CSV".equalsIgnoreCase(format) ? " CSV" : "");
        LOGGER.log(Level.FINE, "Bulk load {0} : {1}", new Object[]{fileName, sql});
        try (InputStream in = new FileInputStream(fileName)) {
            return conn.unwrap(PGConnection.class).getCopyAPI().copyIn(sql, in);
        }
    }
}
