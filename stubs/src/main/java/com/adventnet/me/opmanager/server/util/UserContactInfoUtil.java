/* Stand-in for the host product's (OpManager) UserContactInfoUtil: a user's contact details are kept as
   AaaUserProperty rows (USER_ID, PROP_NAME "contact.<key>", PROP_VALUE); a new login name renames AaaLogin. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.HostDB;
import java.util.Properties;

public class UserContactInfoUtil {

    private static final UserContactInfoUtil INSTANCE = new UserContactInfoUtil();

    public static UserContactInfoUtil getInstance() {
        return INSTANCE;
    }

    public boolean modifyLoginDetails(String loginName, String newLoginName, Properties contactDetails) {
        Long userId = MickeyLiteUtil.getUserId(loginName);
        if (userId == null) {
            return false;
        }
        if (newLoginName != null && !newLoginName.equals(loginName)) {
            HostDB.update("UPDATE AaaLogin SET NAME = ? WHERE USER_ID = ?", newLoginName, userId);
        }
        if (contactDetails != null) {
            for (String key : contactDetails.stringPropertyNames()) {
                if ("userId".equals(key)) {
                    continue;
                }
                String prop = "contact." + key;
                HostDB.update("DELETE FROM AaaUserProperty WHERE USER_ID = ? AND PROP_NAME = ?", userId, prop);
                HostDB.update("INSERT INTO AaaUserProperty (USER_ID, PROP_NAME, PROP_VALUE) VALUES (?, ?, ?)", userId, prop,
                        contactDetails.getProperty(key));
            }
        }
        return true;
    }
}
