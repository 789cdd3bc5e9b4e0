/* Stand-in for the host product's (NetFlow Analyzer) GenerateQuery: the report queries over the collector's
 * 10 minute tables: SrcIf10Min / DstIf10Min (interface traffic) and Conv10Min (IF_ID, SRC_ADDR, DST_ADDR, APP_ID,
 * APP_NAME, PROT_ID, DSCP, OCTETS, PACKETS, COLLECTION_TIME: inbound traffic per conversation), restricted to the
 * managed interfaces and to COLLECTION_TIME in [from, to). */
package com.adventnet.netflow.beans;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;

public class GenerateQuery {

    private static final GenerateQuery INSTANCE = new GenerateQuery();
    static final String CONV_TABLE = "Conv10Min";

    public static GenerateQuery getInstance() {
        return INSTANCE;
    }

    /** The tables holding the base table's data for the period: the base table itself when it exists (name -> name). */
    public LinkedHashMap getLookUpTable(String baseTable, long from, long to, String deviceID, boolean isHourly, boolean isDaily, boolean isRaw) {
        LinkedHashMap<String, String> tables = new LinkedHashMap<String, String>();
        LinkedList<Object> values = new LinkedList<Object>();
        values.add(baseTable);
        if (DBQueryUtil.getInstance().executeQueryForSingleValue("select to_regclass(?)", values) != null) {
            tables.put(baseTable, baseTable);
        }
        return tables;
    }

    public void dropTempView(String view) {
        if (view == null) {
            return;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("drop view if exists " + view);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot drop view " + view, e);
        }
    }

    /** A view over the application traffic (OCTETS, APP_ID, COLLECTION_TIME, IF_ID ...), or null when there is none. */
    public String getAppTable(boolean isAvc, long[] period, String direction) {
        return CommonDBUtil.getInstance().createTempView(getLookUpTable(CONV_TABLE, period[0], period[1], "-1", false, false, false));
    }

    static String window(String alias) {
        return alias + "COLLECTION_TIME >= ? and " + alias + "COLLECTION_TIME < ? and " + alias + "IF_ID in ("
                + DBQueryUtil.getInstance().getSelInterfaceQuery() + ")";
    }

    static LinkedList<Object> period(long from, long to) {
        LinkedList<Object> values = new LinkedList<Object>();
        values.add(new Timestamp(from));
        values.add(new Timestamp(to));
        return values;
    }

    /**
     * Top (lastRow + 1) entries of the report type (Application*, Protocol* or QoS*) by traffic; adds to result
     * one Vector {octets, name} per entry, largest first.
     */
    public void getTopTenCrunch(String type, long from, long to, String deviceID, int lastRow, Vector result, boolean a1, boolean a2,
            int a3, boolean a4, String a5, boolean a6, boolean a7, int a8, int a9, boolean a10, boolean a11, boolean a12,
            boolean a13, boolean a14, String a15, String timeZone) {
        String name = type.startsWith("Protocol") ? "coalesce(p.PROTOCOLNAME, cast(c.PROT_ID as varchar))"
                : type.startsWith("QoS") ? "cast(c.DSCP as varchar)" : "c.APP_NAME";
        String sql = "select sum(c.OCTETS) as oct, " + name + " as entity from " + CONV_TABLE + " c left join ProtocolMap p on p.PROT_ID=c.PROT_ID"
                + " where " + window("c.") + " group by " + name + " order by oct desc limit " + (lastRow + 1);
        result.addAll(DBQueryUtil.getInstance().getResult(sql, 2, period(from, to)));
    }

    /**
     * Top (lastRow + 1) conversations by traffic; adds one Vector per conversation:
     * {source, destination, application, protocol name, protocol id, octets, packets, share of all traffic in %, DSCP}.
     */
    public void getConversationCrunch(String type, String filter, long from, long to, String deviceID, int lastRow, String a1,
            Vector result, boolean a2, int a3, boolean a4, boolean a5, boolean a6, int a7, int a8, boolean a9, boolean a10, String timeZone) {
        long total = DBQueryUtil.getInstance().getLong("select sum(c.OCTETS) from " + CONV_TABLE + " c where " + window("c."), period(from, to));
        String sql = "select c.SRC_ADDR, c.DST_ADDR, c.APP_NAME, p.PROTOCOLNAME, c.PROT_ID, sum(c.OCTETS) as oct, sum(c.PACKETS), c.DSCP from "
                + CONV_TABLE + " c left join ProtocolMap p on p.PROT_ID=c.PROT_ID where " + window("c.")
                + " group by c.SRC_ADDR, c.DST_ADDR, c.APP_NAME, p.PROTOCOLNAME, c.PROT_ID, c.DSCP order by oct desc limit " + (lastRow + 1);
        for (Vector<String> row : DBQueryUtil.getInstance().getResult(sql, 8, period(from, to))) {
            String dscp = row.remove(7);
            row.add(String.valueOf(total == 0 ? 0 : Math.round(Double.parseDouble(row.get(5)) * 100 / total)));
            row.add(dscp);
            result.add(row);
        }
    }
}
