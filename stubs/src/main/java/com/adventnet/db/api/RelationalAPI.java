/* Stand-in for the host product's (OpManager persistence) RelationalAPI: hands out JDBC connections to the
   configured PostgreSQL database and runs select queries. Settings: system properties nfaee.db.url,
   nfaee.db.user, nfaee.db.password, else ${server.home}/conf/database_params.properties (url, username, password). */
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        String url = System.getProperty("nfaee.db.url");
        String user = System.getProperty("nfaee.db.user");
        String pass = System.getProperty("nfaee.db.password");
        if (url == null) {
            Properties p = new Properties();
            File f = new File(System.getProperty("server.home", "."), "conf" + File.separator + "database_params.properties");
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new SQLException("No database setting: neither nfaee.db.url nor " + f + " (" + e.getMessage() + ")", e);
            }
            url = p.getProperty("url");
            user = p.getProperty("username");
            pass = p.getProperty("password");
        }
        return DriverManager.getConnection(url.trim(), user == null ? null : user.trim(), pass == null ? "" : pass.trim());
    }

    /** Runs the query on the given connection; the DataSet closes its statement when closed. */
    public DataSet executeQuery(SelectQuery query, Connection conn) throws SQLException {
        Statement st = conn.createStatement();
        try {
            return new DataSet(st, st.executeQuery(SQLBuilder.queryLayerSelect(query, new ArrayList<>())));
        } catch (SQLException e) {
            st.close();
            throw e;
        }
    }

    public String getSelectSQL(Query query) {
        return SQLBuilder.queryLayerSelect((SelectQuery) query, new ArrayList<>());
    }
}
