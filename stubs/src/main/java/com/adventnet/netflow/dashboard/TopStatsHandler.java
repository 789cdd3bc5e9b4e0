/* Stand-in for the host product's (NetFlow Analyzer) TopStatsHandler: the top statistics across all devices,
 * computed by the report queries of GenerateQuery ("TopApplication" -> applications). */
package com.adventnet.netflow.dashboard;

import com.adventnet.netflow.beans.GenerateQuery;

import java.util.Vector;

public class TopStatsHandler {

    private static final TopStatsHandler INSTANCE = new TopStatsHandler();

    public static TopStatsHandler getInstance() {
        return INSTANCE;
    }

    /** Adds the top (rows) entries to result, one Vector {octets, name} each, largest first. */
    public void getTopStats(String type, long from, long to, int rows, boolean acrossDevices, Vector result, String timeZone) {
        GenerateQuery.getInstance().getTopTenCrunch(type.replaceFirst("^Top", ""), from, to, "-1", rows - 1, result,
                false, false, 1, false, null, false, false, 0, 0, false, false, false, false, false, "", timeZone);
    }
}
