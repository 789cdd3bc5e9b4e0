/* Stand-in for the host product's (NetFlow Analyzer) InterfaceStatusUtil: records the link down alerts it is
 * given (no alert is raised here), in memory. */
package com.adventnet.netflow.flow.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InterfaceStatusUtil {

    private static final InterfaceStatusUtil INSTANCE = new InterfaceStatusUtil();
    /** Each entry: {end time, device id, collector id, link case, is interface}. */
    static final List<Object[]> LINK_DOWN_ALERTS = Collections.synchronizedList(new ArrayList<Object[]>());

    public static InterfaceStatusUtil getInstance() {
        return INSTANCE;
    }

    public static void updateLinkDownAlert(Timestamp endTime, Integer deviceID, Integer collectorID, String linkCase, Boolean isInterface) {
        LINK_DOWN_ALERTS.add(new Object[]{endTime, deviceID, collectorID, linkCase, isInterface});
    }
}
