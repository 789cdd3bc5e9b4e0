/* Stand-in for the host product's (NetFlow Analyzer) FlowDumper: the per interface traffic held in memory
 * before it is dumped to the 10 minute tables. No flow receiver runs here, so the maps hold only what was counted. */
package com.adventnet.netflow.flow.util;

import java.util.Hashtable;
import java.util.TreeMap;

public class FlowDumper {

    /** "volume"/"packets" -> "INDAT"/"OUTDAT" -> interface id -> counts not yet dumped. */
    private static final Hashtable<String, Hashtable<String, TreeMap<Integer, long[]>>> MEMORY =
            new Hashtable<String, Hashtable<String, TreeMap<Integer, long[]>>>();

    /** In-memory data of all interfaces (interfaceIDs null): {"INDAT", "OUTDAT"} -> TreeMap interface id -> long[]. */
    public static synchronized Hashtable getLinkTopsData(String interfaceIDs, String kind) {
        Hashtable<String, TreeMap<Integer, long[]>> data = MEMORY.get(kind);
        Hashtable<String, TreeMap<Integer, long[]>> result = new Hashtable<String, TreeMap<Integer, long[]>>();
        for (String dir : new String[]{"INDAT", "OUTDAT"}) {
            TreeMap<Integer, long[]> held = data == null ? null : data.get(dir);
            result.put(dir, held == null ? new TreeMap<Integer, long[]>() : new TreeMap<Integer, long[]>(held));
        }
        return result;
    }
}
