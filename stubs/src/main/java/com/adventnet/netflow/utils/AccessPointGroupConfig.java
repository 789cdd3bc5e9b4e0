/* Stand-in for the host product's (NetFlow Analyzer) AccessPointGroupConfig: keeps the access point groups
 * (AccessPointGroupInfo) in memory, APG_ID -> row. */
package com.adventnet.netflow.utils;

import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class AccessPointGroupConfig {

    private static final AccessPointGroupConfig INSTANCE = new AccessPointGroupConfig();
    private static final ConcurrentHashMap<Integer, Vector<String>> apGrpHash = new ConcurrentHashMap<Integer, Vector<String>>();

    public static AccessPointGroupConfig getInstance() {
        return INSTANCE;
    }

    public void initApGrpMem() {
        apGrpHash.clear();
        for (Vector<String> row : DBQueryUtil.getInstance().getResult("select APG_ID, * from AccessPointGroupInfo", Integer.MAX_VALUE, null)) {
            apGrpHash.put(Integer.valueOf(row.get(0)), row);
        }
    }
}
