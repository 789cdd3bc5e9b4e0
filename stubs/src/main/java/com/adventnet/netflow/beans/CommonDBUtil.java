/* Stand-in for the host product's (NetFlow Analyzer) CommonDBUtil: a view over the lookup tables of one
 * report, so a query reads them as one table (GenerateQuery.dropTempView removes it). */
package com.adventnet.netflow.beans;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CommonDBUtil {

    private static final CommonDBUtil INSTANCE = new CommonDBUtil();
    private static final AtomicLong COUNTER = new AtomicLong();

    public static CommonDBUtil getInstance() {
        return INSTANCE;
    }

    /** Creates a view uniting the tables (the map's values); returns its name, or null when there is no table. */
    public String createTempView(LinkedHashMap tables) {
        if (tables == null || tables.isEmpty()) {
            return null;
        }
        String view = "NFTmpView_" + System.currentTimeMillis() + "_" + COUNTER.incrementAndGet();
        StringBuilder sql = new StringBuilder("create view ").append(view).append(" as ");
        String sep = "";
        for (Object table : tables.values()) {
            sql.append(sep).append("select * from ").append(table);
            sep = " union all ";
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sql.toString());
            return view;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create view " + sql, e);
        }
    }
}
