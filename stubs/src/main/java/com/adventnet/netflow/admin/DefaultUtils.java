/* Stand-in for the host product's (NetFlow Analyzer) DefaultUtils: applies interface licence states to
 * NetFlow_Interface (manage 0, new 1, unmanage 2 set STATE; delete removes the rows) and to the runtime cache. */
package com.adventnet.netflow.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultUtils {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.netflow");

    public DefaultUtils() {
    }

    /** interfaceIDs: interface ids (strings); licence: manage, new, unmanage or delete. */
    public boolean handleLic(Vector interfaceIDs, String licence, boolean isNFAEESync) {
        Integer state = "new".equals(licence) ? Integer.valueOf(1) : "unmanage".equals(licence) ? Integer.valueOf(2)
                : "delete".equals(licence) ? null : Integer.valueOf(0);
        String sql = state == null ? "delete from NetFlow_Interface where INTERFACE_ID=?"
                : "update NetFlow_Interface set STATE=" + state + " where INTERFACE_ID=?";
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (Object id : interfaceIDs) {
                Integer intfID = Integer.valueOf(String.valueOf(id).trim());
                stmt.setInt(1, intfID);
                stmt.executeUpdate();
                if (state != null) {
                    NetFlowUtil.getInstance().updateInterfStateInMem(intfID, state);
                    NetFlowUtil.getInstance().addInterfaceDetails(intfID, 3, 0, state);
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Applying licence state " + licence + " failed", e);
            return false;
        }
    }
}
