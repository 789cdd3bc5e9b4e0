package com.adventnet.nfaee.util;

import java.util.HashMap;

/**
 * The values of the request the current thread serves (collector selection, replication flags, CS user scope),
 * read later in the same thread by the query generator, the configuration replicator and the request router.
 */
public class NFAEEThreadLocal {

    private static final ThreadLocal<HashMap> VALUES = new ThreadLocal<HashMap>();

    private NFAEEThreadLocal() {
    }

    /** The map of the current thread; an empty one is made when the thread has none. */
    public static HashMap get() {
        HashMap map = VALUES.get();
        if (map == null) {
            map = new HashMap();
            VALUES.set(map);
        }
        return map;
    }

    public static void set(HashMap map) {
        VALUES.set(map);
    }

    public static void remove() {
        VALUES.remove();
    }

    public static Object getVal(String key) {
        HashMap map = VALUES.get();
        return (map == null) ? null : map.get(key);
    }
}
