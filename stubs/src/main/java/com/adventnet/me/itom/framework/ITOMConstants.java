/* Stand-in for the host product's (OpManager ITOM framework) ITOMConstants: module name -> the key that tells
   whether the module is visible to a user. */
package com.adventnet.me.itom.framework;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ITOMConstants {

    public static final Map<String, String> MODULE_STATUS_KEY_MAP;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        for (String module : new String[] {"OPM", "NFA", "NCM", "FWA", "IPAM", "SPM", "DPI", "APM"}) {
            map.put(module, "is" + module + "Visible");
        }
        MODULE_STATUS_KEY_MAP = Collections.unmodifiableMap(map);
    }
}
