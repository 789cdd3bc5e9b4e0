/*
 * Receives collector POSTs on the reporting server and routes each one by its DATA_REG parameter.
 * The collector headers are checked first, then the per-thread NFAEEThreadLocal state is cleared,
 * then one branch handles the request. Nearly every branch reads the request body once through
 * getObject and passes the resulting object to a utility singleton (NFAEEUtil,
 * CriticalDataHandler, AlertGroupManager, AggregatedAlertFilter or ITOMEECommHandler). The count
 * branches instead pair the body with the COLLECTOR_ID header. Any DATA_REG value that matches no
 * branch falls through to handleUpdate.
 */
package com.adventnet.nfaee.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.netflow.flow.util.AggregatedAlertFilter;
import com.adventnet.netflow.flow.util.AlertGroupManager;
import com.adventnet.nfaee.util.CriticalDataHandler;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.fw.ITOMEECommHandler;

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
            // On a server that is not the reporting server, the method returns without writing
            // anything, so the client gets an empty response with the container's default status.
            if (!NFAEEUtil.getInstance().isReportingServer()) {
                return;
            }
            String id = request.getHeader("COLLECTOR_ID");
            String unique_id = request.getHeader("UNIQUE_ID");
            // A collector whose COLLECTOR_ID and UNIQUE_ID headers fail validation is only logged
            // at FINER. The request returns silently rather than raising an error.
            if (!ServletUtil.getInstance().isValidCollector(id, unique_id)) {
                Logger.getLogger((CriticalDataServlet.class.getName())).log(Level.FINER, "CriticalData.. !! Incompatible collector request is orginated from CollectorId {0}", id);
                return;
            }
            // Clears whatever NFAEEThreadLocal holds for this thread before any handler runs, so
            // the handlers start without that thread-local state.
            NFAEEThreadLocal.remove();
            String data_Reg = request.getParameter("DATA_REG");
            // Every comparison ignores case except ITOM_EE_DATA, which must match exactly. A value
            // such as "itom_ee_data" therefore reaches handleUpdate.
            if (data_Reg.equalsIgnoreCase("ALERT")) {
                this.handleAlert(request);
            }
            else if ("LINK_DOWN_ALERT".equalsIgnoreCase(data_Reg)) {
                this.handleLinkDownAlert(request);
            }
            else if("COLLIPSLA_COUNT".equalsIgnoreCase(data_Reg)){
                // The count branches pass the raw COLLECTOR_ID header, which must parse as an int
                // inside the helper.
                this.updateCollIPSLACount(id, request);
            }
            else if("COLLNCMDEV_COUNT".equalsIgnoreCase(data_Reg)){
                this.updateCollNcmDeviceCount(id, request);
            }
            else if("COLLIPAM_COUNT".equalsIgnoreCase(data_Reg)){
                this.updateCollIPAMCount(id, request);
            }
            else if("COLLSPM_COUNT".equalsIgnoreCase(data_Reg)){
                this.updateCollSPMCount(id, request);
            }
            else if("NFA_ALERT_TO_CS".equalsIgnoreCase(data_Reg))
            {
                NFAEEUtil.getInstance().generateCSEvent(getObject(request));
            }
            else if("NFA_MSG_FW_CHANGE".equalsIgnoreCase(data_Reg))
            {
                NFAEEUtil.getInstance().changeMsgFWState(getObject(request));
            }
            else if("ALS_PICKUP_ALERT".equalsIgnoreCase(data_Reg) || "ALS_UNPICK_ALERT".equalsIgnoreCase(data_Reg) || "ALS_CLEAR_ALERT".equalsIgnoreCase(data_Reg) || "ALS_DELETE_ALERT".equalsIgnoreCase(data_Reg))
            {
                NFAEEUtil.getInstance().handleAckUnAckAlarm(getObject(request));
            }
            else if("NFA_FOS_MSG_CHANGE".equalsIgnoreCase(data_Reg))
            {
                NFAEEUtil.getInstance().changeFosMsgInCS(getObject(request));
            }
            else if("DevGrpIDToRouterMap".equalsIgnoreCase(data_Reg)){
                NFAEEUtil.getInstance().handleDevGrpIDToRouterMap(getObject(request));
            }
            else if("NFA_SDP_TICKET_UPDATE".equalsIgnoreCase(data_Reg))
            {
                NFAEEUtil.getInstance().updateSDPTicketUpdateInCS(getObject(request));
            }
            else if("NFA_SERVICENOW_TICKET_UPDATE".equalsIgnoreCase(data_Reg))
            {
                 NFAEEUtil.getInstance().updateServiceNowTicketUpdatesInCS(getObject(request));
            }
            else if("ALS_ADD_NOTES".equalsIgnoreCase(data_Reg) || "ALS_DELETE_NOTES".equalsIgnoreCase(data_Reg) || "ALS_UPDATE_NOTES".equalsIgnoreCase(data_Reg))
            {
                NFAEEUtil.getInstance().handleAlarmNotes(getObject(request));
            }
            else if ("alertNotesPPM".equalsIgnoreCase(data_Reg)) {
                CriticalDataHandler.getCritialHandle().handleAlarmNotesPPM(getObject(request));
            }
            else if ("ITOM_EE_DATA".equals(data_Reg)) {
                // Exceptions from processDataFromSlave are printed and swallowed here, so this
                // branch always completes the request normally.
                try {
                    ITOMEECommHandler.getInstance().processDataFromSlave(getObject(request));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                this.handleUpdate(request);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        catch (ServletException e2) {
            e2.printStackTrace();
            throw e2;
        }
    }

    /**
     * Expects the body to be a HashMap holding "Message" and an "EventRecord" map; any other
     * object type is ignored. A true AGGREGATED_ALERT flag sends the record to the
     * aggregated-alert path with EVENT_TIME as a Long. Otherwise the profile and threshold path is
     * used, with START_TIME and END_TIME converted from Timestamp to epoch milliseconds.
     */
    private void handleAlert(HttpServletRequest request) throws IOException, ServletException {
        Object obj = this.getObject(request);
        if (obj instanceof HashMap) {
            HashMap map = (HashMap)obj;
            HashMap evntRow = (HashMap)map.get("EventRecord");
            // The null check comes before the Boolean unboxing, so a record without the key takes
            // the else branch instead of failing.
            if (evntRow.get("AGGREGATED_ALERT") != null && (Boolean)evntRow.get("AGGREGATED_ALERT")) {
                AggregatedAlertFilter.getInstance().generateAggregatedAlertForCS((String)map.get("Message"), (Integer)evntRow.get("DEVICE_ID"), (Integer)evntRow.get("DEVICE_TYPE"), (Integer)evntRow.get("SEVERITY"), (String)evntRow.get("ENTITY"), (String)evntRow.get("CATEGORY"), (String)evntRow.get("ALARMCODE"), (String)evntRow.get("EVENT_TYPE"), (Long)evntRow.get("EVENT_TIME"));
            }
            else {
                AlertGroupManager.getSingletonInstance().addEventRecordForCS((String)map.get("Message"), (Integer)evntRow.get("PROFILE_ID"), (Integer)evntRow.get("DEVICE_ID"), ((Timestamp)evntRow.get("START_TIME")).getTime(), ((Timestamp)evntRow.get("END_TIME")).getTime(), (Integer)evntRow.get("SEVERITY"), (Integer)evntRow.get("THRESHOLD_ID"), (Integer)evntRow.get("COLLECTOR_ID"), (Integer)evntRow.get("DEVICE_TYPE"));
            }
        }
    }

    private void handleLinkDownAlert(HttpServletRequest request) throws IOException, ServletException {
        CriticalDataHandler.getCritialHandle().handleLinkDownAlert((HashMap)this.getObject(request));
    }

    private void handleUpdate(HttpServletRequest request) throws IOException, ServletException {
        CriticalDataHandler.getCritialHandle().handleObj(this.getObject(request), false);
    }

    /**
     * Wraps the request input stream, hands it a fixed list of nine class names, and reads exactly
     * one object. Any failure becomes a ServletException, so callers see malformed bodies as
     * ServletException. Because the body stream is consumed, each request can be read this way
     * only once. Errors while closing the stream are ignored.
     */
    public Object getObject(HttpServletRequest request) throws IOException, ServletException {
        ITOMObjectInputStream obj = null;
        try {
            obj = new ITOMObjectInputStream(request.getInputStream());
            obj.setClassName(new String[] { HashMap.class.getName(), Row.class.getName(), String.class.getName(), UpdateQueryImpl.class.getName(), Criteria.class.getName(), Table.class.getName(), Column.class.getName(), Timestamp.class.getName(), WritableDataObject.class.getName() });
            return obj.readObject();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new ServletException(ex);
        }
        finally {
            try {
                if (obj != null) {
                    obj.close();
                }
            }
            catch (Exception ex2) {}
        }
    }
    /**
     * The body carries the count as a String. For example, header "3" with body "25" calls
     * updateIPSLACount(3, 25). A null body skips the update, and a non-numeric value throws
     * NumberFormatException.
     */
    private void updateCollIPSLACount(String colId, HttpServletRequest request) throws IOException, ServletException {
        String ipSlaMged = (String)getObject(request);
        if(ipSlaMged != null){
            NFAEEUtil.getInstance().updateIPSLACount(Integer.parseInt(colId), Integer.parseInt(ipSlaMged));
        }
    }
    
    /**
     * Uses the same pattern as the IPSLA count, applied to the NCM device count.
     */
    private void updateCollNcmDeviceCount(String colId, HttpServletRequest request) throws IOException, ServletException {
        String ncmDeviceMged = (String)getObject(request);
        if(ncmDeviceMged != null){
            NFAEEUtil.getInstance().updateNcmDevCount(Integer.parseInt(colId), Integer.parseInt(ncmDeviceMged));
        }
    }
    
    /**
     * Uses the same pattern, with the body holding the number of used IPs.
     */
    private void updateCollIPAMCount(String colId, HttpServletRequest request) throws IOException, ServletException {
        String usedIPsManaged = (String)getObject(request);
        if(usedIPsManaged != null){
            NFAEEUtil.getInstance().updateIPAMCount(Integer.parseInt(colId), Integer.parseInt(usedIPsManaged));
        }
    }
    
    /**
     * Uses the same pattern, with the body holding the number of used ports.
     */
    private void updateCollSPMCount(String colId, HttpServletRequest request) throws IOException, ServletException {
        String usedPortsManaged = (String)getObject(request);
        if(usedPortsManaged != null){
            NFAEEUtil.getInstance().updateSPMCount(Integer.parseInt(colId), Integer.parseInt(usedPortsManaged));
        }
    }

}
