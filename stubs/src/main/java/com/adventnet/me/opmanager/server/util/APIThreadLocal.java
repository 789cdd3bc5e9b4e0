/* Stand-in for the host product's (OpManager) APIThreadLocal: per-thread properties of the API request being
   served (e.g. USERNAME of the calling user). */
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class APIThreadLocal {

    private static final ThreadLocal<Properties> PROPS = new ThreadLocal<>();

    public static Properties get() {
        return PROPS.get();
    }

    public static void set(Properties props) {
        PROPS.set(props);
    }
}
