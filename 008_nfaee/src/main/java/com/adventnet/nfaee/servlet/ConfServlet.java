/*
 * Handles the reporting server's side of the collector handshake over HTTP POST. A collector
 * without an id registers, or re-registers with its old id, and gets back its id ranges,
 * credentials and a zipped configuration. A registered collector then polls: it uploads serialized
 * router state and managed counts, and receives only the configuration entries newer than the last
 * id it holds. Requests share state through static maps in NFAEEConstants, keyed by collector id
 * as a string with "-1" holding the total, and through the CollectorDetails registry. doPost
 * dispatches on DATA_REG, and each handler answers with response headers plus an optional
 * serialized or zipped body.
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
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.widgets.DashboardOperations;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowWriter;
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
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps no instance fields; the id counters, heartbeats and counts it touches live in
 * NFAEEConstants, so every request served through this servlet shares them.
 */
public class ConfServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");

    /**
     * Does no setup, because all state used here is static and shared rather than per servlet.
     */
    @Override
    public void init() {
    }

    /**
     * Routes each POST to one handler and turns any exception into a ServletException after
     * printing it, so the container sees a failed request.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        try {

            // Only a reporting server answers; otherwise the response is left empty with no
            // headers.
            if (!NFAEEUtil.getInstance().isReportingServer()) {
                return;
            }

            // Clears any thread-local values put by an earlier request on this pooled thread
            // before a handler can read them.
            NFAEEThreadLocal.remove();

            String dataReg = request.getParameter("DATA_REG");
            String collectorID = request.getHeader("COLLECTOR_ID");

            // With no DATA_REG, only a request that also lacks a COLLECTOR_ID header is treated as
            // a registration; one that carries an id but no DATA_REG gets an empty response.
            if (dataReg == null) {
                if (collectorID == null) {
                    basicConfiguration(request, response);
                }
                return;
            }
            // Every DATA_REG branch needs a matching collector id and unique id pair; a mismatch
            // is only logged at FINER and the response stays empty.
            if (!ServletUtil.getInstance().isValidCollector(collectorID, request.getHeader("UNIQUE_ID"))) {
                LOGGER.log(Level.FINER, "Incompatible collector request is orginated with CollectorId {0}", collectorID);
                return;
            }

            // Matching ignores case, and an unknown DATA_REG value writes nothing. Passing null
            // ids makes defaultConfiguration read the id from the COLLECTOR_ID header and skip the
            // old-config step.
            if (dataReg.equalsIgnoreCase("DEFAULT_CONFIG")) {
                defaultConfiguration(request, response, null, null);
            } else if (dataReg.equalsIgnoreCase("RUN_TIME_CONFIG")) {
                runtimeConfiguration(request, response);
            } else if (dataReg.equalsIgnoreCase("LICENSE")) {
                getLicense(request, response);
            } else if (dataReg.equalsIgnoreCase("REGENCOLLAPIKEY")) {
                regenerateCollectorApiKey(request, response);
            } else if (dataReg.equalsIgnoreCase("NOCUSER")) {
                handleNocUserDetail(request, response);
            } else if (dataReg.equalsIgnoreCase("GROUPCONF")) {
                handleGroupConf(request, response);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }

    }

    /**
     * Reads the collector's uploaded router state from the request body and merges it into the
     * shared maps under collID. Five objects are read in a fixed order, so the sender must write
     * them in the same order; a short or reordered stream fails the read, which is logged and
     * rethrown.
     */
    public void handleObject(HttpServletRequest request, String collID) throws Exception {
        long stTime = System.currentTimeMillis();
        ITOMObjectInputStream objInputStream = null;
        try {
            objInputStream = new ITOMObjectInputStream(request.getInputStream());
            // The expected class names are set on the stream before any readObject call, so this
            // must stay ahead of the reads.
            objInputStream.setClassName(new String[]{HashSet.class.getName(), TreeMap.class.getName(), ConcurrentHashMap.class.getName(), null});
            HashSet htable = (HashSet) objInputStream.readObject();
            TreeMap tmap = (TreeMap)objInputStream.readObject();
            ConcurrentHashMap<Integer, Integer> infStatus = (ConcurrentHashMap) objInputStream.readObject();
            ConcurrentHashMap<Integer, Long> pktCnt = (ConcurrentHashMap) objInputStream.readObject();
            ConcurrentHashMap<String, Boolean> taintedRouter = (ConcurrentHashMap) objInputStream.readObject();
            
            // A null or empty set is skipped, so entries from earlier polls stay as they were.
            if (htable != null && htable.size() > 0) {
                // collVsTimeMap is also changed under the collVsnewRIP lock, so the two
                // per-collector entries are updated together.
                synchronized (NFAEEConstants.collVsnewRIP) {
                    HashMap val = null;
                    HashSet ripList = null;
                    if (NFAEEConstants.collVsnewRIP.containsKey(collID)) {
                        ripList = (HashSet) NFAEEConstants.collVsnewRIP.get(collID);
                    } else {
                        ripList = new HashSet();
                    }
                    if (NFAEEConstants.collVsTimeMap.containsKey(collID)) {
                        val = (HashMap) NFAEEConstants.collVsTimeMap.get(collID);
                    } else {
                        val = new HashMap();
                    }
                    // One Calendar serves the whole batch, so every IP in this upload gets the
                    // same expiry of now plus ten minutes; an IP sent again at t+5 min has its
                    // expiry moved to t+15 min.
                    Calendar tenMinAfter = Calendar.getInstance();
                    tenMinAfter.add(Calendar.MINUTE, 10);
                    Iterator iter = htable.iterator();
                    while (iter.hasNext()) {
                        String rip = (String) iter.next();
                        val.put(rip, tenMinAfter);
                        ripList.add(rip);
                    }
                    // Putting the maps back is needed when they were just created; for existing
                    // ones it stores the same objects again.
                    NFAEEConstants.collVsTimeMap.put(collID, val);
                    NFAEEConstants.collVsnewRIP.put(collID, ripList);
                }
            }
            // The device map replaces this collector's previous one wholesale instead of being
            // merged into it.
            if (tmap != null && tmap.size() > 0) {
                synchronized (NFAEEConstants.collVsDevMap) {
                    NFAEEConstants.collVsDevMap.put(collID, tmap);
                }
            }
            // putAll overwrites the keys this collector sent and keeps all other keys, so the maps
            // hold values from several collectors side by side.
            if (infStatus != null && !infStatus.isEmpty()) {
                NFAEEConstants.COLL_INFSTAT.putAll(infStatus);
            }
            if (pktCnt != null && !pktCnt.isEmpty()) {
                NFAEEConstants.COLL_ROUTER_PKTCNT.putAll(pktCnt);
            }
            // An empty or missing map leaves the previously set value in place.
            if (taintedRouter != null && !taintedRouter.isEmpty()) {
                NetFlowWriter.setTaintedRouter(taintedRouter);
            }

        } catch (Exception e) {
            // The elapsed time is logged before rethrowing; the finally block closes the stream in
            // both cases.
            LOGGER.log(Level.INFO, "Exception occurred while reading InputStream for CollectorId {0}, Error occurred after trying for {1} ms", new Object[]{collID, (System.currentTimeMillis() - stTime)});
            throw e;
        } finally {
            if (objInputStream != null) {
                objInputStream.close();
            }

        }
    }

    /**
     * Serves a collector's periodic poll: it merges the uploaded state, updates counts, returns
     * the remaining license headroom per feature and, when there is one, the configuration delta
     * after Last_Conf_ID.
     */
    public void runtimeConfiguration(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        LOGGER.log(Level.FINE, "Starting to get runtimeConfiguration for CollectorId {0}", request.getHeader("COLLECTOR_ID"));
        long stTime = System.currentTimeMillis();
        try {
            String collID = request.getHeader("COLLECTOR_ID");
            String ipSlaMged = request.getParameter("COLLIPSLA_COUNT");
            String ncmDeviceMged = request.getParameter("COLLNCMDEV_COUNT");
            String ipamIPsMged = request.getParameter("COLLIPAM_COUNT");
            String spmPortsMged = request.getParameter("COLLSPM_COUNT");
            // The body is consumed before any header is added, so the object stream is read even
            // when the collector turns out to be unknown.
            handleObject(request, collID);
            // An id with no heartbeat entry gets IS_RESTARTED true and no configuration, and
            // returns before counts or heartbeat are touched. It stays unknown until
            // defaultConfiguration or addInternalColl records a heartbeat for it.
            if (!NFAEEConstants.oneMinuteHash.containsKey(collID)) {
                response.addHeader("IS_RESTARTED", "true");
                response.addHeader("HAS_CONFIGURATION", "false");
                return;
            } else {
                response.addHeader("IS_RESTARTED", "false");
            }
            // Sends the total under "-1" minus this collector's own count, i.e. what the other
            // collectors use: with a total of 120 and 30 here the header is 90, and an id missing
            // from the map gets 120. The "-1" entry must be present, since its value is unboxed to
            // int.
            if (NFAEEConstants.collInfCount.containsKey(collID)) {
                int total = NFAEEConstants.collInfCount.get("-1");
                int collCount = NFAEEConstants.collInfCount.get(collID);
                response.addIntHeader("MANAGEDINF_COUNT", total - collCount);
            } else {
                int total = NFAEEConstants.collInfCount.get("-1");
                response.addIntHeader("MANAGEDINF_COUNT", total);
            }
            // collID and each count must parse as integers or the poll fails. These updates run
            // before the count maps are read below.
            if (ipSlaMged != null) {
                NFAEEUtil.getInstance().updateIPSLACount(Integer.parseInt(collID), Integer.parseInt(ipSlaMged));
            }
            if (ncmDeviceMged != null) {
                NFAEEUtil.getInstance().updateNcmDevCount(Integer.parseInt(collID), Integer.parseInt(ncmDeviceMged));
            }
            if (ipamIPsMged != null) {
                NFAEEUtil.getInstance().updateIPAMCount(Integer.parseInt(collID), Integer.parseInt(ipamIPsMged));
            }
            if (spmPortsMged != null) {
                NFAEEUtil.getInstance().updateSPMCount(Integer.parseInt(collID), Integer.parseInt(spmPortsMged));
            }
            
            // The same total-minus-own rule is applied to each of the remaining six count maps,
            // each with its own header.
            if (NFAEEConstants.collIPSLACount.containsKey(collID)) {
                int total = NFAEEConstants.collIPSLACount.get("-1");
                int collCount = NFAEEConstants.collIPSLACount.get(collID);
                response.addIntHeader("MANAGEDIPSLA_COUNT", total - collCount);
            } else {
                int total = NFAEEConstants.collIPSLACount.get("-1");
                response.addIntHeader("MANAGEDIPSLA_COUNT", total);
            }
            if (NFAEEConstants.collNCMDeviceCount.containsKey(collID)) {
                int total = NFAEEConstants.collNCMDeviceCount.get("-1");
                int collCount = NFAEEConstants.collNCMDeviceCount.get(collID);
                response.addIntHeader("MANAGEDNCMDEV_COUNT", total - collCount);
            } else {
                int total = NFAEEConstants.collNCMDeviceCount.get("-1");
                response.addIntHeader("MANAGEDNCMDEV_COUNT", total);
            }  
            
            if (NFAEEConstants.collIPAMIPsCount.containsKey(collID)) {
                int total = NFAEEConstants.collIPAMIPsCount.get("-1");
                int collCount = NFAEEConstants.collIPAMIPsCount.get(collID);
                response.addIntHeader("MANAGEDIPAM_COUNT", total - collCount);
            } else {
                int total = NFAEEConstants.collIPAMIPsCount.get("-1");
                response.addIntHeader("MANAGEDIPAM_COUNT", total);
            }
            if (NFAEEConstants.collSPMPortsCount.containsKey(collID)) {
                int total = NFAEEConstants.collSPMPortsCount.get("-1");
                int collCount = NFAEEConstants.collSPMPortsCount.get(collID);
                response.addIntHeader("MANAGEDSPM_COUNT", total - collCount);
            } else {
                int total = NFAEEConstants.collSPMPortsCount.get("-1");
                response.addIntHeader("MANAGEDSPM_COUNT", total);
            }
            if (NFAEEConstants.collNBAIntfCount.containsKey(collID)) {
                int total = NFAEEConstants.collNBAIntfCount.get("-1");
                int collCount = NFAEEConstants.collNBAIntfCount.get(collID);
                response.addIntHeader("MANAGEDNBAINTF_COUNT", total - collCount);
            } else {
                int total = NFAEEConstants.collNBAIntfCount.get("-1");
                response.addIntHeader("MANAGEDNBAINTF_COUNT", total);
            }
            if (NFAEEConstants.collWlcApCount.containsKey(collID)) {
                int total = NFAEEConstants.collWlcApCount.get("-1");
                int collCount = NFAEEConstants.collWlcApCount.get(collID);
                response.addIntHeader("MANAGEDWLCAP_COUNT", total - collCount);
            } else {
                int total = NFAEEConstants.collWlcApCount.get("-1");
                response.addIntHeader("MANAGEDWLCAP_COUNT", total);
            }


            // The heartbeat is recorded only after every header above is set, so a failure earlier
            // leaves the previous timestamp and the down-collector entry unchanged.
            NFAEEConstants.oneMinuteHash.put(collID, System.currentTimeMillis());
            NFAEEConstants.downCollectors.remove(collID);

            String last_conf_id = request.getParameter("Last_Conf_ID");
            // FlowRate is required; a missing value makes parseDouble throw, and the poll ends in
            // a ServletException.
            double flwRate = Double.parseDouble(request.getParameter("FlowRate"));
            NFAEEConstants.collFlowRate.put(collID, flwRate);

            LOGGER.log(Level.INFO, "Got all details for CollectorId {2}, Last_Conf_ID {0} Flow Rate {1} , timetaken {3}ms", new Object[]{last_conf_id, flwRate, collID, (System.currentTimeMillis() - stTime)});

            // Last_Conf_ID is required as well, since Long.valueOf rejects null.
            TreeMap toSend = getConfObject(Long.valueOf(last_conf_id));
            
            // Headers are added before anything is written to the body; once the body is written
            // and the response commits, later headers may be lost.
            if (toSend == null) {
                response.addHeader("HAS_CONFIGURATION", "false");
                return;
            }
            response.addHeader("HAS_CONFIGURATION", "true");
            // The body is a serialized TreeMap holding the configuration entries after the
            // collector's last id.
            new ObjectOutputStream(response.getOutputStream()).writeObject(toSend);
            // For an internal collector, its details are refreshed after the delta has been sent.
            if(NFAEEMigration.getInstance().isInternalColl()){
                    NFAEEMigration.getInstance().populateCollDet();
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while getting runtimeConfiguration from CollectorId {0}, timetaken {1}ms", new Object[]{request.getHeader("COLLECTOR_ID"), (System.currentTimeMillis() - stTime)});
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Returns the configuration entries after id, or null when there is nothing newer. With cached
     * keys 5, 6 and 7: id 5 gives a copy of {6, 7}, and id 7 gives null because 7 is the last key.
     * An id not in the cache is passed to NFAEEUtil.getConfObj.
     */
    private TreeMap getConfObject(Long id) {

        if (NFAEEConstants.confFileCache.containsKey(id)) {
            if (NFAEEConstants.confFileCache.lastKey() > id) {

                TreeMap map;
                // The lock is held only while copying the tail view; the new TreeMap is a separate
                // map, so later changes to the cache do not show in the returned result.
                synchronized (NFAEEConstants.confFileCache) {
                    map = new TreeMap(NFAEEConstants.confFileCache.tailMap(id + 1));
                }
                return map;

            } else {
                return null;
            }
        }
        return NFAEEUtil.getInstance().getConfObj(id, -1);
    }

    /**
     * Hands out collector ids one at a time under this instance's lock: with maxCollectorId at 7
     * it returns 7 and leaves 8 for the next call.
     */
    private synchronized int generateCollectorID() {
        int k = NFAEEConstants.maxCollectorId;
        NFAEEConstants.maxCollectorId++;
        return k;
    }

    /**
     * Reserves a block of 10000 router ids: a start of 20000 moves the counter to 30000, and the
     * caller sets the end to 29999, so blocks never overlap.
     */
    private synchronized int getRouterStartId() {
        int k = NFAEEConstants.routerMaxID;
        NFAEEConstants.routerMaxID += 10000;
        return k;
    }

    /**
     * Reserves a block of 5000000 generator ids; the caller sets the end to start + 4999999, just
     * below the next block's start.
     */
    private synchronized int getIDGenStartId() {
        int k = NFAEEConstants.idGenMaxID;
        NFAEEConstants.idGenMaxID += 5000000;
        return k;
    }

    /**
     * Registers a collector: it checks the build number and the auth key, sends the clock offset,
     * then either allocates a new identity or reuses the old one, and finally streams the zipped
     * configuration.
     */
    public void basicConfiguration(HttpServletRequest request, HttpServletResponse response) throws ServletException, Exception {
        try {
            // COLL_BUILD_NUMBER is required and must equal the server's build exactly; a mismatch
            // returns the server build so the collector can see the difference.
            int coll_BuildNo = new Integer(request.getParameter("COLL_BUILD_NUMBER"));
            String authKey = (String) request.getHeader("authKey");
            if (coll_BuildNo != NFAEEConstants.buildNumber) {
                response.addHeader("IS_COMPATIBLE", "false");
                response.addIntHeader("CS_Build_Number", NFAEEConstants.buildNumber);
                return;
            }
            // The build check runs first, so an incompatible collector learns the build number
            // without being authenticated.
            if (!ServletUtil.getInstance().isAuthenticatedReq(authKey)) {
                response.addHeader("IS_COMPATIBLE", "true");
                response.addHeader("IS_AUTHENTICATED_REQ", "false");
                return;
            }
            response.addHeader("IS_COMPATIBLE", "true");
            response.addHeader("IS_AUTHENTICATED_REQ", "true");

            // Without DELTA_VAL the offset is 0 and DELTA_TIME carries the server's current time;
            // with DELTA_VAL 1000000 at server time 1000500, DELTA_TIME is 500.
            long delta_Time = 0l;
            if (request.getParameter("DELTA_VAL") != null) {
                delta_Time = Long.parseLong(request.getParameter("DELTA_VAL"));
            }
            LOGGER.log(Level.INFO, "deltaTime  is set to :" + delta_Time + " " + (System.currentTimeMillis() - delta_Time));

            response.addHeader("DELTA_TIME", String.valueOf(System.currentTimeMillis() - delta_Time));


            String coll_id = request.getHeader("OLD_COLLID");
            String unique_id = request.getHeader("UNIQUE_ID");

            // A new identity is made unless GET_OLDCONF is "true" (any case) and the old id and
            // unique id pair is valid.
            if (!"true".equalsIgnoreCase(request.getParameter("GET_OLDCONF")) || !ServletUtil.getInstance().isValidCollector(coll_id, unique_id)) {
                LOGGER.log(Level.INFO, "Starting as new " + " Collector");
                int inc = generateCollectorID();
                int router_start_id = getRouterStartId();
                int idGen_start_id = getIDGenStartId();
                int router_end_id = router_start_id + 9999;
                int idGen_end_id = idGen_start_id + 4999999;
                String uniqID = ITOMSecurityUtil.getInstance().getSecureRandomKey();

                // COLLECTOR_NAME must be present, since trim runs first; a blank decoded name
                // falls back to "Collector" plus the id, e.g. Collector7 for id 7.
                String collector_Name = URLDecoder.decode(request.getParameter("COLLECTOR_NAME").trim(), "UTF-8");
                if (collector_Name == null || collector_Name.equals("")) {
                    collector_Name = "Collector" + inc;
                }
                // The user name is fixed for every collector; only the password is random.
                String username = "csreporter";
                String passwd = ITOMSecurityUtil.getInstance().getSecureRandomKey();
                String collectorIP = request.getParameter("COLLECTOR_IP");
                Boolean isHttp = Boolean.valueOf(request.getParameter("IS_HTTP"));
                // WEB_PORT must be numeric, while a missing IS_HTTP or HAS_PROXY reads as false
                // through Boolean.valueOf.
                Integer webPort = Integer.valueOf(request.getParameter("WEB_PORT"));
                Boolean hasProxy = Boolean.valueOf(request.getParameter("HAS_PROXY"));
                // The identity, ranges and credentials travel as headers, and the body is the zip
                // written later by defaultConfiguration.
                response.setContentType("application/zip");
                response.addIntHeader("ID", inc);
                response.addIntHeader("CS_Build_Number", NFAEEConstants.buildNumber);
                response.addHeader("Collector_Name", collector_Name);
                response.addIntHeader("Router_Start_id", router_start_id);
                response.addIntHeader("Router_end_id", router_end_id);
                response.addIntHeader("IDGen_start_Id", idGen_start_id);
                response.addIntHeader("IDGen_end_Id", idGen_end_id);
                response.addIntHeader("State", CollectorDetails.collEnabled);
                response.addHeader("UNIQUE_ID", uniqID + "");
                response.addHeader("COLL_USER_NAME", username);
                response.addHeader("COLL_PASSWORD", passwd);
                // The key goes into the response header and is persisted by addNewCollector, so
                // the collector and the server hold the same value.
                String key = new APIKeyGenerator().generateAPIKeyForNFADE(inc, -1);
                response.addHeader("APIKEY", key);
                // The collector is persisted and registered before defaultConfiguration runs,
                // because that method answers HAS_CONFIGURATION false for an id missing from the
                // registry.
                addNewCollector(inc, collector_Name, router_start_id, router_end_id, idGen_start_id, idGen_end_id, collectorIP, uniqID, CollectorDetails.collEnabled, username, passwd, isHttp, webPort, hasProxy, key);
                LOGGER.log(Level.INFO, "collector_Ip={0}", collectorIP);
                // The new id is passed in because this request carries no COLLECTOR_ID header.
                defaultConfiguration(request, response, String.valueOf(inc), String.valueOf(uniqID));
            } else {
                LOGGER.log(Level.INFO, "Starting as old Collector with collID {0}", new Object[]{coll_id});
                // Trims the old id before it is parsed as an integer further down.
                hadleOldCollConf(request, response, coll_id.trim(), unique_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
    }
    
    /**
     * Registers the collector that runs on this server, using the same id allocation as a remote
     * registration but without any request. It also stores the details in
     * NFAEEConstants.collDetails and records a heartbeat.
     */
    public void addInternalColl() throws Exception{
            int inc = generateCollectorID();
            int router_start_id = getRouterStartId();
            int idGen_start_id = getIDGenStartId();
            int router_end_id = router_start_id + 9999;
            int idGen_end_id = idGen_start_id + 4999999;
            String uniqID = ITOMSecurityUtil.getInstance().getSecureRandomKey();
            String username = "csreporter";
            String passwd = ITOMSecurityUtil.getInstance().getSecureRandomKey();
            
            // Element 0 holds the protocol and element 1 the port, which must parse as an integer.
            String[] port_proto = NFAEEUtil.getInstance().getPortProtocol();
            int port = Integer.parseInt(port_proto[1]);
            // Only "http", in any case, selects HTTP; any other protocol value gives false.
            boolean is_http = "http".equalsIgnoreCase(port_proto[0]) ? true : false;
            String key = new APIKeyGenerator().generateAPIKeyForNFADE(inc, -1);

            boolean isProxyEnabled = false;
            // Stored with IP localhost, no proxy and the internal flag set.
            addNewCollector(inc, NFAEEMigration.getInstance().getCollectorName(), router_start_id, router_end_id, idGen_start_id, idGen_end_id,"localhost", uniqID, CollectorDetails.collEnabled, username, passwd, is_http, port, isProxyEnabled, key,true);
            /* Keeps the internal collector's details in memory as well. */
            NFAEEConstants.collDetails = new CollectorDetails();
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
            // The heartbeat lets runtimeConfiguration treat this collector as known instead of
            // reporting a restart.
            NFAEEConstants.oneMinuteHash.put(String.valueOf(inc), System.currentTimeMillis());
    }
    
    /**
     * Re-sends a returning collector its stored identity: ranges, credentials and API key come
     * from the registry, and the unique id is echoed from the request. Then it streams the
     * configuration with the old-config step and records the collector's new address.
     */
    private void hadleOldCollConf(HttpServletRequest request, HttpServletResponse response, String collId, String uniqId)
            throws Exception {
        // The collector must already be in the registry; a null result fails at the first getter
        // below.
        CollectorDetails collDet = CollectorDetails.getCollDetails(Integer.parseInt(collId));
        String collectorIP = request.getParameter("COLLECTOR_IP");
        Boolean isHttp = Boolean.valueOf(request.getParameter("IS_HTTP"));
        Integer webPort = Integer.valueOf(request.getParameter("WEB_PORT"));
        Boolean hasProxy = Boolean.valueOf(request.getParameter("HAS_PROXY"));

        response.setContentType("application/zip");
        response.addIntHeader("ID", Integer.parseInt(collId));
        response.addIntHeader("CS_Build_Number", NFAEEConstants.buildNumber);
        response.addHeader("Collector_Name", collDet.getCollectorName());
        response.addIntHeader("Router_Start_id", collDet.getRouterStart());
        response.addIntHeader("Router_end_id", collDet.getRouterEnd());
        response.addIntHeader("IDGen_start_Id", collDet.getIdGenStart());
        response.addIntHeader("IDGen_end_Id", collDet.getIdGenEnd());
        // The State header is always collEnabled, whatever state is stored.
        response.addIntHeader("State", CollectorDetails.collEnabled);
        response.addHeader("UNIQUE_ID", uniqId);
        response.addHeader("COLL_USER_NAME", collDet.getUserName());
        response.addHeader("COLL_PASSWORD", collDet.getPassword());
        response.addHeader("APIKEY", collDet.getApiKey());
        // The zipped configuration, including the old-config part, is sent before the stored
        // address details are updated.
        defaultConfiguration(request, response, collId, uniqId, true);

        // The in-memory details change only when the database update reports success; the name is
        // passed unchanged, so only IP, protocol and port can differ.
        if (NFAEEUtil.getInstance().updateCollDetails(Integer.parseInt(collId), collDet.getCollectorName(), collectorIP, isHttp, webPort)) {
            collDet.setISHttp(isHttp);
            collDet.setCollectorName(collDet.getCollectorName());
            collDet.setWebPort(webPort);
            collDet.setCollectorIP(collectorIP);
        }
        LOGGER.log(Level.INFO, "Framed with the old collector configuration as {0} ", new Object[]{collDet});
    }

    /**
     * Registers a collector that is not the internal one.
     */
    private void addNewCollector(int inc, String collName, int routStId, int routEdId, int idGenStId, int idGenEdId,
            String collectorIP, String uniqID, int state, String username, String passwd, Boolean isHttp,
            Integer webPort, boolean hasProxy, String key) {
        addNewCollector(inc, collName, routStId, routEdId, idGenStId, idGenEdId,
            collectorIP, uniqID, state, username, passwd, isHttp,
            webPort, hasProxy, key,false);
    }
    
    /**
     * Persists a collector's six rows in one add call, then registers it in memory and seeds its
     * zero counts. A failure in persistence throws before the registry or the count maps are
     * touched, wrapped in a RuntimeException.
     */
    private void addNewCollector(int inc, String collName, int routStId, int routEdId, int idGenStId, int idGenEdId,
            String collectorIP, String uniqID, int state, String username, String passwd, Boolean isHttp,
            Integer webPort, boolean hasProxy, String key,boolean isInternalColl) {
        try {
            DataObject dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();


            Row collpropsrow = new Row("Collector_Properties");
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
            collservrow.set("WEB_PORT", webPort);
            collservrow.set("HAS_PROXY", hasProxy);

            // The four per-feature count tables start at 0 for the new collector.
            Row collIPSLA = new Row("Collector_IPSLA_Count");
            collIPSLA.set("COLLECTOR_ID", inc);
            collIPSLA.set("IPSLA_COUNT", 0);

            Row collNcmDev = new Row("Collector_NCMDevice_Count");
            collNcmDev.set("COLLECTOR_ID", inc);
            collNcmDev.set("DEVICE_COUNT", 0);

            Row collIPAMDev = new Row("Collector_IPAM_Count");
            collIPAMDev.set("COLLECTOR_ID", inc);
            collIPAMDev.set("IPAM_COUNT", 0);
            
            Row collSPMDev = new Row("Collector_SPM_Count");
            collSPMDev.set("COLLECTOR_ID", inc);
            collSPMDev.set("SPM_COUNT", 0);

            dataObject.addRow(collpropsrow);
            dataObject.addRow(collservrow);
            dataObject.addRow(collIPSLA);
            dataObject.addRow(collNcmDev);
            dataObject.addRow(collIPAMDev);
            dataObject.addRow(collSPMDev);

            // The returned object replaces the local one, though it is not read again afterwards.
            dataObject = NetFlowPersistenceRemote.getPersistence().add(dataObject);

            // Registering here is what makes defaultConfiguration and getCollDetails find the
            // collector.
            CollectorDetails collDet = new CollectorDetails();
            collDet.setCollectorProperties(inc, uniqID, collName, state, routStId, routEdId, idGenStId, idGenEdId, username, passwd, hasProxy, key);
            collDet.setPrimaryServerDetails(isHttp, webPort, collectorIP);
            collDet.setInternalColl(isInternalColl);
            CollectorDetails.addCollDetails(collDet);
            
            /* A new collector starts with zero counts; the "-1" entry holds the overall total. */
            NFAEEConstants.collIPSLACount.put(String.valueOf(inc), 0);
            // The total is created only when absent, so totals already built up for other
            // collectors are not reset; runtimeConfiguration unboxes these "-1" values.
            if (!NFAEEConstants.collIPSLACount.containsKey("-1")) {
                NFAEEConstants.collIPSLACount.put("-1", 0);
            }
            NFAEEConstants.collNCMDeviceCount.put(String.valueOf(inc), 0);
            if (!NFAEEConstants.collNCMDeviceCount.containsKey("-1")) {
                NFAEEConstants.collNCMDeviceCount.put("-1", 0);
            }
        
            NFAEEConstants.collIPAMIPsCount.put(String.valueOf(inc), 0);
            if (!NFAEEConstants.collIPAMIPsCount.containsKey("-1")) {
                NFAEEConstants.collIPAMIPsCount.put("-1", 0);
            }
            
            NFAEEConstants.collSPMPortsCount.put(String.valueOf(inc), 0);
            if (!NFAEEConstants.collSPMPortsCount.containsKey("-1")) {
                NFAEEConstants.collSPMPortsCount.put("-1", 0);
            }
            
            NFAEEConstants.collNBAIntfCount.put(String.valueOf(inc), 0);
            if (!NFAEEConstants.collNBAIntfCount.containsKey("-1")) {
                NFAEEConstants.collNBAIntfCount.put("-1", 0);
            }
            
            NFAEEConstants.collWlcApCount.put(String.valueOf(inc), 0);
            if (!NFAEEConstants.collWlcApCount.containsKey("-1")) {
                NFAEEConstants.collWlcApCount.put("-1", 0);
            }
            
            // When the server uses a proxy but this collector does not, its IP is added to the
            // proxy exclusions.
            if (ProxyUtil.getInstance().isProxyEnabled() && !hasProxy) {
                ProxyUtil.getInstance().addToDontProxyFor(collectorIP);
            }
            LOGGER.log(Level.INFO, "collector_Ip={0}", collectorIP);
            LOGGER.log(Level.INFO, "Adding a new Collector::{0}", collName);
        } catch (Exception uex) {
            uex.printStackTrace();
            LOGGER.info("Problem while adding Collector Details");
            throw new RuntimeException(uex);
        }
    }

    /**
     * Streams the configuration without the old-config step.
     */
    public void defaultConfiguration(HttpServletRequest request, HttpServletResponse response, String collId, String uniqId) throws IOException, ServletException {
        defaultConfiguration(request, response, collId, uniqId, false);
    }

    /**
     * Builds the collector's configuration files in its directory, zips them, streams the zip and
     * deletes the files. Every exception, including a missing or non-numeric id, is printed and
     * swallowed, so the caller never sees it and the response may lack HAS_CONFIGURATION.
     */
    public void defaultConfiguration(HttpServletRequest request, HttpServletResponse response, String collId, String uniqId, boolean sendIFinfo) throws IOException, ServletException {
        // An id passed in from registration takes priority over the request header.
        String collectorID = collId != null ? collId : request.getHeader("COLLECTOR_ID");
        
        boolean result = true;
        try {
            if (CollectorDetails.getCollDetails(Integer.parseInt(collectorID)) == null) {
                response.addHeader("HAS_CONFIGURATION", "false");
            } else {
                response.addHeader("HAS_CONFIGURATION", "true");
                String path = getPath(collectorID);
                // Records a heartbeat, so a later runtimeConfiguration poll does not report a
                // restart.
                NFAEEConstants.oneMinuteHash.put(collectorID, System.currentTimeMillis());
                // LAST_CONF_ID is the same kind of id that runtimeConfiguration later reads back
                // as Last_Conf_ID.
                response.addHeader("LAST_CONF_ID", NFAEEUtil.getInstance().getLastConfIDFromCache().toString());
                CSToCollConfHandler.getInstance().getAllConfigDetails(path, Integer.valueOf(collectorID));
                if (sendIFinfo) {
                    CollectorConfHandler.getInstance().reinit();                    
                    // collOpt is set in the thread-local map before the handler call and removed
                    // after it, so the value does not stay on the pooled thread.
                    HashMap toSet = NFAEEThreadLocal.get();
                    toSet.put("collOpt", collectorID);
                    CollectorConfHandler.getInstance().getAllConfigDetails(path, sendIFinfo);
                    response.addHeader("HAS_OLDCONFIGURATION", "true");
                    NFAEEThreadLocal.remove();
                } else {
                    response.addHeader("HAS_OLDCONFIGURATION", "false");
                }
                // dst is the directory path plus a timestamp, so the archive sits beside the
                // directory; for Collector_7 the zip is read and deleted as
                // Collector_7_<millis>.zip.
                String dst = path + "_" + System.currentTimeMillis();
                LOGGER.log(Level.INFO, " ConfServlet Across Probe Config Path for Collector : {0} = {1}dst path :{2}", new Object[]{collectorID, path, dst});
                // The license is copied into the directory before zipping, so it is part of the
                // archive when copyLicenseFile copies it.
                copyLicenseFile(path);
                Zip zip = new Zip(path, dst);
                zip.zipNow();
                File file = new File(path);
                try {
                    // A send failure is only printed, so cleanup still runs and the caller is not
                    // told.
                    sendConf(request, response, dst);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Only regular files directly inside the directory are deleted; the directory
                    // itself stays for the next request.
                    File fileList[] = file.listFiles();
                    for (int i = 0; i < fileList.length; i++) {
                        if (fileList[i].isFile()) {
                            fileList[i].delete();
                        }
                    }
                    (new File(dst + ".zip")).delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the license file into the collector's directory under a fixed file name, but only for
     * user type "R".
     */
    public void copyLicenseFile(String dstPath) {
        if (IfInfo.getIfInfoInstance().getUserType().equalsIgnoreCase("R")) {
            // copyFile takes the destination first and the source second.
            copyFile(dstPath + File.separator + "AdventNetLicense.xml", NFAEEConstants.LICENCE_FILE);
        }
    }

    /**
     * Streams the license file from the lib folder under server.home as text/xml.
     */
    public void getLicense(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        response.setContentType("text/xml");
        sendConfFile(request, response, System.getProperty("server.home") + File.separator + "lib" + File.separator + "AdventNetLicense.xml");
    }

    /**
     * Adds ".zip" to the base path used by defaultConfiguration, so both refer to the same
     * archive.
     */
    public void sendConf(HttpServletRequest request, HttpServletResponse response, String filename) throws ServletException {
        response.setContentType("application/zip");
        sendConfFile(request, response, filename + ".zip");
    }

    /**
     * Copies a text file line by line in UTF-8; the destination comes first. Line endings become
     * the platform separator and a final newline is always written, so the copy is not byte for
     * byte. Errors are printed and not passed on.
     */
    private void copyFile(String dstPath, String srcPath) {
        LOGGER.info("copying file License File from " + srcPath + " to " + dstPath);
        BufferedReader fin = null;
        BufferedWriter fout = null;
        try {
            fin = new BufferedReader(new InputStreamReader(new FileInputStream(srcPath), "UTF-8"));
            fout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dstPath), "UTF-8"));
            String s;
            while ((s = fin.readLine()) != null) {
                fout.write(s);
                fout.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Close failures are ignored, so a failed close on the writer goes unnoticed.
            try {
                if (fin != null) {
                    fin.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Streams a file to the response in 512-byte chunks, flushing after each chunk. Any open, read
     * or write failure becomes a ServletException.
     */
    public void sendConfFile(HttpServletRequest request, HttpServletResponse response, String zipFile) throws ServletException {
        BufferedOutputStream sout = null;
        FileInputStream bis = null;

        try {
            byte[] bytes = new byte[512];
            int i;
            sout = new BufferedOutputStream(response.getOutputStream());
            bis = new FileInputStream(zipFile);
            sout.flush();

            while ((i = bis.read(bytes)) != -1) {
                sout.write(bytes, 0, i);
                sout.flush();
            }

            // Closing the response stream ends the body, so nothing can be written to it after
            // this call.
            sout.close();
            bis.close();
        } catch (Exception e) {
            LOGGER.severe("there is a error while sending runtime conf");
            e.printStackTrace();
            throw new ServletException(e);
        } finally {
            // The finally block closes both streams again for the failure path; errors there are
            // only logged.
            try {
                if (sout != null) {
                    sout.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {
                LOGGER.severe("error while closing streams in RUNTIMECINF HANDLE");
            }
        }
    }

    /**
     * Returns RUN_TIME_CONF/Collector_<id>, creating the last folder if it is missing, e.g.
     * Collector_7 for id 7. It locks on the class so concurrent calls do not race to create it.
     * mkdir makes one level only and its result is ignored, so the path is returned even if
     * creation fails.
     */
    public synchronized static String getPath(String collectorID) {

        String path = NFAEEConstants.RUN_TIME_CONF + File.separator + "Collector_" + collectorID;
        File colldir = new File(path);
        if (!colldir.exists()) {
            colldir.mkdir();
        }
        return path;
    }

    /**
     * For each widget id, finds that widget's association on dashboard dID, links it to the
     * collector through a new NFAWidgetInfo row and renames it. wType runs parallel to wID and
     * must be at least as long.
     */
    private void addCollIDToNFAWidget(int collID, long dID, String[] wType, Long[] wID, String colName) {
        DataObject dObj = null;
        long assID = 0;
        SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
        sq.addSelectColumn(new Column("WidgetAssociation", "*"));
        Criteria cr1 = new Criteria(new Column("WidgetAssociation", "DASHBOARDID"), dID, QueryConstants.EQUAL);
        // Sorted on ASSOCIATIONID, so getFirstRow below takes the first association under that
        // order when there are several.
        sq.addSortColumn(new SortColumn(new Column("WidgetAssociation", "ASSOCIATIONID"), false));
        try {
            for (int i = 0; i < wID.length; i++) {
                Criteria cr2 = new Criteria(new Column("WidgetAssociation", "WIDGETID"), wID[i], QueryConstants.EQUAL);
                // The query object is reused; setCriteria replaces the previous widget's condition
                // on each pass.
                sq.setCriteria(cr1.and(cr2));
                dObj = DataAccess.get(sq);
                // A widget with no association on the dashboard is skipped without error.
                if (!dObj.isEmpty()) {
                    Row r = dObj.getFirstRow("WidgetAssociation");
                    assID = (Long) r.get("ASSOCIATIONID");
                    DataObject dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();
                    Row nfaInfo = new Row("NFAWidgetInfo");
                    nfaInfo.set("ASSOCIATIONID", assID);
                    nfaInfo.set("RESOURCE_TYPE", "Device");
                    // Every row gets device id 1 and direction IN.
                    nfaInfo.set("DEVICE_ID", 1);
                    nfaInfo.set("WIDGET_TYPE", wType[i]);
                    nfaInfo.set("IN_OUT", "IN");
                    nfaInfo.set("COLLECTOR_ID", collID);
                    dataObject.addRow(nfaInfo);
                    dataObject = NetFlowPersistenceRemote.getPersistence().add(dataObject);
                    updateWidgetName(assID, wType[i], colName);
                }

            }
        } catch (Exception e) {
            // One exception ends the loop, so widgets after the failing one are left without a
            // row.
            e.printStackTrace();
        }
    }

    /**
     * Links the given association ids directly, with no lookup. wType, and inout when it is given,
     * must be at least as long as assoID, and a null inout means IN for every row. Each row is
     * added on its own, so rows added before a failure stay.
     */
    private void addCollIDToNFAWidget(int collID, long dID, String[] wType, Long[] assoID, String[] inout, String resType, String colName) {
        try {
            for (int i = 0; i < assoID.length; i++) {
                DataObject dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();
                Row nfaInfo = new Row("NFAWidgetInfo");
                nfaInfo.set("ASSOCIATIONID", assoID[i]);
                nfaInfo.set("RESOURCE_TYPE", resType);
                nfaInfo.set("DEVICE_ID", 1);
                nfaInfo.set("WIDGET_TYPE", wType[i]);
                nfaInfo.set("IN_OUT", (inout != null) ? inout[i] : "IN");
                nfaInfo.set("COLLECTOR_ID", collID);
                dataObject.addRow(nfaInfo);
                dataObject = NetFlowPersistenceRemote.getPersistence().add(dataObject);
                updateWidgetName(assoID[i], wType[i], colName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns an array of exactly cnt slots filled with association ids in ASSOCIATIONID order;
     * with cnt 3 and only two matching rows, the third slot stays null. A query failure is
     * printed, and an array of nulls is returned.
     */
    private Long[] getWidAssoID(long dID, long wID, int cnt) {
        Long[] assoID = new Long[cnt];
        SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
        sq.addSelectColumn(new Column("WidgetAssociation", "*"));
        Criteria cr1 = new Criteria(new Column("WidgetAssociation", "DASHBOARDID"), dID, QueryConstants.EQUAL);
        Criteria cr2 = new Criteria(new Column("WidgetAssociation", "WIDGETID"), wID, QueryConstants.EQUAL);
        sq.setCriteria(cr1.and(cr2));
        sq.addSortColumn(new SortColumn(new Column("WidgetAssociation", "ASSOCIATIONID"), false));
        try {
            DataObject dObj = DataAccess.get(sq);
            Iterator it = dObj.getRows("WidgetAssociation");
            for (int i = 0; it.hasNext() && i < cnt; i++) {
                assoID[i] = (Long) ((Row) it.next()).get("ASSOCIATIONID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assoID;
    }

    /**
     * Renames an association as "Top " plus the widget type plus the collector name in
     * parentheses, e.g. "Top Source(Collector7)" with no space before the parenthesis. Update
     * failures are only printed.
     */
    private void updateWidgetName(long assID, String wType, String colName) {

        UpdateQueryImpl uq = new UpdateQueryImpl("WidgetAssociation");
        uq.setUpdateColumn("NAME", "Top " + wType + "(" + colName + ")");
        uq.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), assID, QueryConstants.EQUAL));
        try {
            NetFlowPersistenceRemote.getPersistence().update(uq);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the dashboard by name, where -1 means none; it creates the dashboard with the given
     * widgets or associates them with the existing one. The result stays -1 when the lookup or
     * creation throws.
     */
    private long addORAssoWidget(String dbName, Long[] id) {
        long dbid = -1;
        try {
            dbid = APIDBUtil.getInstance().getDashboardId(dbName);
            if (dbid == -1) {
                dbid = new DashboardOperations().createDashboard(dbName, "", 2, new int[]{50, 50}, id, "NFA", -1);
            } else {
                new DashboardOperations().associateWidgets(new Long(dbid), id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dbid;
    }

    /**
     * Replaces a collector's API key: the database row is updated first and the in-memory registry
     * second, so a failed update leaves both unchanged. The response carries the new key and the
     * stored user name.
     */
    public void regenerateCollectorApiKey(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        String tabName = "Collector_Properties";
        try {
            String collID = request.getHeader("COLLECTOR_ID");
            LOGGER.log(Level.INFO, "Generating csreporter apikey for collId {0}", collID);
            String newApiKey = new APIKeyGenerator().generateAPIKeyForNFADE(Long.valueOf(collID), -1);
            SelectQuery selQry = new SelectQueryImpl(new Table(tabName));
            selQry.addSelectColumn(new Column(tabName, "*"));
            selQry.setCriteria(new Criteria(new Column(tabName, "COLLECTOR_ID"), collID, QueryConstants.EQUAL));
            DataObject dataObject = NetFlowPersistenceRemote.getPersistence().get(selQry);
            Row collpropsrow = dataObject.getFirstRow(tabName);
            collpropsrow.set("APIKEY", newApiKey);
            dataObject.updateRow(collpropsrow);
            dataObject = NetFlowPersistenceRemote.getPersistence().update(dataObject);
            // The collector must be in the registry; a null result ends in a ServletException
            // after the database row has already changed.
            CollectorDetails.getCollDetails(Integer.parseInt(collID)).setApiKey(newApiKey);
            response.addHeader("NEWAPIKEY", newApiKey);
            response.addHeader("COLL_USER_NAME", (String) collpropsrow.get("USER_NAME"));
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Sends the user list as a serialized map, after adding each user's role list and, for guests,
     * a VOUser privilege. Null from getUserList yields HAS_CONFIGURATION false and no body.
     */
    public void handleNocUserDetail(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            String collectorID = request.getHeader("COLLECTOR_ID");
            HashMap<String, Properties> toSend = NFAEEUtil.getInstance().getUserList();
            if (toSend == null) {
                response.addHeader("HAS_CONFIGURATION", "false");
                return;
            }
            for (Map.Entry<String, Properties> entry : toSend.entrySet()) {
                Properties userProp = entry.getValue();
                // Each entry must carry NFADECSUserID as a numeric string.
                Long userId = Long.valueOf((String) userProp.get("NFADECSUserID"));
                // The properties objects in the returned map are changed in place before the map
                // is serialized.
                userProp.put("NFADECSRoleNamesList", UserUtil.getInstance().getRoleListForUser(userId));
                if (UserUtil.getInstance().isNetFlowGuest(userId)) {
                    userProp.put("NFADECSAdditionalPrivilege", "VOUser");
                }
            }
            response.addHeader("HAS_CONFIGURATION", "true");
            new ObjectOutputStream(response.getOutputStream()).writeObject(toSend);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Sends all device group details as a serialized map, or HAS_CONFIGURATION false when none are
     * returned.
     */
    public void handleGroupConf(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        try {
            HashMap toSend = NFAEEUtil.getInstance().getAllDevGrpDetails();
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
}
