package com.adventnet.nfaee.dashboard;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This class gives the newest top dashboard table of a type for a time frame.
 * The Central Server loads each collector top dashboard file into the table
 * <Type><DashType>_<EndTime> (e.g. TopAppLstHr_1700000400000) and lists it with its
 * END_INDEX in the meta table of the time frame:
 * LastHour/Hourly -> TopDboardMetaTable (LstHr), Last6Hour/6Hour -> TopDboard6HourMetaTable (Lst6Hr),
 * Last24Hour/Daily -> TopDboard24HourMetaTable (Lst24Hr).
 */

public class TopDBoardUtil
{

    private static TopDBoardUtil topDBoardUtil = null;
    private static final Logger NFLOGGER = Logger.getLogger("com.adventnet.nfaee");

    private TopDBoardUtil()
    {

    }

    public static TopDBoardUtil getInstance()
    {
        if (topDBoardUtil == null) {
            topDBoardUtil = new TopDBoardUtil();
        }
        return topDBoardUtil;
    }

    /**
     * This method gives the name of the newest (highest END_INDEX) table of the given type
     * for the time frame, or null when there is none.
     *
     * @param type      table type, e.g. TopApp, TopConv, IntfTraffLH
     * @param timeframe LastHour/Hourly, Last6Hour/6Hour or Last24Hour/Daily
     *
     * @return
     */
    public String getTableName(String type, String timeframe)
    {
        String metaTable = null;
        String dashType = null;
        if ("LastHour".equalsIgnoreCase(timeframe) || "Hourly".equalsIgnoreCase(timeframe)) {
            metaTable = "TopDboardMetaTable";
            dashType = "LstHr";
        } else if ("Last6Hour".equalsIgnoreCase(timeframe) || "6Hour".equalsIgnoreCase(timeframe)) {
            metaTable = "TopDboard6HourMetaTable";
            dashType = "Lst6Hr";
        } else if ("Last24Hour".equalsIgnoreCase(timeframe) || "Daily".equalsIgnoreCase(timeframe)) {
            metaTable = "TopDboard24HourMetaTable";
            dashType = "Lst24Hr";
        }
        if (metaTable == null || type == null) {
            NFLOGGER.log(Level.FINE, "TopDBoardUtil: no meta table for type {0} and time frame {1}", new Object[]{type, timeframe});
            return null;
        }

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.prepareStatement("select LOOKUP_TABLENAME from " + metaTable
                    + " where lower(LOOKUP_TABLENAME) like ? escape '\\' order by END_INDEX desc");
            stmt.setString(1, (type + dashType).toLowerCase() + "\\_%");
            rs = stmt.executeQuery();
            String tableName = rs.next() ? rs.getString(1) : null;
            NFLOGGER.log(Level.FINER, "TopDBoardUtil: {0} table for {1} is {2}", new Object[]{type, timeframe, tableName});
            return tableName;
        } catch (Exception e) {
            NFLOGGER.log(Level.WARNING, "TopDBoardUtil: unable to read " + metaTable, e);
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
