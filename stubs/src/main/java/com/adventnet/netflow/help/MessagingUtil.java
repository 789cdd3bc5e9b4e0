/* Stand-in for the host product's (OpManager) MessagingUtil: the UI message bar entries, kept in memory:
 * failover failure messages per collector and the messages users hid. */
package com.adventnet.netflow.help;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessagingUtil {

    private static final MessagingUtil INSTANCE = new MessagingUtil();
    /** "CollectorFosFailed_<id>" / "CentralFosFailed_<id>" -> virtual IP that failed. */
    final ConcurrentHashMap<String, String> messages = new ConcurrentHashMap<String, String>();
    /** user id (-1 for all users) -> hidden action names. */
    final ConcurrentHashMap<Long, Set<String>> hidden = new ConcurrentHashMap<Long, Set<String>>();

    public static MessagingUtil getInstance() {
        return INSTANCE;
    }

    public void addCollectorFosFailed(long collID, String vip) {
        messages.put("CollectorFosFailed_" + collID, vip);
    }

    public void removeCollectorFosFailed(long collID) {
        messages.remove("CollectorFosFailed_" + collID);
    }

    public void addCentralFosFailed(long collID, String vip) {
        messages.put("CentralFosFailed_" + collID, vip);
    }

    public void removeCentralFosFailed(long collID) {
        messages.remove("CentralFosFailed_" + collID);
    }

    /** Hides the message of that action for the user (null: for every user). */
    public void hideMessage(Long userID, String actionName) {
        hidden.computeIfAbsent(userID == null ? -1L : userID, k -> ConcurrentHashMap.newKeySet()).add(actionName);
    }
}
