/* Stand-in for the host product's (NetFlow Analyzer) DataSpaceHandler: the id caches of the dynamic (per device)
 * tables, read from the tables that own the ids (first column). */
package com.adventnet.netflow.dynamictable;

import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class DataSpaceHandler {

    private static final DataSpaceHandler INSTANCE = new DataSpaceHandler();
    /** table -> ids. */
    private final ConcurrentHashMap<String, Set<String>> caches = new ConcurrentHashMap<String, Set<String>>();

    public static DataSpaceHandler getSingletonInstance() {
        return INSTANCE;
    }

    private void load(String table) {
        Set<String> ids = new HashSet<String>();
        for (Vector<String> row : DBQueryUtil.getInstance().getResult("select * from " + table, 1, null)) {
            ids.add(row.get(0));
        }
        caches.put(table, ids);
    }

    public void createRIDDataSpaceCache(boolean reload) {
        load("NetFlow_Router");
    }

    public void createASRIDDataSpaceCache(boolean reload) {
        load("NetFlow_AS_Map");
    }

    public void createWlcRIDDataSpaceCache(boolean reload, boolean fromStartup) {
        load("NetFlow_APMAC");
    }

    public void createIPGDataSpaceCache() {
        load("IPGroups");
    }

    public void loadSSIDGroupDataSpaceCache() {
        load("SSIDGroupInfo");
    }
}
