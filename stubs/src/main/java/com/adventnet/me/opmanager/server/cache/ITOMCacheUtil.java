/* Stand-in for the host product's (OpManager) ITOMCacheUtil: named in-memory caches (e.g. "apicache" by API key,
   "userIdcache" by user id). */
package com.adventnet.me.opmanager.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMCacheUtil {

    private static final ITOMCacheUtil INSTANCE = new ITOMCacheUtil();
    private final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<>();

    public static ITOMCacheUtil getInstance() {
        return INSTANCE;
    }

    public Object get(String cacheName, Object key) {
        Map<Object, Object> cache = caches.get(cacheName);
        return cache == null || key == null ? null : cache.get(key);
    }

    public void put(String cacheName, Object key, Object value) {
        caches.computeIfAbsent(cacheName, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public void remove(String cacheName, Object key) {
        Map<Object, Object> cache = caches.get(cacheName);
        if (cache != null && key != null) {
            cache.remove(key);
        }
    }
}
