/* Stand-in for the host product's (NetFlow Analyzer) SSIDGroupConfig: keeps the SSID groups (SSIDGroupInfo)
 * in memory, SSID_GROUP_ID -> row. */
package com.adventnet.netflow.utils;

import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class SSIDGroupConfig {

    private static final SSIDGroupConfig INSTANCE = new SSIDGroupConfig();
    public static final ConcurrentHashMap<Integer, Vector<String>> ssidGrpHash = new ConcurrentHashMap<Integer, Vector<String>>();

    public static SSIDGroupConfig getInstance() {
        return INSTANCE;
    }

    public void initSSIDGrpMem() {
        ssidGrpHash.clear();
        for (Vector<String> row : DBQueryUtil.getInstance().getResult("select SSID_GROUP_ID, * from SSIDGroupInfo", Integer.MAX_VALUE, null)) {
            ssidGrpHash.put(Integer.valueOf(row.get(0)), row);
        }
    }
}
