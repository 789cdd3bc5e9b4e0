/* Stand-in for the host product's (OpManager) UserUtil: user module visibility (table UserModuleMap: USER_ID,
   MODULE_KEY, VISIBLE), account status (AaaAccountStatus) and a user's role names (AaaRole through
   AaaAuthorizedRole / AaaAccount / AaaLogin). */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.HostDB;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import org.json.JSONObject;

public class UserUtil {

    private static final UserUtil INSTANCE = new UserUtil();

    public static UserUtil getInstance() {
        return INSTANCE;
    }

    /** {module status key -> "true"/"false"} from the JSON object. */
    public Map<String, String> getModuleMap(JSONObject json) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : json.keySet()) {
            map.put(key, String.valueOf(json.get(key)));
        }
        return map;
    }

    /** UserModuleMap rows (not yet stored) for the user. */
    public DataObject updateUserModuleMap(Object userId, Map<String, String> moduleMap) throws Exception {
        DataObject dobj = new WritableDataObject();
        for (Map.Entry<String, String> entry : moduleMap.entrySet()) {
            Row row = new Row("UserModuleMap");
            row.set("USER_ID", userId);
            row.set("MODULE_KEY", entry.getKey());
            row.set("VISIBLE", Boolean.valueOf(entry.getValue()));
            dobj.addRow(row);
        }
        return dobj;
    }

    public void updateUserStatus(long userId, String status) {
        for (Map<String, Object> row : HostDB.query("SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON a.LOGIN_ID = l.LOGIN_ID"
                + " WHERE l.USER_ID = ?", userId)) {
            Object accountId = row.get("account_id");
            long now = System.currentTimeMillis();
            if (HostDB.update("UPDATE AaaAccountStatus SET STATUS = ?, UPDATEDTIME = ? WHERE ACCOUNT_ID = ?", status, now, accountId) == 0) {
                HostDB.update("INSERT INTO AaaAccountStatus (ACCOUNT_ID, STATUS, EXPIREAT, UPDATEDTIME) VALUES (?, ?, ?, ?)",
                        accountId, status, -1L, now);
            }
        }
    }

    public ArrayList<String> getRoleListForUser(Long userId) {
        ArrayList<String> roles = new ArrayList<>();
        for (Map<String, Object> row : HostDB.query("SELECT r.NAME FROM AaaRole r JOIN AaaAuthorizedRole ar ON r.ROLE_ID = ar.ROLE_ID"
                + " JOIN AaaAccount a ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaLogin l ON a.LOGIN_ID = l.LOGIN_ID"
                + " WHERE l.USER_ID = ? ORDER BY r.NAME", userId)) {
            roles.add((String) row.get("name"));
        }
        return roles;
    }

    /** Whether the module is visible to the user of this API request; visible unless recorded otherwise. */
    public boolean isModuleVisible(String moduleKey) {
        Properties props = APIThreadLocal.get();
        String userName = props == null ? null : props.getProperty("USERNAME");
        Long userId = userName == null ? null : MickeyLiteUtil.getUserId(userName);
        if (userId == null) {
            return true;
        }
        Object visible = HostDB.value("SELECT VISIBLE FROM UserModuleMap WHERE USER_ID = ? AND MODULE_KEY = ?", userId, moduleKey);
        return visible == null || Boolean.TRUE.equals(visible);
    }
}
