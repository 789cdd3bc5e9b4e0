/* Stand-in for the host product's (OpManager) APIUtil: the user of the current API request (APIThreadLocal
   USERNAME) and hand-over of a deleted user's notification templates (table NotificationTemplate, USER_ID). */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.util.HostDB;
import java.util.Properties;

public class APIUtil {

    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    /** USER_ID of the user this API request runs for, -1 when none. */
    public long getUserId() {
        Properties props = APIThreadLocal.get();
        String userName = props == null ? null : props.getProperty("USERNAME");
        Long id = userName == null ? null : MickeyLiteUtil.getUserId(userName);
        return id == null ? -1L : id;
    }

    public int updateUserIDForNotificationTemplate(long deletedUserId, long newUserId) {
        return HostDB.update("UPDATE NotificationTemplate SET USER_ID = ? WHERE USER_ID = ?", newUserId, deletedUserId);
    }
}
