/*
 * Accepts one serialized object per POST from a collector that passes the header check on the
 * reporting server, and dispatches it by the DATA_REG request parameter. Alerts and link-down
 * alerts go to alert managers and CriticalDataHandler. IPSLA and NCM device counts update
 * per-collector totals. Several event kinds are passed to NFAEEUtil, and any other value is
 * treated as a generic update. Every branch reads the body through getObject, which limits
 * deserialization to a fixed class list. Because the body stream can be read once, each request
 * carries exactly one object.
 */
package com.adventnet.nfaee.servlet;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.netflow.flow.util.AggregatedAlertFilter;
import com.adventnet.netflow.flow.util.AlertGroupManager;
import com.adventnet.nfaee.util.CriticalDataHandler;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CriticalDataServlet extends HttpServlet {

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        try {
            
            // A server that is not the reporting server returns with an empty response.
            if (!NFAEEUtil.getInstance().isReportingServer()) {
                return;
            }
            String id = request.getHeader("COLLECTOR_ID");
            String unique_id = request.getHeader("UNIQUE_ID");
            // A request with an unknown id or a mismatched unique id is logged at FINER and
            // ignored.
            if (!ServletUtil.getInstance().isValidCollector(id, unique_id)) {
                Logger.getLogger(CriticalDataServlet.class.getName()).log(Level.FINER, "CriticalData.. !! Incompatible collector request is orginated from CollectorId {0}", id);
                return;
            }
            // Resets NFAEEThreadLocal before dispatch, because container threads are reused across
            // requests.
            NFAEEThreadLocal.remove();
            String data_Reg = request.getParameter("DATA_REG");
            // Matching ignores case. Any unrecognized DATA_REG value falls through to
            // handleUpdate.
            if (data_Reg.equalsIgnoreCase("ALERT")) {
                handleAlert(request);
            } else if ("LINK_DOWN_ALERT".equalsIgnoreCase(data_Reg)) {
                handleLinkDownAlert(request);
            } else if ("COLLIPSLA_COUNT".equalsIgnoreCase(data_Reg)) {
                updateCollIPSLACount(id,request);
            } else if ("COLLNCMDEV_COUNT".equalsIgnoreCase(data_Reg)) {
                updateCollNcmDeviceCount(id,request);
            } else if ("NFA_ALERT_TO_CS".equalsIgnoreCase(data_Reg)) {
                NFAEEUtil.getInstance().generateCSEvent(getObject(request));
            } else if ("ALERT_SDPLOG".equalsIgnoreCase(data_Reg)) {
                NFAEEUtil.getInstance().handleSDPLogTicket(getObject(request));
            } else if ("NFA_MSG_FW_CHANGE".equalsIgnoreCase(data_Reg)) {
                NFAEEUtil.getInstance().changeMsgFWState(getObject(request));
            } else if ("ALS_PICKUP_ALERT".equalsIgnoreCase(data_Reg) || "ALS_UNPICK_ALERT".equalsIgnoreCase(data_Reg) || "ALS_UPDATE_NOTES".equalsIgnoreCase(data_Reg) || "ALS_CLEAR_ALERT".equalsIgnoreCase(data_Reg) || "ALS_DELETE_ALERT".equalsIgnoreCase(data_Reg)) {
                NFAEEUtil.getInstance().handleAckUnAckAlarm(getObject(request));
            } else {
                handleUpdate(request);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (ServletException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * The body must be a HashMap holding an "EventRecord" map and a "Message" string; any other
     * object is ignored. Aggregated records go to AggregatedAlertFilter with the device, alarm and
     * event-time fields. All others go to AlertGroupManager, with start and end Timestamps
     * converted to epoch milliseconds and the device type looked up from PROFILE_ID.
     */
    private void handleAlert(HttpServletRequest request) throws java.io.IOException, javax.servlet.ServletException {
        Object obj = getObject(request);
        if (obj instanceof HashMap) {
            HashMap map = (HashMap) obj;
            HashMap evntRow = (HashMap) map.get("EventRecord");

            // The flag is null-checked before unboxing, so a record without AGGREGATED_ALERT takes
            // the non-aggregated branch.
            if ((evntRow.get("AGGREGATED_ALERT") != null) && ((Boolean) evntRow.get("AGGREGATED_ALERT"))) {
                AggregatedAlertFilter.getInstance().generateAggregatedAlertForCS((String) map.get("Message"), (Integer) evntRow.get("DEVICE_ID"),
                        (Integer) evntRow.get("DEVICE_TYPE"), (Integer) evntRow.get("SEVERITY"), (String) evntRow.get("ENTITY"), (String) evntRow.get("CATEGORY"),
                        (String) evntRow.get("ALARMCODE"), (String) evntRow.get("EVENT_TYPE"), (Long) evntRow.get("EVENT_TIME"));
            } else {
                AlertGroupManager.getSingletonInstance().addEventRecordForCS((String) map.get("Message"), (Integer) evntRow.get("PROFILE_ID"),
                        (Integer) evntRow.get("DEVICE_ID"), ((Timestamp) evntRow.get("START_TIME")).getTime(), ((Timestamp) evntRow.get("END_TIME")).getTime(),
                        (Integer) evntRow.get("SEVERITY"), (Integer) evntRow.get("THRESHOLD_ID"),
                        (Integer) evntRow.get("COLLECTOR_ID"), AlertGroupManager.getSingletonInstance().getAlertDevTypeID((Integer) evntRow.get("PROFILE_ID")));
            }
        }
    }

    private void handleLinkDownAlert(HttpServletRequest request) throws java.io.IOException, javax.servlet.ServletException {
        CriticalDataHandler.getCritialHandle().handleLinkDownAlert((HashMap) getObject(request));
    }

    private void handleUpdate(HttpServletRequest request) throws java.io.IOException, javax.servlet.ServletException {
        CriticalDataHandler.getCritialHandle().handleObj(getObject(request), false);
    }

    /**
     * Reads a single object from the request body. Any failure, including a class outside the
     * allowed list, is wrapped in a ServletException that keeps the cause. Errors raised while
     * closing the stream are discarded.
     */
    public Object getObject(HttpServletRequest request) throws java.io.IOException, javax.servlet.ServletException {
        ITOMObjectInputStream obj = null;
        try {
            obj = new ITOMObjectInputStream(request.getInputStream());
            // Only these classes may be deserialized from the request body.
            obj.setClassName(new String[]{HashMap.class.getName(), Row.class.getName(), String.class.getName(), UpdateQueryImpl.class.getName()});
            return obj.readObject();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServletException(ex);
        } finally {
            try {
                if (obj != null) {
                    obj.close();
                }
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * The body must deserialize to a String holding an integer. For collector "3" with body "12",
     * this calls updateIPSLACount(3, 12). A null object skips the update, and non-numeric text
     * throws NumberFormatException.
     */
    private void updateCollIPSLACount (String colId, HttpServletRequest request) throws java.io.IOException, javax.servlet.ServletException
    {
        String ipSlaMged = (String) getObject(request);
        if(ipSlaMged != null){
        NFAEEUtil.getInstance().updateIPSLACount(Integer.parseInt(colId), Integer.parseInt(ipSlaMged));
        }
    }
    
    /**
     * Works like the IPSLA count, but passes the parsed pair to updateNcmDevCount.
     */
    private void updateCollNcmDeviceCount (String colId, HttpServletRequest request) throws java.io.IOException, javax.servlet.ServletException
    {
        String ncmDeviceMged = (String) getObject(request);
        if(ncmDeviceMged != null){
        NFAEEUtil.getInstance().updateNcmDevCount(Integer.parseInt(colId), Integer.parseInt(ncmDeviceMged));
        }
    }
}
