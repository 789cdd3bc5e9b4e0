/* Stand-in helper for the host product's database access: runs plain SQL with parameters on the connection
   handed out by RelationalAPI (the configured PostgreSQL). Used by the host stand-ins only. */
package com.adventnet.nms.util;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HostDB {

    private HostDB() {
    }

    /** Rows of the query, each a map from lower-case column label to value. */
    public static List<Map<String, Object>> query(String sql, Object... args) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = prepare(conn, sql, args);
                ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
        return rows;
    }

    /** First column of the first row, or null. */
    public static Object value(String sql, Object... args) {
        List<Map<String, Object>> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    public static int update(String sql, Object... args) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = prepare(conn, sql, args)) {
            return ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] args) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }
}
