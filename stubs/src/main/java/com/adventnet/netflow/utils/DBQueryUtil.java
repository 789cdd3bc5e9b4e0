/* Stand-in for the host product's (NetFlow Analyzer) DBQueryUtil: runs the given SQL on the configured
 * PostgreSQL through RelationalAPI and hands the rows back as strings. */
package com.adventnet.netflow.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueryUtil {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.netflow");
    private static final DBQueryUtil INSTANCE = new DBQueryUtil();

    public static DBQueryUtil getInstance() {
        return INSTANCE;
    }

    /** Binds the values in order to the '?' of the statement; a null list binds nothing. */
    public static void setStmtValues(Connection conn, PreparedStatement stmt, LinkedList values) throws SQLException {
        if (values == null) {
            return;
        }
        int i = 1;
        for (Object val : values) {
            stmt.setObject(i++, val);
        }
    }

    /** Rows of the query, each a Vector of the first colNo columns as strings; empty (never null) on error. */
    public Vector<Vector<String>> getResult(String query, int colNo, LinkedList values) {
        Vector<Vector<String>> result = new Vector<Vector<String>>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {
            setStmtValues(conn, stmt, values);
            try (ResultSet rs = stmt.executeQuery()) {
                int cols = Math.min(colNo, rs.getMetaData().getColumnCount());
                while (rs.next()) {
                    Vector<String> row = new Vector<String>();
                    for (int i = 1; i <= cols; i++) {
                        row.add(rs.getString(i));
                    }
                    result.add(row);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Query failed: " + query, e);
        }
        return result;
    }

    /** The first column of the first row as a long, 0 when there is no row or value. */
    public long getLong(String query, LinkedList values) {
        String val = executeQueryForSingleValue(query, values);
        return val == null ? 0L : (long) Double.parseDouble(val);
    }

    /** The first column of the first row, or null. */
    public String executeQueryForSingleValue(String query, LinkedList values) {
        Vector<Vector<String>> rows = getResult(query, 1, values);
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    /** Rows of a two column query, each an ArrayList {column1, column2}. */
    public ArrayList<ArrayList<String>> execForTwoColumns(String query) {
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        for (Vector<String> row : getResult(query, 2, null)) {
            rows.add(new ArrayList<String>(row));
        }
        return rows;
    }

    /** Sub-query of the interfaces reports cover: the managed (STATE 0) ones. */
    public String getSelInterfaceQuery() {
        return "select INTERFACE_ID from NetFlow_Interface where STATE=0";
    }

    /**
     * Runs "select IF, sum(value), min(time), max(time) ... group by IF" and returns interface id (string) ->
     * TimeValue(sum, first time, last time).
     */
    public Hashtable<String, TimeValue> getTrafficForInterfaces(String query, LinkedList values) {
        Hashtable<String, TimeValue> traffic = new Hashtable<String, TimeValue>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {
            setStmtValues(conn, stmt, values);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    traffic.put(rs.getString(1), new TimeValue(rs.getDouble(2), rs.getTimestamp(3), rs.getTimestamp(4)));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Query failed: " + query, e);
        }
        return traffic;
    }

    /** Login name -> Properties {NFADECSUserID}; every login for userId -1, else that user's. */
    public HashMap<String, Properties> execForUname(Long userId) {
        LinkedList<Object> values = new LinkedList<Object>();
        String query = "select NAME, USER_ID from AaaLogin";
        if (userId != null && userId != -1L) {
            query += " where USER_ID=?";
            values.add(userId);
        }
        HashMap<String, Properties> users = new HashMap<String, Properties>();
        for (Vector<String> row : getResult(query, 2, values)) {
            Properties prop = new Properties();
            prop.put("NFADECSUserID", row.get(1));
            users.put(row.get(0), prop);
        }
        return users;
    }

    /**
     * The device group configuration (the first group in GroupInfo) as the collectors take it:
     * GroupID, GroupName, GroupDesc, Action and criteria (String[] ROUTER_NAME, START_ADDR, END_ADDR, NETMASK, ISINCLUDE).
     */
    public HashMap getAllDevGrpDetails() {
        Vector<Vector<String>> groups = getResult("select GROUP_ID, GROUP_NAME, GROUP_DESC, ACTION from GroupInfo order by GROUP_ID", 4, null);
        if (groups.isEmpty()) {
            return null;
        }
        Vector<String> grp = groups.get(0);
        HashMap<String, Object> details = new HashMap<String, Object>();
        details.put("GroupID", Integer.valueOf(grp.get(0)));
        details.put("GroupName", grp.get(1));
        details.put("GroupDesc", grp.get(2));
        details.put("Action", grp.get(3) == null ? null : Integer.valueOf(grp.get(3)));
        LinkedList<Object> values = new LinkedList<Object>();
        values.add(Integer.valueOf(grp.get(0)));
        ArrayList<String[]> criteria = new ArrayList<String[]>();
        for (Vector<String> row : getResult("select ROUTER_NAME, START_ADDR, END_ADDR, NETMASK, ISINCLUDE from GroupCriteriaMap where GROUP_ID=?", 5, values)) {
            criteria.add(row.toArray(new String[0]));
        }
        details.put("criteria", criteria);
        return details;
    }
}
