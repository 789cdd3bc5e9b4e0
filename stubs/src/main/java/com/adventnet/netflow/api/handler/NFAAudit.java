/* Stand-in for the host product's (NetFlow Analyzer) NFAAudit: records the audit entries it is given, in memory. */
package com.adventnet.netflow.api.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NFAAudit {

    private static final NFAAudit INSTANCE = new NFAAudit();
    /** Each entry: {operation, resource id, message, type, user, host, detail, time}. */
    final List<Object[]> audits = Collections.synchronizedList(new ArrayList<Object[]>());

    public static NFAAudit getInstance() {
        return INSTANCE;
    }

    public void putAudit(String operation, long resourceID, String message, int type, String user, String host, String detail) {
        audits.add(new Object[]{operation, resourceID, message, type, user, host, detail, System.currentTimeMillis()});
    }
}
