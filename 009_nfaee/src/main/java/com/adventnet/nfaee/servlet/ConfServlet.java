/*
 * Serves collectors over HTTP POST for the reporting server. doPost routes each request on the
 * DATA_REG parameter and the COLLECTOR_ID header: to registration, default configuration, the
 * periodic runtime check-in, the license, API-key regeneration, the user list or rebranding.
 * Registration takes a collector ID and blocks of router and ID-generator IDs from counters in
 * NFAEEConstants, persists the collector and caches its CollectorDetails. It then fills a
 * per-collector folder under the runtime config directory, zips it and streams it back. Check-ins
 * merge collector-reported state into static maps in NFAEEConstants, return remaining managed-item
 * counts as headers, and send configuration entries newer than the collector's last ID. Widget
 * helpers add per-collector dashboard associations and names.
 */
package com.adventnet.nfaee.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.server.widgets.DashboardOperations;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowWriter;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.netflow.utils.IfInfo;
import com.adventnet.nfaee.cs.NFAEEMigration;
import com.adventnet.nfaee.service.Zip;
import com.adventnet.nfaee.util.CSToCollConfHandler;
import com.adventnet.nfaee.util.CollectorConfHandler;
import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The servlet for serving config details. collectorID should be sent in the request
 *
 */
public class ConfServlet extends HttpServlet {

    /**
     * Shared by all handlers; rejected collectors and check-ins are logged at FINER, while
     * registrations and file copies are logged at INFO.
     */
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");

    /**
     * Nothing is set up per instance; the state the handlers use lives in static fields of
     * NFAEEConstants and in the CollectorDetails cache.
     */
    @Override
	public void init() {

    }

    /**
     * Routing order matters. A server that is not the reporting server writes nothing. A request
     * without DATA_REG is treated as registration only when it also lacks a COLLECTOR_ID header,
     * and is otherwise ignored. Requests with DATA_REG must pass the collector check before their
     * value is matched case-insensitively. An unmatched value gets neither headers nor a body.
     */
    @Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        try {
        	// Only the reporting server hands out configuration; on any other server the request
        	// returns before anything is read or written.
        	if(!NFAEEUtil.getInstance().isReportingServer()) {
        		return;
        	}
            // Clears thread-local data left on this thread by an earlier request, because
            // defaultConfiguration fills NFAEEThreadLocal and expects to start from a fresh map.
            com.adventnet.nfaee.util.NFAEEThreadLocal.remove();
            String paramString = req.getParameter("DATA_REG");
            String collID      = req.getHeader("COLLECTOR_ID");
            // DATA_REG absent and COLLECTOR_ID absent means first contact, so basicConfiguration
            // registers the collector or restores an old one.
            if (paramString == null) {
                if (collID == null) {
                    basicConfiguration(req, resp);
                }
                return;
            }
            // The COLLECTOR_ID and UNIQUE_ID headers must match a registered collector; a mismatch
            // is logged and the request ends with an empty response.
            if(!ServletUtil.getInstance().isValidCollector(collID,req.getHeader("UNIQUE_ID"))) {
                LOGGER.log(Level.FINER,"Incompatible collector request is orginated with CollectorId {0}",collID);
                return;
            }
            if (paramString.equalsIgnoreCase("DEFAULT_CONFIG")) {
                defaultConfiguration(req,resp,null,null);
                return;

            }
            if (paramString.equalsIgnoreCase("RUN_TIME_CONFIG")) {
                runtimeConfiguration(req, resp);
                return;
            }
            if (paramString.equalsIgnoreCase("LICENSE")) {
                getLicense(req,resp);
                return;
            }
            if(paramString.equalsIgnoreCase("REGENCOLLAPIKEY")) {
                regenerateCollectorApiKey(req,resp);
                return;
            }
            if (paramString.equalsIgnoreCase("NOCUSER")) {
                handleNocUserDetail(req,resp);
                return;
            }
            // REBRANDING is the last recognised value; control then leaves the try block with
            // nothing more to do.
            if (paramString.equalsIgnoreCase("REBRANDING")) {
                handleRebrandImage(req,resp);

            }
        } catch (Exception e) {
            // Any failure in a handler reaches the container as a ServletException, after its
            // stack trace is printed.
            e.printStackTrace();
            throw new ServletException(e);
        }
    }
    /**
     * Reads five objects from the request body in a fixed order: the set of new router IPs, the
     * device TreeMap, the interface status map, the packet count map and the tainted-router map.
     * The collector must write them in exactly this order, because each readObject result is cast
     * to the type expected at that position and a wrong type throws ClassCastException. Only
     * non-empty results change shared state.
     */
    public void handleObject (HttpServletRequest req, String collID) throws Exception{
        ITOMObjectInputStream objInputStream = null;
        try {
            objInputStream= new ITOMObjectInputStream(req.getInputStream());
            objInputStream.setClassName(new String[]{HashSet.class.getName(),TreeMap.class.getName(),ConcurrentHashMap.class.getName(),null});
            HashSet htable=(HashSet)objInputStream.readObject();
            TreeMap tmap = (TreeMap) objInputStream.readObject();
            ConcurrentHashMap<Integer, Integer> infStatus = (ConcurrentHashMap)objInputStream.readObject();
            ConcurrentHashMap<Integer, Long> pktCnt = (ConcurrentHashMap)objInputStream.readObject();
            ConcurrentHashMap<String, Boolean> taintedRouter = (ConcurrentHashMap)objInputStream.readObject();

            // The collVsnewRIP lock guards both collVsnewRIP and collVsTimeMap. The collector's
            // existing map and set are reused when present, so IPs reported in earlier batches
            // stay listed.
            if(htable != null && htable.size()>0){
                synchronized(NFAEEConstants.collVsnewRIP) {
                    HashMap val=null;
		    HashSet ripList =null;
                    if(NFAEEConstants.collVsnewRIP.containsKey(collID)){
                        ripList=(HashSet)NFAEEConstants.collVsnewRIP.get(collID);
                    }
                    else{
                        ripList= new HashSet();
                    }

                    if(NFAEEConstants.collVsTimeMap.containsKey(collID)){
                        val=(HashMap)NFAEEConstants.collVsTimeMap.get(collID);
                    }
                    else{
                        val= new HashMap();
                    }

                    // One Calendar instance serves the whole batch, so every IP in it gets the
                    // same expiry. For example, IPs reported at 10:00 get 10:10, and reporting one
                    // again at 10:05 overwrites its entry with 10:15.
                    Calendar tenMinAfter=Calendar.getInstance();
                    tenMinAfter.add(Calendar.MINUTE,10);

                    Iterator iter = htable.iterator();
                    while(iter.hasNext()){
                        String rip = (String)iter.next();
                        val.put(rip,tenMinAfter);
                        ripList.add(rip);
                    }

                    // Written back even when the map and set were reused, so that ones created
                    // above for a first-time collector are registered.
                    NFAEEConstants.collVsTimeMap.put(collID,val);
                    NFAEEConstants.collVsnewRIP.put(collID,ripList);
                }
            }
            // The device map replaces the collector's previous one as a whole rather than merging;
            // a null or empty report leaves the old map in place.
            if (tmap != null && tmap.size() > 0) {
                synchronized (NFAEEConstants.collVsDevMap) {
                    NFAEEConstants.collVsDevMap.put(collID, tmap);
                }
            }
            if (infStatus != null && !infStatus.isEmpty()) {
                // Merged into a map shared by all collectors and keyed by integer ID: keys in this
                // report overwrite older values, and keys not reported keep their earlier values.
                NFAEEConstants.COLL_INFSTAT.putAll(infStatus);
            }
            if (pktCnt != null && !pktCnt.isEmpty()) {
                NFAEEConstants.COLL_ROUTER_PKTCNT.putAll(pktCnt);
            }
            if (taintedRouter != null && !taintedRouter.isEmpty()) {
                // The tainted-router map is handed to NetFlowWriter only when it has entries; an
                // empty report does not clear the previous one.
                NetFlowWriter.setTaintedRouter(taintedRouter);
            }
        }
        finally{
            // Closed in finally so the stream is released even when a read or cast fails partway
            // through the five objects.
            if(objInputStream!=null)
                objInputStream.close();
        }
    }
    /**
     * The periodic check-in. Collector state from the body is absorbed first, then the restart
     * check runs. A collector missing from oneMinuteHash is told IS_RESTARTED true and
     * HAS_CONFIGURATION false, and sent nothing else. Otherwise the remaining counts go out as
     * headers, the check-in time is recorded, and the configuration entries after Last_Conf_ID are
     * serialized into the body.
     */
    public void runtimeConfiguration(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        try {
            String collID = req.getHeader("COLLECTOR_ID");
            String ipSlaMged=req.getParameter("COLLIPSLA_COUNT");
            String ncmDeviceMged=req.getParameter("COLLNCMDEV_COUNT");
            handleObject(req, collID);
            if (!NFAEEConstants.oneMinuteHash.containsKey(collID)) {
                resp.addHeader("IS_RESTARTED", "true");
                resp.addHeader("HAS_CONFIGURATION", "false");
                return;
            }
            resp.addHeader("IS_RESTARTED", "false");
	    // Each limit header equals the total stored under "-1" minus this collector's own count,
	    // which is the number used by the others. For example, a total of 500 with 120 for this
	    // collector sends 380, and a collector with no entry gets 500. The "-1" entry must exist,
	    // because unboxing a missing value throws and fails the request.
	    if(NFAEEConstants.collInfCount.containsKey(collID)){
                int total = (Integer)NFAEEConstants.collInfCount.get("-1");
                int collCount = (Integer)NFAEEConstants.collInfCount.get(collID);
                resp.addIntHeader("MANAGEDINF_COUNT", total - collCount);
            }
            else{
                int total = (Integer)NFAEEConstants.collInfCount.get("-1");
                resp.addIntHeader("MANAGEDINF_COUNT", total);
            }
            // The collector-reported IP SLA and NCM device counts are handed to NFAEEUtil before
            // the headers below are computed. Both parameters are optional, but when one is
            // present it and the collector ID must parse as integers.
            if(ipSlaMged != null) {
                NFAEEUtil.getInstance().updateIPSLACount(Integer.parseInt(collID),Integer.parseInt(ipSlaMged));
            }
            if(ncmDeviceMged != null) {
                NFAEEUtil.getInstance().updateNcmDevCount(Integer.parseInt(collID),Integer.parseInt(ncmDeviceMged));
            }
            // Same total-minus-own calculation as the interface count, repeated for IP SLA, NCM
            // devices, NBA interfaces and WLC access points, each reading its own "-1" total.
            if(NFAEEConstants.collIPSLACount.containsKey(collID)){
                int total = (Integer)NFAEEConstants.collIPSLACount.get("-1");
                int collCount = (Integer)NFAEEConstants.collIPSLACount.get(collID);
                resp.addIntHeader("MANAGEDIPSLA_COUNT", total - collCount);
            }
            else{
                int total = (Integer)NFAEEConstants.collIPSLACount.get("-1");
                resp.addIntHeader("MANAGEDIPSLA_COUNT", total);
            }
            if(NFAEEConstants.collNCMDeviceCount.containsKey(collID)){
                int total = (Integer)NFAEEConstants.collNCMDeviceCount.get("-1");
                int collCount = (Integer)NFAEEConstants.collNCMDeviceCount.get(collID);
                resp.addIntHeader("MANAGEDNCMDEV_COUNT", total - collCount);
            }
            else{
                int total = (Integer)NFAEEConstants.collNCMDeviceCount.get("-1");
                resp.addIntHeader("MANAGEDNCMDEV_COUNT", total);
            }
            if(NFAEEConstants.collNBAIntfCount.containsKey(collID)){
                int total = (Integer)NFAEEConstants.collNBAIntfCount.get("-1");
                int collCount = (Integer)NFAEEConstants.collNBAIntfCount.get(collID);
                resp.addIntHeader("MANAGEDNBAINTF_COUNT", total - collCount);
            }
            else{
                int total = (Integer)NFAEEConstants.collNBAIntfCount.get("-1");
                resp.addIntHeader("MANAGEDNBAINTF_COUNT", total);
            }
            if(NFAEEConstants.collWlcApCount.containsKey(collID)){
                int total = (Integer)NFAEEConstants.collWlcApCount.get("-1");
                int collCount = (Integer)NFAEEConstants.collWlcApCount.get(collID);
                resp.addIntHeader("MANAGEDWLCAP_COUNT", total - collCount);
            }
            else{
                int total = (Integer)NFAEEConstants.collWlcApCount.get("-1");
                resp.addIntHeader("MANAGEDWLCAP_COUNT", total);
            }
            // The check-in time is recorded and the down mark cleared only after every count
            // header succeeded, so a request that throws earlier leaves the collector's last-seen
            // time unchanged.
            NFAEEConstants.oneMinuteHash.put(collID, System.currentTimeMillis());
            NFAEEConstants.downCollectors.remove(collID);
            String last_conf_id = req.getParameter("Last_Conf_ID");
            /*Store the flow rate reported by the collector on the server side*/
            double flwRate=Double.parseDouble(req.getParameter("FlowRate"));
            NFAEEConstants.collFlowRate.put(collID,flwRate);
            LOGGER.log(Level.FINER,"I am here & Last_Conf_ID = {0} Flow Rate{1} CollID {2}",new Object[]{last_conf_id,flwRate,collID});
            // Last_Conf_ID must be present, because Long.valueOf of null throws
            // NumberFormatException; a null result means nothing is newer than what the collector
            // holds.
            TreeMap toSend = getConfObject(Long.valueOf(last_conf_id));
            if (toSend == null) {
                resp.addHeader("HAS_CONFIGURATION", "false");
                return;
            }
            resp.addHeader("HAS_CONFIGURATION", "true");
            // All headers are added before this line because writing the body can commit the
            // response. The TreeMap goes out by plain Java serialization, so the collector must
            // read it with a matching ObjectInputStream.
            new ObjectOutputStream(resp.getOutputStream()).writeObject(toSend);
            // With an internal collector, refresh the cached collector details.
            if (NFAEEMigration.getInstance().isInternalColl()) {
                NFAEEMigration.getInstance().populateCollDet();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Answers from confFileCache when the ID is cached and falls back to NFAEEUtil.getConfObj
     * otherwise. An ID at or past the newest cached key has nothing newer, so null is returned.
     * Otherwise the entries strictly after the ID are copied. For example, with keys 5, 6 and 7,
     * ID 5 returns {6, 7} and ID 7 returns null.
     */
    private TreeMap getConfObject(Long id) {
	if(NFAEEConstants.confFileCache.containsKey(id)) {
            if(((Long)NFAEEConstants.confFileCache.lastKey()) <= id) {
                return null;
            }
	    TreeMap map;
	    synchronized (NFAEEConstants.confFileCache) {
		// tailMap from id+1 excludes the collector's own entry. Copying into a new TreeMap under
		// the cache lock gives the caller a snapshot to serialize instead of a live view of the
		// cache.
		map =  new TreeMap(NFAEEConstants.confFileCache.tailMap(Long.valueOf(id+1)));
	    }
            return map;
	}
	return NFAEEUtil.getInstance().getConfObj(id,-1);
    }

    /**
     * Returns the current maximum and then advances it, so with maxCollectorId 3 this call returns
     * 3 and the next returns 4. The method is synchronized on this servlet instance while the
     * counter is static.
     */
    private synchronized int generateCollectorID() {
        int k = NFAEEConstants.maxCollectorId;
        NFAEEConstants.maxCollectorId++;
        return k;
    }

    /**
     * Hands out router ID blocks of 10,000. The caller sets the end at start plus 9999, so
     * consecutive blocks such as 20000 to 29999 and 30000 to 39999 do not overlap.
     */
    private synchronized int getRouterStartId() {
        int k = NFAEEConstants.routerMaxID;
        NFAEEConstants.routerMaxID = NFAEEConstants.routerMaxID+10000;
        return k;
    }

    /**
     * Hands out ID-generator blocks of 5,000,000 in the same way. A start of 0 gives the range 0
     * to 4999999, and the next call starts at 5000000.
     */
    private synchronized int getIDGenStartId() {
        int k = NFAEEConstants.idGenMaxID;
        NFAEEConstants.idGenMaxID = NFAEEConstants.idGenMaxID+5000000;
        return k;
    }
    /**
     * CS start up configuration: checks build compatibility and authentication, then registers
     * a new collector or frames the configuration of a known one, and sends it as response headers
     * and a zipped configuration.
     * @param httpServletRequest
     * @param response
     * @throws javax.servlet.ServletException
     */
    public void basicConfiguration(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException,Exception {

        try {
            // COLL_BUILD_NUMBER must be present and numeric, and must equal the server build
            // exactly; lower and higher builds are both refused.
            int coll_BuildNo         = new Integer(httpServletRequest.getParameter("COLL_BUILD_NUMBER")); //NO I18N
      String authKey = httpServletRequest.getHeader("authKey");
            // An incompatible collector learns the server build number, and nothing is allocated
            // or persisted for it.
            if (coll_BuildNo != NFAEEConstants.buildNumber) { //NO I18N
                response.addHeader("IS_COMPATIBLE", "false");
                response.addIntHeader("CS_Build_Number", NFAEEConstants.buildNumber);
                return;
            }
      // Authentication is checked only after compatibility, so an unauthenticated collector still
      // gets IS_COMPATIBLE true together with IS_AUTHENTICATED_REQ false.
      if(!ServletUtil.getInstance().isAuthenticatedReq(authKey)) {
        response.addHeader("IS_COMPATIBLE", "true");
        response.addHeader("IS_AUTHENTICATED_REQ", "false");
        return;
      }
            response.addHeader("IS_COMPATIBLE", "true");
            response.addHeader("IS_AUTHENTICATED_REQ", "true");
            // DELTA_TIME is the server's current time in milliseconds minus DELTA_VAL, which
            // defaults to 0. For example, a server time of 1000500 and a DELTA_VAL of 1000000 give
            // 500.
            long delta_Time  = 0; // NO I18N
            if (httpServletRequest.getParameter("DELTA_VAL") != null) {    //NO I18N
                delta_Time  = Long.parseLong(httpServletRequest.getParameter("DELTA_VAL"));       //NO I18N
            }

            LOGGER.log(Level.INFO, "deltaTime  is set to :" + delta_Time + " " + (System.currentTimeMillis() - delta_Time));
            response.addHeader("DELTA_TIME",String.valueOf(System.currentTimeMillis() - delta_Time));
            String coll_id = httpServletRequest.getHeader("OLD_COLLID");
            String unique_id = httpServletRequest.getHeader("UNIQUE_ID");
            // An old identity is reused only when GET_OLDCONF is "true" and OLD_COLLID with
            // UNIQUE_ID validates. Every other request, including one that sends OLD_COLLID
            // without the flag, registers a new collector.
            if (!("true".equalsIgnoreCase(httpServletRequest.getParameter("GET_OLDCONF")) && ServletUtil.getInstance().isValidCollector(coll_id,unique_id))) {
                LOGGER.log(Level.INFO, "Starting as new  Collector");
                // The three counters advance here, before anything is persisted. If
                // addNewCollector later fails, those IDs stay consumed.
                int inc = generateCollectorID();
                int router_start_id = getRouterStartId();
                int idGen_start_id = getIDGenStartId();
                int router_end_id = router_start_id + 9999;//NO I18N
                int idGen_end_id = idGen_start_id + 4999999;//NO I18N
                String uniqID = ITOMSecurityUtil.getInstance().getSecureRandomKey();
                // COLLECTOR_NAME must be present. It is trimmed before decoding, and an empty
                // result becomes Collector followed by the new ID, for example Collector7.
                String collector_Name = URLDecoder.decode(httpServletRequest.getParameter("COLLECTOR_NAME").trim(), "UTF-8"); //Trimming Newline chars received in URL
                if (collector_Name == null || collector_Name.equals("")) {
                    collector_Name = "Collector" + inc;
                }
                // Every collector gets the same fixed user name together with its own random
                // password and unique ID; all three are returned in headers and persisted below.
                String username = "csreporter"; //NO I18N
                String passwd = ITOMSecurityUtil.getInstance().getSecureRandomKey(); //NO I18N
                String collectorIP = httpServletRequest.getParameter("COLLECTOR_IP");
                Boolean isHttp = Boolean.valueOf(httpServletRequest.getParameter("IS_HTTP"));
                // WEB_PORT must be a valid integer; IS_HTTP and HAS_PROXY count as false unless
                // they read "true".
                Integer webPort = Integer.valueOf(httpServletRequest.getParameter("WEB_PORT"));
                Boolean hasProxy=Boolean.valueOf(httpServletRequest.getParameter("HAS_PROXY")); //NO I18N
                response.setContentType("application/zip"); // NO I18N

                // These headers mirror the Collector_Properties row written by addNewCollector, so
                // the collector and the server start from the same ranges and credentials.
                response.addIntHeader("ID", inc);
                response.addIntHeader("CS_Build_Number", NFAEEConstants.buildNumber);
                response.addHeader("Collector_Name", collector_Name);//NO I18N
                response.addIntHeader("Router_Start_id", router_start_id);
                response.addIntHeader("Router_end_id", router_end_id);
                response.addIntHeader("IDGen_start_Id", idGen_start_id);
                response.addIntHeader("IDGen_end_Id", idGen_end_id);
                response.addIntHeader("State", CollectorDetails.collEnabled);
                response.addHeader("UNIQUE_ID", uniqID+"");   //NO I18N
                response.addHeader("COLL_USER_NAME", username);    //NO I18N
                response.addHeader("COLL_PASSWORD", passwd);
                String key = new APIKeyGenerator().generateAPIKeyForNFADE((long)inc, -1L);
                response.addHeader("APIKEY", key);

                // Persisted and cached before defaultConfiguration runs, because that method looks
                // the ID up in CollectorDetails and would otherwise answer HAS_CONFIGURATION
                // false.
                addNewCollector(inc, collector_Name, router_start_id, router_end_id,
                        idGen_start_id, idGen_end_id, collectorIP, uniqID,CollectorDetails.collEnabled, username,passwd,isHttp,webPort,hasProxy,key);
                LOGGER.log(Level.INFO, "collector_Ip={0}", collectorIP);
                defaultConfiguration(httpServletRequest, response, String.valueOf(inc), String.valueOf(uniqID));
                return;
            }

            LOGGER.log(Level.INFO, "Starting as old Collector with collID {0}",new Object[]{coll_id});
            // The old ID is trimmed before use, while the unique ID is passed on exactly as the
            // collector sent it.
            hadleOldCollConf(httpServletRequest,response,coll_id.trim(),unique_id);
            return;

        } catch (Exception exception) {
            exception.printStackTrace();
            throw new ServletException(exception);
        }

    }
    /**
     * Registers the collector that runs inside the reporting server.
     * @throws Exception
     */
    public void addInternalColl()throws Exception{
        // Registers the collector that runs inside the server, using the same ID allocation as
        // remote registration. It uses localhost, the server's own protocol and port from
        // getPortProtocol (index 0 is the protocol, index 1 the port), no proxy, and
        // IS_INTERNAL_COLL true. The same values are then mirrored into
        // NFAEEConstants.collDetails.
        int inc = generateCollectorID();
        int router_start_id = getRouterStartId();
        int idGen_start_id = getIDGenStartId();
        int router_end_id = router_start_id + 9999;//NO I18N
        int idGen_end_id = idGen_start_id + 4999999;//NO I18N
        String uniqID = ITOMSecurityUtil.getInstance().getSecureRandomKey();
        String username = "csreporter"; //NO I18N
        String passwd = ITOMSecurityUtil.getInstance().getSecureRandomKey(); //NO I18N
        String[] port_proto=NFAEEUtil.getInstance().getPortProtocol();
        int port=Integer.parseInt(port_proto[1]);
        // Any protocol other than "http" in any letter case is stored as non-HTTP.
        boolean is_http="http".equalsIgnoreCase(port_proto[0]);
        String key=new APIKeyGenerator().generateAPIKeyForNFADE((long)inc, -1L);
        boolean isProxyEnabled=false;
        addNewCollector(inc, NFAEEMigration.getInstance().getCollectorName(), router_start_id, router_end_id,idGen_start_id, idGen_end_id, "localhost", uniqID ,CollectorDetails.collEnabled, username,passwd,Boolean.valueOf(is_http),Integer.valueOf(port),false,key,true);
        NFAEEConstants.collDetails=new CollectorDetails();
        NFAEEConstants.collDetails.setCollID(inc);
        NFAEEConstants.collDetails.setCollectorName(NFAEEMigration.getInstance().getCollectorName());
        NFAEEConstants.collDetails.setRouterStart(router_start_id);
        NFAEEConstants.collDetails.setRouterEnd(router_end_id);
        NFAEEConstants.collDetails.setIdGenStart(idGen_start_id);
        NFAEEConstants.collDetails.setIdGenEnd(idGen_end_id);
        NFAEEConstants.collDetails.setUniqueID(uniqID);
        NFAEEConstants.collDetails.setState(CollectorDetails.collEnabled);
        NFAEEConstants.collDetails.setUserName(username);
        NFAEEConstants.collDetails.setPassword(passwd);
        NFAEEConstants.collDetails.setApiKey(key);
        // Recording a check-in here means the first runtimeConfiguration call from the internal
        // collector is not answered with IS_RESTARTED true.
        NFAEEConstants.oneMinuteHash.put(String.valueOf(inc), System.currentTimeMillis());
    }

    /**
     * Frame with old values for the new Collector
     * @param httpServletRequest
     * @param response
     * @param collId
     * @param uniqId
     * @throws Exception
     */
    private void hadleOldCollConf(HttpServletRequest httpServletRequest, HttpServletResponse response,String collId,String uniqId)throws Exception{
        // The cached CollectorDetails must exist; the caller validated the ID first. The headers
        // resend the stored name, ID ranges, credentials and API key so the collector keeps its
        // earlier identity. UNIQUE_ID is echoed from the request, and State is sent as enabled
        // whatever the stored state is.
        CollectorDetails collDet = CollectorDetails.getCollDetails(Integer.parseInt(collId));
        String collectorIP = httpServletRequest.getParameter("COLLECTOR_IP");
        Boolean isHttp = Boolean.valueOf(httpServletRequest.getParameter("IS_HTTP"));
        Integer webPort = Integer.valueOf(httpServletRequest.getParameter("WEB_PORT"));
        Boolean hasProxy=Boolean.valueOf(httpServletRequest.getParameter("HAS_PROXY")); //NO I18N

        response.setContentType("application/zip"); // NO I18N

        response.addIntHeader("ID",Integer.parseInt(collId));
        response.addIntHeader("CS_Build_Number",NFAEEConstants.buildNumber);
        response.addHeader("Collector_Name",collDet.getCollectorName());//NO I18N
        response.addIntHeader("Router_Start_id",collDet.getRouterStart());
        response.addIntHeader("Router_end_id",collDet.getRouterEnd());
        response.addIntHeader("IDGen_start_Id",collDet.getIdGenStart());
        response.addIntHeader("IDGen_end_Id",collDet.getIdGenEnd());
        response.addIntHeader("State", CollectorDetails.collEnabled);
        response.addHeader("UNIQUE_ID", uniqId);   //NO I18N
        response.addHeader("COLL_USER_NAME", collDet.getUserName());    //NO I18N
        response.addHeader("COLL_PASSWORD", collDet.getPassword());
        response.addHeader("APIKEY", collDet.getApiKey());
        // Passing true adds interface information to the folder and sets HAS_OLDCONFIGURATION
        // true.
        defaultConfiguration(httpServletRequest, response, collId, uniqId,true);// Add IF Info

        //update the collector details with new one
        if(NFAEEUtil.getInstance().updateCollDetails(Integer.parseInt(collId),collDet.getCollectorName(),collectorIP,isHttp,webPort)){
            collDet.setISHttp(isHttp);
            collDet.setCollectorName(collDet.getCollectorName());
            collDet.setWebPort(webPort);
            collDet.setCollectorIP(collectorIP);
        }
        LOGGER.log(Level.INFO,"Framed with the old collector configuration as {0} ",new Object[]{collDet});

    }
    /**
     * Shortcut for remote collectors; it records IS_INTERNAL_COLL as false.
     */
    private void addNewCollector(int inc,  String collName, int routStId, int routEdId,
                                 int idGenStId, int idGenEdId, String collectorIP,String uniqID,int state, String username,String passwd,Boolean isHttp,Integer webPort,boolean hasProxy,String key){
        addNewCollector(inc, collName, routStId, routEdId,
                                 idGenStId, idGenEdId, collectorIP, uniqID,state, username,passwd,isHttp,webPort,hasProxy,key,false);
    }

    /**
     * Adds four rows in one persistence call: properties, server info, and IP SLA and NCM device
     * counts that start at 0. It then caches a matching CollectorDetails and seeds the in-memory
     * counters. Any failure is rethrown as a RuntimeException, which aborts registration after the
     * IDs were already taken.
     */
    private void addNewCollector(int inc,  String collName, int routStId, int routEdId,
                                 int idGenStId, int idGenEdId, String collectorIP,String uniqID,int state, String username,String passwd,Boolean isHttp,Integer webPort,boolean hasProxy,String key,boolean isInternalColl){

        try {
            DataObject dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();
            Row collpropsrow  = new Row("Collector_Properties");
            collpropsrow.set("COLLECTOR_ID", inc);
            collpropsrow.set("UNIQUE_ID", uniqID);
            collpropsrow.set("COLLECTOR_NAME", collName);
            collpropsrow.set("STATE", state);
            collpropsrow.set("ROUTER_START_ID", routStId);
            collpropsrow.set("ROUTER_END_ID", routEdId);
            collpropsrow.set("IDGEN_START_ID", idGenStId);
            collpropsrow.set("IDGEN_END_ID", idGenEdId);
            collpropsrow.set("USER_NAME", username);
            collpropsrow.set("PASSWORD", passwd);
            collpropsrow.set("APIKEY", key);
            collpropsrow.set("IS_INTERNAL_COLL", isInternalColl);

            Row collservrow = new Row("Collector_Server_Info");
            collservrow.set("COLLECTOR_ID", inc);
            collservrow.set("COLLECTOR_IP", collectorIP);
            collservrow.set("IS_HTTP", isHttp);
            collservrow.set("WEB_PORT",webPort);
            collservrow.set("HAS_PROXY",hasProxy);
            Row collIPSLA=new Row("Collector_IPSLA_Count");
            collIPSLA.set("COLLECTOR_ID", inc);
            collIPSLA.set("IPSLA_COUNT", 0);

            Row collNcmDev=new Row("Collector_NCMDevice_Count");
            collNcmDev.set("COLLECTOR_ID", inc);
            collNcmDev.set("DEVICE_COUNT", 0);

            dataObject.addRow(collpropsrow);
            dataObject.addRow(collservrow);
            dataObject.addRow(collIPSLA);
            dataObject.addRow(collNcmDev);
            // add returns the stored DataObject, which replaces the local reference.
            dataObject = NetFlowPersistenceRemote.getPersistence().add(dataObject);

            //add collector details in hash
            CollectorDetails collDet = new CollectorDetails();
            collDet.setCollectorProperties(inc, uniqID, collName, state, routStId, routEdId, idGenStId, idGenEdId, username, passwd,hasProxy,key);

            collDet.setPrimaryServerDetails(isHttp,webPort,collectorIP);
            collDet.setInternalColl(isInternalColl);

            CollectorDetails.addCollDetails(collDet);
            //initialise the collector counts to zero to avoid null exceptions while calculating count..
            NFAEEConstants.collIPSLACount.put(String.valueOf(inc), 0);
            if(!NFAEEConstants.collIPSLACount.containsKey("-1"))
                NFAEEConstants.collIPSLACount.put("-1", 0);
            NFAEEConstants.collNCMDeviceCount.put(String.valueOf(inc), 0);
            if(!NFAEEConstants.collNCMDeviceCount.containsKey("-1"))
                NFAEEConstants.collNCMDeviceCount.put("-1", 0);
            NFAEEConstants.collNBAIntfCount.put(String.valueOf(inc), 0);
            if(!NFAEEConstants.collNBAIntfCount.containsKey("-1"))
                NFAEEConstants.collNBAIntfCount.put("-1", 0);
            NFAEEConstants.collWlcApCount.put(String.valueOf(inc), 0);
            if(!NFAEEConstants.collWlcApCount.containsKey("-1"))
                NFAEEConstants.collWlcApCount.put("-1", 0);
                // When the server uses a proxy, a collector that reported no proxy of its own has
                // its IP added to the proxy bypass list.
                if(ProxyUtil.getInstance().isProxyEnabled()) {
                    if(!hasProxy) {
                        ProxyUtil.getInstance().addToDontProxyFor(collectorIP);
                    }
                }
            LOGGER.log(Level.INFO, "collector_Ip={0}", collectorIP);
            LOGGER.log(Level.INFO,"Adding a new Collector::{0}",collName);
        } catch (Exception uex) {
            uex.printStackTrace();
            LOGGER.info("Problem while adding Collector Details");
            // Wrapped so that callers declared without checked exceptions still abort, with the
            // cause kept.
            throw new RuntimeException(uex);
        }

    }
    /**
     * Sends the default configuration of the collector given by collId, or by the COLLECTOR_ID header when collId is null.
     * @param httpServletRequest
     * @param response
     * @throws java.io.IOException
     */
    public void defaultConfiguration(HttpServletRequest httpServletRequest, HttpServletResponse response,String collId,String uniqId) throws IOException, ServletException {
        // Used by the DEFAULT_CONFIG request and by new registrations; interface information is
        // not included.
        defaultConfiguration(httpServletRequest, response, collId, uniqId, false);
    }
    /**
     * The ID comes from the argument, or from the COLLECTOR_ID header when the argument is null.
     * An unknown collector gets HAS_CONFIGURATION false and no body. Otherwise the method records
     * a check-in and fills the folder from getPath, adds the license, zips, streams and deletes
     * the files. Exceptions are only printed, so the caller never sees a failure.
     */
    public void defaultConfiguration(HttpServletRequest httpServletRequest, HttpServletResponse response,String collId,String uniqId,boolean sendIFinfo) throws IOException, ServletException {
        String collectorID 	= collId != null?collId:httpServletRequest.getHeader("COLLECTOR_ID");
        boolean result=true;
        try {
        	// A missing or non-numeric ID throws NumberFormatException here, which the outer catch
        	// prints, leaving the response with no headers at all.
        	if(CollectorDetails.getCollDetails(Integer.parseInt(collectorID))==null){
					response.addHeader("HAS_CONFIGURATION", "false");
				} else {
				    response.addHeader("HAS_CONFIGURATION", "true");
        String path 		= getPath(collectorID);
                    NFAEEConstants.oneMinuteHash.put(collectorID, System.currentTimeMillis());
                    // The newest cached configuration ID is sent so the collector's next check-in
                    // asks only for entries after it through getConfObject.
                    response.addHeader("LAST_CONF_ID", NFAEEUtil.getInstance().getLastConfIDFromCache().toString()); // Adding Last_Conf_ID
                CSToCollConfHandler.getInstance().getAllConfigDetails(path, Integer.valueOf(collectorID));

                if (sendIFinfo){
                    // The collOpt entry is placed in the thread-local map only around the
                    // interface-info call and then removed, so it does not remain on this thread.
                    CollectorConfHandler.getInstance().reinit();
                    HashMap toSet = NFAEEThreadLocal.get();
                    toSet.put("collOpt",collectorID);
			CollectorConfHandler.getInstance().getAllConfigDetails(path,sendIFinfo);
                    response.addHeader("HAS_OLDCONFIGURATION", "true");
                    NFAEEThreadLocal.remove();
                }else{
                    response.addHeader("HAS_OLDCONFIGURATION", "false");
		        }
			    // The zip is written beside the folder under a time-stamped name, for example
			    // Collector_7_12345, to which sendConf appends .zip. Requests at different
			    // milliseconds therefore do not share a zip file.
			    String dst=path+"_"+System.currentTimeMillis(); // NO I18N
			    LOGGER.log(Level.INFO," ConfServlet Across Probe Config Path for Collector : {0} = {1}dst path :{2}",new Object[]{collectorID, path,dst});

			    // The license goes into the folder before zipping so the archive contains it.
			    copyLicenseFile(path); //Copy File to Conf Folder before sending to collector.
			    Zip zip = new Zip(path, dst);
			    zip.zipNow();
					File file=new File(path);
					try{
						// A failed transfer is printed rather than rethrown; the finally block
						// still removes the temporary files.
						sendConf(httpServletRequest, response, dst);
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
					finally{ //delete collector temp folder..
						// Only plain files are deleted, so subdirectories in the collector folder
						// and their contents remain between requests.
						File[] fileList=file.listFiles(); // delete files only and leave directories.
						for(int i=0;i<fileList.length;i++) {
						    if(fileList[i].isFile()) {
							fileList[i].delete();
						    }
						}
					    // The zip itself is removed after sending, whether or not the transfer
					    // succeeded.
					    File f = new File(dst + ".zip");
					    f.delete();
					}
        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Copies the license into the collector folder only when the user type is "R",
     * case-insensitively; for other types the zip goes out without it.
     */
    public void copyLicenseFile(String dstPath){

        if (IfInfo.getIfInfoInstance().getUserType().equalsIgnoreCase("R") ){
            copyFile(dstPath + File.separator + "AdventNetLicense.xml",   NFAEEConstants.LICENCE_FILE);    // NO I18N
        }
    }
   /**
    * Streams the license from the server's lib directory directly as text/xml, with no zipping or
    * per-collector folder.
    */
   public void getLicense(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException {
       response.setContentType("text/xml");    // NO I18N
       sendConfFile(httpServletRequest, response, System.getProperty("server.home") + File.separator + "lib" + File.separator +"AdventNetLicense.xml");    // NO I18N
   }

    /**
     * Appends .zip to the base name, matching the name Zip produces for the destination that
     * defaultConfiguration and handleRebrandImage later delete.
     */
    public void sendConf(HttpServletRequest httpServletRequest, HttpServletResponse response, String filename) throws ServletException {
        response.setContentType("application/zip");    // NO I18N
        sendConfFile(httpServletRequest, response, filename+".zip");    // NO I18N
    }

    /**
     * The destination comes first and the source second. The copy is line by line in UTF-8 and
     * rewrites each line with newLine, so line endings become the platform's and the last line
     * always ends with a separator. Read or write errors are printed and may leave a partial
     * destination file.
     */
    private void copyFile(String dstPath, String srcPath) {
        LOGGER.info("copying file License File from " + srcPath + " to " + dstPath);
        BufferedReader fin = null;
        BufferedWriter fout = null;

        try {
            fin = new BufferedReader(new InputStreamReader(new FileInputStream(srcPath),"UTF-8")); // NO I18N
            fout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dstPath),"UTF-8")); // NO I18N

            String s;
            while ((s = fin.readLine()) != null) {
                fout.write(s);
                fout.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {

            // close fin & fout
            try {
                if (fin != null) {
                    fin.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies the file to the response in 512-byte chunks, flushing after each chunk. Any failure,
     * including a missing file, becomes a ServletException after logging.
     */
    public void sendConfFile(HttpServletRequest httpServletRequest, HttpServletResponse response, String zipFile) throws ServletException {
        BufferedOutputStream sout = null;
        FileInputStream bis = null;
        try {
            int i;
            byte bytes[] = new byte[512];
            sout = new BufferedOutputStream(response.getOutputStream());
            bis = new FileInputStream(zipFile);
            // Flushing before the first write commits the response, so headers added earlier are
            // sent now and no header can be added afterwards.
            sout.flush();
            while ((i = bis.read(bytes)) != -1) {
                sout.write(bytes, 0, i);
                sout.flush();
            }
            sout.close();
            bis.close();
        } catch (Exception ex) {
            LOGGER.severe("there is a error while sending runtime conf");    // NO I18N
            ex.printStackTrace();
            throw new ServletException(ex);
        } finally {
            try {
                if (sout != null) {
                    sout.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {
                LOGGER.severe("error while closing streams in RUNTIMECINF HANDLE");    // NO I18N
            }
        }
    }

    /**
     * Synchronized on the class so concurrent requests for the same collector do not race on
     * creating the folder. The path is the runtime config directory plus Collector_ and the ID,
     * for example Collector_7. mkdir creates only the last level, so the parent directory must
     * already exist.
     */
    public static synchronized String getPath(String collectorID) {
        final String path = NFAEEConstants.RUN_TIME_CONF + File.separator + "Collector_" + collectorID; // NO I18N
        File colldir = new File(path);
        if(!colldir.exists()) {
        colldir.mkdir();
        }
        return path;
    }

	/**
	 * For each widget ID, looks up its association on the dashboard, adds an NFAWidgetInfo row
	 * bound to this collector with device 1 and direction IN, and renames the association. wType
	 * and wID are matched by index. Widgets without an association are skipped, and the first
	 * exception stops the remaining widgets.
	 */
	private void addCollIDToNFAWidget(int collID,long dID,String[] wType,Long[] wID,String colName){

		DataObject dObj=null;
		long assID=0l;
		SelectQuery sq=new SelectQueryImpl(new Table("WidgetAssociation"));
		sq.addSelectColumn(new Column("WidgetAssociation","*"));
		Criteria cr1=new Criteria(new Column("WidgetAssociation","DASHBOARDID"),dID,QueryConstants.EQUAL);
		// Rows are sorted by ASSOCIATIONID descending before getFirstRow picks one for each
		// widget.
		sq.addSortColumn(new SortColumn(new Column("WidgetAssociation","ASSOCIATIONID"),false));
		try{
			for(int i=0;i<wID.length;i++){
				Criteria cr2=new Criteria(new Column("WidgetAssociation","WIDGETID"),wID[i],QueryConstants.EQUAL);
				// The same query object is reused, and its criteria are replaced on each pass with
				// the dashboard and current widget pair.
				sq.setCriteria(cr1.and(cr2));
				dObj=DataAccess.get(sq);
				if(!dObj.isEmpty()){
					Row r=dObj.getFirstRow("WidgetAssociation");
					assID=(Long)r.get("ASSOCIATIONID");
					DataObject dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();
					Row nfaInfo  	= new Row("NFAWidgetInfo");
					nfaInfo.set("ASSOCIATIONID",assID);
					nfaInfo.set("RESOURCE_TYPE","Device");
					nfaInfo.set("DEVICE_ID",1);
					nfaInfo.set("WIDGET_TYPE",wType[i]);
					nfaInfo.set("IN_OUT","IN");
					nfaInfo.set("COLLECTOR_ID",collID);
					dataObject.addRow(nfaInfo);
					dataObject = NetFlowPersistenceRemote.getPersistence().add(dataObject);

					//Update Name of Widget Based on Collector
					updateWidgetName(assID,wType[i],colName);
					}
				}
		}catch(Exception e){
			e.printStackTrace();
			}
		}

	/**
	 * Adds one NFAWidgetInfo row per given association ID with the given resource type. Direction
	 * is taken per index from inout, or IN when inout is null. All arrays are read by the same
	 * index, and an exception stops the rows not yet added.
	 */
	private void addCollIDToNFAWidget(int collID,long dID,String[] wType,Long[] assoID,String[] inout,String resType,String colName){
		try{
			for(int i=0;i<assoID.length;i++){
				DataObject dataObject 	= NetFlowPersistenceRemote.getPersistence().constructDataObject();
				Row nfaInfo  			= new Row("NFAWidgetInfo");
				nfaInfo.set("ASSOCIATIONID",assoID[i]);
				nfaInfo.set("RESOURCE_TYPE",resType);
				nfaInfo.set("DEVICE_ID",1);
				nfaInfo.set("WIDGET_TYPE",wType[i]);
				nfaInfo.set("IN_OUT",inout!=null?inout[i]:"IN");
				nfaInfo.set("COLLECTOR_ID",collID);
				dataObject.addRow(nfaInfo);
				dataObject = NetFlowPersistenceRemote.getPersistence().add(dataObject);
				//Update Name of Widget Based on Collector
				updateWidgetName(assoID[i],wType[i],colName);
			}

			}catch(Exception e){
				e.printStackTrace();
				}
		}

	/**
	 * Returns up to cnt association IDs for the widget on the dashboard, highest first. Fewer rows
	 * leave null at the end; for example, cnt 3 with two rows gives [higher, lower, null]. A query
	 * error leaves every slot null.
	 */
	private Long[] getWidAssoID(long dID,long wID,int cnt){

		Long[] assoID=new Long[cnt];
		SelectQuery sq=new SelectQueryImpl(new Table("WidgetAssociation"));
		sq.addSelectColumn(new Column("WidgetAssociation","*"));
		Criteria cr1=new Criteria(new Column("WidgetAssociation","DASHBOARDID"),dID,QueryConstants.EQUAL);
		Criteria cr2=new Criteria(new Column("WidgetAssociation","WIDGETID"),wID,QueryConstants.EQUAL);
		sq.setCriteria(cr1.and(cr2));
		sq.addSortColumn(new SortColumn(new Column("WidgetAssociation","ASSOCIATIONID"),false));
		try{
			DataObject dObj=DataAccess.get(sq);
			Iterator it=dObj.getRows("WidgetAssociation");
			for(int i=0;it.hasNext()&&i<cnt;i++){
				assoID[i]=(Long)((Row)it.next()).get("ASSOCIATIONID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return assoID;

		}

	/**
	 * Runs one lookup per name, and the result array stays aligned with the input names by index.
	 */
	private Long[] getWidgetIDs(String[] widName){
		Long[] ids=new Long[widName.length];
		String qry=""; // NO I18N
		for(int i=0;i<widName.length;i++){
			// escape quotes so the name stays a single SQL literal
			String name=widName[i]==null?null:widName[i].replace("'","''");
			qry="select WIDGETID from Widget where WIDGETNAME='"+name+"'"; // NO I18N
			ids[i]=Long.valueOf(DBQueryUtil.getInstance().executeQueryForSingleValue(qry));
		}
		return ids;
	}

	private void updateWidgetName(long assID,String wType,String colName){
		UpdateQueryImpl uq=new UpdateQueryImpl("WidgetAssociation");
		// With wType Applications and colName Collector7, the name becomes Top
		// Applications(Collector7).
		uq.setUpdateColumn("NAME","Top "+wType+"("+colName+")");  // NO I18N
		uq.setCriteria(new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"),assID,QueryConstants.EQUAL));
		try{
			NetFlowPersistenceRemote.getPersistence().update(uq);
		}catch (DataAccessException e) {
			e.printStackTrace();
		}
	}
	/**
	 * A dashboard ID of -1 from the lookup means no dashboard has that name, so one is created
	 * with two 50/50 columns holding the widgets. Otherwise the widgets are associated with the
	 * existing dashboard. -1 is returned when the lookup or creation throws.
	 */
	private long addORAssoWidget(String dbName,Long[] id){
		long dbid=-1l;
		try{
			dbid=APIDBUtil.getInstance().getDashboardId(dbName);
			if(dbid==-1){
				dbid=new DashboardOperations().createDashboard(dbName,"",2,new int[]{50,50},id,"NFA",-1L);
			}else{
				new DashboardOperations().associateWidgets(new Long(dbid),id);
			}
		}catch(Exception e){ e.printStackTrace();}
		return dbid;
	}


    /**
     * A new key is built from the collector ID, written to the Collector_Properties row, and only
     * then placed in the cached CollectorDetails. A database failure therefore leaves the old key
     * in both places. COLLECTOR_ID must be numeric, and the reply carries the new key and the
     * stored user name.
     */
    public void regenerateCollectorApiKey(HttpServletRequest request, HttpServletResponse response) throws ServletException{
        String tabName;
        tabName = "Collector_Properties";
        try {
            String collID = request.getHeader("COLLECTOR_ID");
            LOGGER.log(Level.INFO,"Generating csreporter apikey for collId {0}",collID);
            String newApiKey = new APIKeyGenerator().generateAPIKeyForNFADE(Long.valueOf(collID), -1L);
            SelectQuery selQry  = new SelectQueryImpl(new Table(tabName));
    		selQry.addSelectColumn(new Column(tabName, "*"));
    		selQry.setCriteria(new Criteria(new Column(tabName, "COLLECTOR_ID"), collID, QueryConstants.EQUAL));
    		DataObject dataObject = NetFlowPersistenceRemote.getPersistence().get(selQry);
    		Row collpropsrow = dataObject.getFirstRow(tabName);
    		collpropsrow.set("APIKEY",newApiKey);
			dataObject.updateRow(collpropsrow);
            dataObject = NetFlowPersistenceRemote.getPersistence().update(dataObject);
            CollectorDetails.getCollDetails(Integer.parseInt(collID)).setApiKey(newApiKey);
            response.addHeader("NEWAPIKEY",newApiKey);
            response.addHeader("COLL_USER_NAME", (String)collpropsrow.get("USER_NAME")); //NO I18N
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServletException(ex);
        }
    }

    /**
     * Serializes the user list map into the body; a null list is answered with HAS_CONFIGURATION
     * false and no body.
     */
    public void handleNocUserDetail(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException {
        try {
            httpServletRequest.getHeader("COLLECTOR_ID");
            HashMap toSend = NFAEEUtil.getInstance().getUserList();
            if (toSend == null) {
                response.addHeader("HAS_CONFIGURATION", "false");
                return;
            }
            response.addHeader("HAS_CONFIGURATION", "true");
            new ObjectOutputStream(response.getOutputStream()).writeObject(toSend);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Sends rebranding properties as headers, then zips the report logo, and the login background
     * when used, from the collector folder. The zip goes out and is cleaned up as in
     * defaultConfiguration. The banner message is sent only when showLoginBanner is set, and is
     * empty unless that value is "true". For example, "false" with a message of Hi sends an empty
     * message.
     */
    public void handleRebrandImage(HttpServletRequest httpServletRequest, HttpServletResponse response) throws ServletException {
        String collectorID 	= httpServletRequest.getHeader("COLLECTOR_ID");
        java.util.Properties props = com.adventnet.me.opmanager.rebrand.RebrandingUtil.getInstance().getRebrandProps();

        response.addHeader("productName", props.getProperty("productName"));
        response.addHeader("showCopyRight", props.getProperty("showCopyRight"));
        String loginBgCustomized = props.getProperty("loginBgCustomized");
        response.addHeader("loginBgCustomized", loginBgCustomized);
        // The loginBgCustomized value picks the extra data: customColor adds a colour header, and
        // customImage copies the background image below.
        if("customColor".equalsIgnoreCase(loginBgCustomized)) {
            response.addHeader("loginPageCustomColor", props.getProperty("loginBgColor"));
        }
        String showLoginBanner = props.getProperty("showLoginBanner");
        if(showLoginBanner !=null) {
            response.addHeader("showLoginBanner", showLoginBanner);
            String loginBannerMessage = props.getProperty("loginBannerMessage");
            loginBannerMessage = (loginBannerMessage!=null && "true".equalsIgnoreCase(showLoginBanner))?loginBannerMessage:""; //No i18n
            response.addHeader("loginBannerMessage", loginBannerMessage);
        }

        String path = getPath(collectorID);
        LOGGER.log(Level.INFO, "ConfServlet handleRebrandImage copying : {0}", com.adventnet.nms.util.NmsUtil.AIM_ROOT+com.adventnet.nms.util.FileConstants.FLUIDICV2_IMG_DIR+"nfa_report_logo.gif" );
        // The logo is copied into the collector folder on every rebranding request, so the zip
        // always includes it.
        com.adventnet.netflow.flow.util.NetFlowUtil.copyFile(new File(com.adventnet.nms.util.NmsUtil.AIM_ROOT+com.adventnet.nms.util.FileConstants.FLUIDICV2_IMG_DIR+"nfa_report_logo.gif"), new File(path,"nfa_report_logo.gif"));
        if("customImage".equalsIgnoreCase(loginBgCustomized)) {
            LOGGER.log(Level.INFO, "ConfServlet handleRebrandImage copying : {0}", com.adventnet.nms.util.NmsUtil.AIM_ROOT+com.adventnet.nms.util.FileConstants.FLUIDICV2_IMG_DIR+"login"+File.separator+"login-bg.png");
            com.adventnet.netflow.flow.util.NetFlowUtil.copyFile(new File(com.adventnet.nms.util.NmsUtil.AIM_ROOT+com.adventnet.nms.util.FileConstants.FLUIDICV2_IMG_DIR+"login"+File.separator+"login-bg.png"), new File(path,"login-bg.png"));
        }
        String dst = path +"_"+ System.currentTimeMillis(); // NO I18N
        LOGGER.log(Level.INFO, "ConfServlet handleRebrandImage Config Path for Collector : {0} = {1}dst path :{2}",new Object[]{collectorID, path, dst});

        Zip zip = new Zip(path, dst);
        zip.zipNow();
        File file = new File(path);
        try{
            sendConf(httpServletRequest, response, dst);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            File[] fileList = file.listFiles(); // delete files only and leave directories.
            // Same cleanup as defaultConfiguration: plain files in the folder and the zip are
            // deleted even when sending failed.
            for(int i=0;i<fileList.length;i++) {
                if(fileList[i].isFile()) {
                    fileList[i].delete();
                }
            }
            File f = new File(dst + ".zip");
            f.delete();
        }
    }
}
