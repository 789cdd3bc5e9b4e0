/* Stand-in for the host product's (NetFlow Analyzer) NetworkSnapshot: device traffic of a period computed from
 * SrcIf10Min (inbound octets per interface and 10 minutes) and NetFlow_Interface (interface -> device). */
package com.adventnet.netflow.beans;

import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.Hashtable;
import java.util.Vector;

public class NetworkSnapshot {

    /**
     * Returns "deviceTraff" -> Hashtable router id -> RouterNetwork, "pievector" -> Vector of the top (rows) router
     * ids by traffic, "nwtotal" -> Double traffic of all devices, and router id -> Double traffic of each device.
     * The busiest minute is estimated as a tenth of the device's busiest 10 minute interval.
     */
    public Hashtable deviceTraffic(String deviceIDs, String groupID, long from, long to, int[][] ranges, boolean a1, String a2,
            int a3, int a4, String a5, int rows, String a6, boolean a7, boolean a8, boolean a9) {
        String sql = "select ROUTER_ID, sum(oct), max(oct) from (select i.ROUTER_ID, s.COLLECTION_TIME, sum(s.OCTETS) as oct"
                + " from SrcIf10Min s inner join NetFlow_Interface i on i.INTERFACE_ID=s.SRC_IF"
                + " where s.COLLECTION_TIME >= ? and s.COLLECTION_TIME < ? group by i.ROUTER_ID, s.COLLECTION_TIME) t"
                + " group by ROUTER_ID order by 2 desc";
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        Hashtable<String, RouterNetwork> devTraff = new Hashtable<String, RouterNetwork>();
        Vector<String> top = new Vector<String>();
        double nwTotal = 0;
        for (Vector<String> row : DBQueryUtil.getInstance().getResult(sql, 3, GenerateQuery.period(from, to))) {
            double total = Double.parseDouble(row.get(1));
            devTraff.put(row.get(0), new RouterNetwork(total, Double.parseDouble(row.get(2)) / 10));
            result.put(row.get(0), total);
            if (top.size() < rows) {
                top.add(row.get(0));
            }
            nwTotal += total;
        }
        result.put("deviceTraff", devTraff);
        result.put("pievector", top);
        result.put("nwtotal", nwTotal);
        return result;
    }
}
