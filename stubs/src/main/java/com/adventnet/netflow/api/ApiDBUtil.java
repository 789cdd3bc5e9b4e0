/* Stand-in for the host product's (NetFlow Analyzer) ApiDBUtil: the user id behind an API key, from the host's
 * API key cache (user name) and AaaLogin. */
package com.adventnet.netflow.api;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.LinkedList;

public class ApiDBUtil {

    private static final ApiDBUtil INSTANCE = new ApiDBUtil();

    public static ApiDBUtil getInstance() {
        return INSTANCE;
    }

    /** USER_ID of the API key's user, or null when the key is unknown. */
    public Long getuID(String apiKey) throws Exception {
        Object cache = ITOMCacheUtil.getInstance().get("apicache", apiKey);
        if (!(cache instanceof OpManagerAPICache)) {
            return null;
        }
        LinkedList<Object> values = new LinkedList<Object>();
        values.add(((OpManagerAPICache) cache).getUserName());
        String id = DBQueryUtil.getInstance().executeQueryForSingleValue("select USER_ID from AaaLogin where NAME=?", values);
        return id == null ? null : Long.valueOf(id);
    }
}
