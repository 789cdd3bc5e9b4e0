/* Stand-in for the host product's (OpManager ITOM framework) ITOMAAAUtil: roles are rows of table AaaRole
   (ROLE_ID generated, NAME, DESCRIPTION, PERMISSIONS as JSON text). A custom role is one with permissions; NOC roles
   (copied from the Central Server to a collector) carry the description "NOC_ROLEDetails". */
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.nms.util.HostDB;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;

public class ITOMAAAUtil {

    private static final String NOC_ROLE = "NOC_ROLEDetails";

    public static boolean checkRoleExists(String roleName) {
        return HostDB.value("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", roleName) != null;
    }

    public static boolean isCustomRole(String roleName) {
        return HostDB.value("SELECT ROLE_ID FROM AaaRole WHERE NAME = ? AND PERMISSIONS IS NOT NULL", roleName) != null;
    }

    public static void createNewRole(String roleName, String description, JSONArray permissions) {
        HostDB.update("INSERT INTO AaaRole (NAME, DESCRIPTION, PERMISSIONS) VALUES (?, ?, ?)", roleName, description,
                permissions.toString());
    }

    public static void updateExistingRole(Long roleId, String roleName, String description, JSONArray permissions) {
        HostDB.update("UPDATE AaaRole SET NAME = ?, DESCRIPTION = ?, PERMISSIONS = ? WHERE ROLE_ID = ?", roleName,
                description, permissions.toString(), roleId);
    }

    public static void deleteRole(Long roleId) {
        HostDB.update("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID = ?", roleId);
        HostDB.update("DELETE FROM AaaRole WHERE ROLE_ID = ?", roleId);
    }

    /** IDs of the NOC roles whose names are (inList true) or are not (inList false) in roleNames. */
    public static List<Long> getCustomRoleIDForNFADECollector(List<String> roleNames, boolean inList) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> row : HostDB.query("SELECT ROLE_ID, NAME FROM AaaRole WHERE DESCRIPTION = ?", NOC_ROLE)) {
            if (roleNames.contains((String) row.get("name")) == inList) {
                ids.add(((Number) row.get("role_id")).longValue());
            }
        }
        return ids;
    }

    /** The Central Server's own custom roles: [{roleName, permissions (ArrayList)}]. */
    public static List<Map<String, Object>> getCustomRoleDefinitionListFromNFADECentral() {
        List<Map<String, Object>> roles = new ArrayList<>();
        for (Map<String, Object> row : HostDB.query("SELECT NAME, PERMISSIONS FROM AaaRole WHERE PERMISSIONS IS NOT NULL"
                + " AND (DESCRIPTION IS NULL OR DESCRIPTION <> ?) ORDER BY ROLE_ID", NOC_ROLE)) {
            Map<String, Object> role = new HashMap<>();
            role.put("roleName", row.get("name"));
            role.put("permissions", new ArrayList<>(new JSONArray((String) row.get("permissions")).toList()));
            roles.add(role);
        }
        return roles;
    }
}
