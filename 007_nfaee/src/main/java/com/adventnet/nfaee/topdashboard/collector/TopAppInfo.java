/*
 * Produces tab-separated top-application text for the dashboard from three sources: the ranked
 * crunch from GenerateQuery, a direct SQL sum over an application table resolved by getAppTable,
 * and TopStatsHandler's TopApplication statistics. Each public method fills a Vector or list and
 * hands it to TopDashUtil, which returns null when nothing came back. The single instance is
 * created lazily in getInstance.
 */
package com.adventnet.nfaee.topdashboard.collector;

import com.adventnet.netflow.beans.GenerateQuery;
import com.adventnet.netflow.dashboard.TopStatsHandler;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class TopAppInfo {

    private static TopAppInfo topapp = null;

    private TopAppInfo() {

    }

    public static TopAppInfo getInstance() {
        if (topapp == null) {
            topapp = new TopAppInfo();
        }
        return topapp;
    }

    /**
     * Passes row - 1 to the crunch, so a request for 10 rows hands it 9; resVect starts empty and
     * is read back after the call.
     */
    public StringBuilder getData(long fromTime, long toTime, int row, String timeZone) {
        Vector resVect = new Vector();
        GenerateQuery.getInstance().getTopTenCrunch("ApplicationIN", fromTime, toTime, "-1", row - 1, resVect, false, false, 1, false, null, false, false, 0, 0, false, false, false, false, false, "", timeZone);
        return TopDashUtil.getInstance().getString(resVect);
    }

    public StringBuilder getAvcAppDataStr(long fromTime, long toTime, int row) {

        String tabName = GenerateQuery.getInstance().getAppTable(true, new long[]{fromTime, toTime}, "IN");
        // No table for the range means no data, so null is returned before any query is built.
        if (tabName == null) {
            return null;
        }
        String[] dataFormat = getDataFormat(fromTime, toTime, tabName);
        return TopDashUtil.getInstance().getString(getAvcAppData(dataFormat));
    }

    /**
     * Both times are formatted in the JVM default time zone as yyyy-MM-dd HH:mm:ss; slot 0 is the
     * start, slot 1 the end and slot 2 the table name, and getAvcAppData reads them by those
     * positions.
     */
    private String[] getDataFormat(long fromTime, long toTime, String tabName) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String[] dataFormat = new String[3];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fromTime);
        dataFormat[0] = date.format(calendar.getTime());
        calendar.setTimeInMillis(toTime);
        dataFormat[1] = date.format(calendar.getTime());
        dataFormat[2] = tabName;
        return dataFormat;
    }

    private ArrayList getAvcAppData(String[] dataFormat) {
        String query = "select SUM(OCTETS) as cola, APP_ID from " + dataFormat[2] + " where COLLECTION_TIME <= '" + dataFormat[1] + "' and COLLECTION_TIME >= '" + dataFormat[0] + "' and IF_ID IN (" + DBQueryUtil.getInstance().getSelInterfaceQuery() + ")  GROUP BY APP_ID ORDER BY cola desc";
        ArrayList data = DBQueryUtil.getInstance().execForTwoColumns(query);
        // The table is handed to dropTempView only after execForTwoColumns has read it, so the
        // query must stay before this call.
        GenerateQuery.getInstance().dropTempView(dataFormat[2]);
        return data;
    }

    public StringBuilder getAcrossAppData(long fromTime, long toTime, int row, String timeZone) {
        Vector resVect = new Vector();
        TopStatsHandler.getInstance().getTopStats("TopApplication", fromTime, toTime, row, true, resVect, timeZone);
        return TopDashUtil.getInstance().getString(resVect);
    }
}
