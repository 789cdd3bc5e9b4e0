/* Stand-in for the host product's (OpManager) LicenseFrameWorkAPI: this installation is unregistered (free user
   type "F"; "R" would be registered) and no licence check passes. Module counts are computed from the database:
   the rows of table ManagedModuleEntity (MODULE_ID, ENTITY_ID) per module, cached until
   loadAvailableCountCache() reloads them. */
package com.me.opmanager.server.license;

import com.adventnet.nms.util.HostDB;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LicenseFrameWorkAPI {

    public static final String UNREGISTERED_USER_TYPE = "F";
    private static final LicenseFrameWorkAPI INSTANCE = new LicenseFrameWorkAPI();
    private volatile Map<Integer, Integer> countCache;

    public static LicenseFrameWorkAPI getInstance() {
        return INSTANCE;
    }

    public String getUserType() {
        return UNREGISTERED_USER_TYPE;
    }

    public void loadAvailableCountCache() {
        Map<Integer, Integer> counts = new ConcurrentHashMap<>();
        for (Map<String, Object> row : HostDB.query("SELECT MODULE_ID, COUNT(*) AS CNT FROM ManagedModuleEntity GROUP BY MODULE_ID")) {
            counts.put(((Number) row.get("module_id")).intValue(), ((Number) row.get("cnt")).intValue());
        }
        countCache = counts;
    }

    /** Number of entities of the module (e.g. 11 = NCM devices) managed in this installation. */
    public int getAvailableModuleCount(int moduleId) {
        if (countCache == null) {
            loadAvailableCountCache();
        }
        return countCache.getOrDefault(moduleId, 0);
    }
}
