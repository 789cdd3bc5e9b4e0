/* Stand-in for the host product's (authentication) AuthUtil: IDs of roles (AaaRole), services (AaaService) and
   account profiles (AaaAccountProfile) by NAME, storing a new user's rows through the persistence, and the credential
   of the current request's user (the API request's USERNAME, see APIThreadLocal). */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.nms.util.HostDB;
import com.adventnet.persistence.DataObject;
import java.util.Properties;

public class AuthUtil {

    private static Long id(String sql, String name) {
        Object id = HostDB.value(sql, name);
        return id == null ? null : ((Number) id).longValue();
    }

    public static Long getRoleId(String roleName) {
        return id("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", roleName);
    }

    public static Long getServiceId(String serviceName) {
        return id("SELECT SERVICE_ID FROM AaaService WHERE NAME = ?", serviceName);
    }

    public static Long getAccountProfileId(String profileName) {
        return id("SELECT ACCOUNTPROFILE_ID FROM AaaAccountProfile WHERE NAME = ?", profileName);
    }

    /** Stores the rows MickeyLiteUtil.constructAddUserDO built; generated IDs land in the same rows. */
    public static void createUserAccount(DataObject userRows) throws Exception {
        MickeyLiteUtil.getPersistence().add(userRows);
    }

    /** The current request's user, or null when the request runs for nobody known. */
    public static Credential getUserCredential() {
        Properties props = APIThreadLocal.get();
        String loginName = props == null ? null : props.getProperty("USERNAME");
        Long userId = loginName == null ? null : MickeyLiteUtil.getUserId(loginName);
        return userId == null ? null : new Credential(userId);
    }
}
