/* Stand-in for the host product's (NetFlow Analyzer) NetFlowExtendedUtil: device group helpers on GroupInfo,
 * GroupRouterMap and GroupCriteriaMap, the probe ID offsets (NFAProbeIDRange) and snapshot widget edits. */
package com.adventnet.netflow.flow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.credential.NFACredentialHandler;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetFlowExtendedUtil {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.netflow");
    private static final NetFlowExtendedUtil INSTANCE = new NetFlowExtendedUtil();

    private Boolean grpConfStatus;
    private final List<String[]> devIPCriteriaList = new ArrayList<String[]>();
    /** deleted user id -> user id that took over its records. */
    private final Map<Long, Long> deletedUsers = new ConcurrentHashMap<Long, Long>();

    public static NetFlowExtendedUtil getInstance() {
        return INSTANCE;
    }

    /** Offset added to ids per type (1 routers, 2 interfaces) when a probe's data is migrated. */
    public HashMap<Long, Long> getOPMEEProbeIDRange() {
        HashMap<Long, Long> range = new HashMap<Long, Long>();
        for (Vector<String> row : DBQueryUtil.getInstance().getResult("select TYPE, CALCULATED_ADD_VALUE from NFAProbeIDRange", 2, null)) {
            range.put(Long.valueOf(row.get(0)), Long.valueOf(row.get(1)));
        }
        return range;
    }

    /** Whether a device group configuration exists (GroupInfo holds a group); reload re-reads it. */
    public synchronized boolean checkGrpConfStatus(boolean reload) throws DataAccessException {
        if (reload || grpConfStatus == null) {
            grpConfStatus = DBQueryUtil.getInstance().getLong("select count(*) from GroupInfo", null) > 0;
        }
        return grpConfStatus;
    }

    /** Keeps the group address criteria (GroupCriteriaMap) in memory. */
    public synchronized void populateDevIPCriteriaList() {
        devIPCriteriaList.clear();
        for (Vector<String> row : DBQueryUtil.getInstance().getResult(
                "select GROUP_ID, ROUTER_NAME, START_ADDR, END_ADDR, NETMASK, ISINCLUDE from GroupCriteriaMap", 6, null)) {
            devIPCriteriaList.add(row.toArray(new String[0]));
        }
    }

    public void addDevGrpIDToRouterMap(String devGrpIDs, int routerID, boolean fromCentral) {
        groupRouterMap("insert into GroupRouterMap (GROUP_ID, ROUTER_ID) values (?, ?)", devGrpIDs, routerID);
    }

    public void deleteGroupRouterMap(String devGrpIDs, int routerID, boolean fromCentral) {
        groupRouterMap("delete from GroupRouterMap where GROUP_ID=? and ROUTER_ID=?", devGrpIDs, routerID);
    }

    private void groupRouterMap(String sql, String devGrpIDs, int routerID) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (String id : devGrpIDs.split(",")) {
                if (id.trim().length() > 0) {
                    stmt.setInt(1, Integer.parseInt(id.trim()));
                    stmt.setInt(2, routerID);
                    stmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "GroupRouterMap change failed for " + devGrpIDs + " / " + routerID, e);
        }
    }

    public void resetUserGroupRoleForDevGroupUpdate(String devGrpIDs) {
        for (String id : devGrpIDs.split(",")) {
            if (id.trim().length() > 0) {
                NFACredentialHandler.getInstance().resetUserGroupRoleForDevGroupUpdate(Integer.parseInt(id.trim()));
            }
        }
    }

    public void updateDeletedUserIDINNFA(long deletedUserID, long byUserID) {
        deletedUsers.put(deletedUserID, byUserID);
    }

    /** Removes the parameter from the widget of that name in snapDetails' "snapList". */
    public void nfa_removeSnapWidgetParameter(JSONObject snapDetails, String widgetName, String parameter) {
        JSONArray list = snapDetails.optJSONArray("snapList");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject widget = list.optJSONObject(i);
            if (widget != null && widgetName.equals(widget.optString("name"))) {
                widget.remove(parameter);
            }
        }
    }
}
