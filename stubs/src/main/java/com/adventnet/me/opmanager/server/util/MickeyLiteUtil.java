/* Stand-in for the host product's (OpManager) MickeyLiteUtil: the persistence handle (the one
   NetFlowPersistenceRemote gives) and user look-ups / new-user rows over the Aaa* tables
   (AaaUser, AaaLogin, AaaAccount, AaaPassword, AaaAuthorizedRole). */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.nms.util.HostDB;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;

public class MickeyLiteUtil {

    public static Persistence getPersistence() {
        return NetFlowPersistenceRemote.getPersistence();
    }

    /** USER_ID of the login name, or null. */
    public static Long getUserId(String loginName) {
        Object id = HostDB.value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", loginName);
        return id == null ? null : ((Number) id).longValue();
    }

    /** Login name of the user, or null. */
    public static String getUserName(long userId) {
        return (String) HostDB.value("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", userId);
    }

    /**
     * Rows for a new user (not yet stored): prop userName, password, group (ROLE_ID).
     * The password is stored as a salted SHA-256 hash unless passwordHashed says it is one already.
     */
    public static DataObject constructAddUserDO(Properties prop, boolean passwordHashed) throws Exception {
        String userName = prop.getProperty("userName");
        long now = System.currentTimeMillis();
        DataObject dobj = new WritableDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", userName);
        user.set("CREATEDTIME", now);
        dobj.addRow(user);
        Row login = new Row("AaaLogin");
        login.set("USER_ID", user.get("USER_ID"));
        login.set("NAME", userName);
        login.set("DOMAINNAME", "NULL");
        dobj.addRow(login);
        Row account = new Row("AaaAccount");
        account.set("LOGIN_ID", login.get("LOGIN_ID"));
        account.set("SERVICE_ID", AuthUtil.getServiceId("System"));
        account.set("ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId("Custom_Profile"));
        account.set("CREATEDTIME", now);
        dobj.addRow(account);
        String password = prop.getProperty("password");
        if (password != null) {
            Row pwd = new Row("AaaPassword");
            pwd.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            if (passwordHashed) {
                pwd.set("PASSWORD", password);
            } else {
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                pwd.set("SALT", toHex(salt));
                pwd.set("PASSWORD", hash(salt, password));
            }
            pwd.set("ALGORITHM", "SHA-256");
            dobj.addRow(pwd);
        }
        Object group = prop.get("group");
        if (group != null) {
            Row role = new Row("AaaAuthorizedRole");
            role.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            role.set("ROLE_ID", group);
            dobj.addRow(role);
        }
        return dobj;
    }

    private static String hash(byte[] salt, String password) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(salt);
        return toHex(md.digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
