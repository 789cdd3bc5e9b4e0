/* Stand-in for the host product's (OpManager) APIKeyGenerator: random API keys (ITOMSecurityUtil); a user's key is
   kept in memory in ITOMCacheUtil caches "userIdcache" (user id -> entry) and "apicache" (key -> entry). */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;

public class APIKeyGenerator {

    /** @param validity validity in days, -1 for no expiry (kept only in the caller's records) */
    public void addAPIKey(long userId, String apiKey, int validity) {
        ITOMCacheUtil cache = ITOMCacheUtil.getInstance();
        OpManagerAPICache entry = new OpManagerAPICache(MickeyLiteUtil.getUserName(userId), apiKey);
        cache.put("userIdcache", userId, entry);
        cache.put("apicache", apiKey, entry);
    }

    public void updateAPIKey(long userId, String apiKey, int validity) {
        OpManagerAPICache old = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
        if (old != null) {
            ITOMCacheUtil.getInstance().remove("apicache", old.getAPIKey());
        }
        addAPIKey(userId, apiKey, validity);
    }

    /** Gives the user a new key when it has none; returns the user's key. */
    public String checkAndGenerateApiKey(Long userId, long validity) {
        OpManagerAPICache old = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", userId);
        if (old != null) {
            return old.getAPIKey();
        }
        String key = ITOMSecurityUtil.getInstance().getSecureRandomKey();
        addAPIKey(userId, key, (int) validity);
        return key;
    }

    /** A new key for an NFA Distributed Edition collector; the collector records it for its own user. */
    public String generateAPIKeyForNFADE(long collectorId, long validity) {
        return ITOMSecurityUtil.getInstance().getSecureRandomKey();
    }
}
