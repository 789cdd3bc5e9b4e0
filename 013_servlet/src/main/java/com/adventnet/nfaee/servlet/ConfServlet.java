/*
 * Handles collector requests on the central reporting server. It validates and registers
 * collectors, handing each one an ID, ID ranges, credentials and an API key. It persists each new
 * collector and returns a zipped configuration bundle. On each periodic check-in it reads
 * serialized status objects and answers with managed-item counts and any configuration entries
 * newer than the one the collector last received; it also serves license, API key, user/role and
 * device group requests. doPost picks the handler from the DATA_REG parameter and the COLLECTOR_ID
 * header, and every DATA_REG handler except registration validation first requires ServletUtil to
 * accept the COLLECTOR_ID and UNIQUE_ID pair. Handlers share state through static maps in
 * NFAEEConstants, keyed by the collector ID as a string, where the key "-1" holds the total across
 * collectors. The synchronized allocators advance static counters so that each collector gets its
 * own ID and non-overlapping ranges.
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
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.widgets.DashboardOperations;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.NetFlowWriter;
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
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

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
import java.util.List;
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
 * One servlet instance serves all collectors, so every piece of state a request leaves behind goes
 * into NFAEEConstants statics or singleton helpers, not into fields.
 */
public class ConfServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");

    /**
     * Nothing to prepare at startup: counters, caches and collector details are all read from
     * NFAEEConstants and CollectorDetails when a request needs them.
     */
    @Override
    public void init() {
    }

    /**
     * Dispatch order matters: the reporting-server check comes first, then registration
     * validation, then the no-DATA_REG registration path, and only then the collector check that
     * guards every other request type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        try {
            // On a server that is not the reporting server, every request gets an empty response
            // and neither parameters nor body are read.
            if (!NFAEEUtil.getInstance().isReportingServer()) {
                return;
            }
            // Clears values a reused request thread may still hold from an earlier request, before
            // defaultConfiguration and its helpers read NFAEEThreadLocal.
            NFAEEThreadLocal.remove();
            final String dataReg = request.getParameter("DATA_REG");
            final String collectorID = request.getHeader("COLLECTOR_ID");
            // Validation is checked before any collector check because a collector asking to
            // register has no ID or unique ID yet.
            if ("ValidateForCollectorRegistration".equalsIgnoreCase(dataReg)) {
                validateForCollectorRegistration(request, response);
                return;
            }
            // With no DATA_REG, only a request without COLLECTOR_ID reaches registration; a
            // request that has an ID but no DATA_REG gets an empty response.
            if (dataReg == null) {
                if (collectorID == null) {
                    basicConfiguration(request, response);
                }
                return;
            }
            // Both headers must match a known collector; a valid collector that sends an
            // unrecognised DATA_REG value also gets an empty response.
            if (ServletUtil.getInstance().isValidCollector(collectorID, request.getHeader("UNIQUE_ID"))) {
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
            } else {
                // Logged at FINER only, so rejected collectors are silent at the default log
                // level.
                ConfServlet.LOGGER.log(Level.FINER, "Incompatible collector request is orginated with CollectorId {0}", collectorID);
            }
        } catch (final Exception e) {
            // Any failure inside a handler is rethrown as ServletException, so the container
            // reports an error instead of a partly built response.
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Reads four objects from the request body, in this order, and merges them into shared maps: a
     * set of newly seen router IPs, a sorted device map, per-interface status, and a
     * router-to-flag map. The collector must write them in the same order, because each cast below
     * assumes its position. It consumes the body, so a caller must call it before anything else
     * reads the input stream.
     */
    @SuppressWarnings("unchecked")
    public void handleObject(final HttpServletRequest request, final String collID) throws Exception {
        final long stTime = System.currentTimeMillis();
        ITOMObjectInputStream objInputStream = null;
        try {
            objInputStream = new ITOMObjectInputStream(request.getInputStream());
            // Hands the stream the class names of the collection and value types that the four
            // objects are built from.
            objInputStream.setClassName(new String[] { HashSet.class.getName(), TreeMap.class.getName(), ConcurrentHashMap.class.getName(), Integer.class.getName(), Long.class.getName(), Boolean.class.getName(), String.class.getName(), Number.class.getName() });
            final HashSet htable = (HashSet)objInputStream.readObject();
            final TreeMap tmap = (TreeMap)objInputStream.readObject();
            final ConcurrentHashMap<Integer, Integer> infStatus = (ConcurrentHashMap<Integer, Integer>)objInputStream.readObject();
            final ConcurrentHashMap<String, Boolean> taintedRouter = (ConcurrentHashMap<String, Boolean>)objInputStream.readObject();
            // Each new IP gets an expiry time ten minutes from now in collVsTimeMap and is also
            // added to collVsnewRIP; for example, if IPs A and B arrive at 12:00, both map to
            // 12:10. Every IP in one call shares the same Calendar instance.
            if (htable != null && htable.size() > 0) {
                // Both maps are updated under the lock on collVsnewRIP. The existing map and set
                // for this collector are reused, so new IPs are merged with earlier ones rather
                // than replacing them.
                synchronized (NFAEEConstants.collVsnewRIP) {
                    HashMap val = null;
                    HashSet ripList = null;
                    if (NFAEEConstants.collVsnewRIP.containsKey(collID)) {
                        ripList = (HashSet)NFAEEConstants.collVsnewRIP.get(collID);
                    }
                    else {
                        ripList = new HashSet();
                    }
                    if (NFAEEConstants.collVsTimeMap.containsKey(collID)) {
                        val = (HashMap)NFAEEConstants.collVsTimeMap.get(collID);
                    }
                    else {
                        val = new HashMap();
                    }
                    final Calendar tenMinAfter = Calendar.getInstance();
                    tenMinAfter.add(Calendar.MINUTE, 10);
                    final Iterator iter = htable.iterator();
                    while (iter.hasNext()) {
                        final String rip = (String)iter.next();
                        val.put(rip, tenMinAfter);
                        ripList.add(rip);
                    }
                    NFAEEConstants.collVsTimeMap.put(collID, val);
                    NFAEEConstants.collVsnewRIP.put(collID, ripList);
                }
            }
            if (tmap != null && tmap.size() > 0) {
                // The device map replaces the collector's previous map as a whole; an empty or
                // null map leaves the old one in place.
                synchronized (NFAEEConstants.collVsDevMap) {
                    NFAEEConstants.collVsDevMap.put(collID, tmap);
                }
            }
            if (infStatus != null && !infStatus.isEmpty()) {
                // putAll merges into the shared status map, so a later check-in overwrites an
                // earlier value for the same interface key.
                NFAEEConstants.COLL_INFSTAT.putAll(infStatus);
            }
            if (taintedRouter != null && !taintedRouter.isEmpty()) {
                NetFlowWriter.setTaintedRouter(taintedRouter);
            }
        }
        catch (final Exception e) {
            // Records how long the read ran before failing, then rethrows so that
            // runtimeConfiguration turns the failure into a ServletException.
            ConfServlet.LOGGER.log(Level.INFO, "Exception occurred while reading InputStream for CollectorId {0}, Error occurred after trying for {1} ms", new Object[] { collID, System.currentTimeMillis() - stTime });
            throw e;
        }
        finally {
            // Closing the object stream also closes the request input stream it wraps.
            if (objInputStream != null) {
                objInputStream.close();
            }
        }
    }

    /**
     * Handles a periodic check-in. It ingests the body, answers with counts of items managed by
     * other collectors, records the heartbeat and flow rate, and then sends any configuration
     * newer than Last_Conf_ID. If the server has no heartbeat for the collector, it only answers
     * IS_RESTARTED=true.
     */
    public void runtimeConfiguration(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
        ConfServlet.LOGGER.log(Level.FINE, "Starting to get runtimeConfiguration for CollectorId {0}", request.getHeader("COLLECTOR_ID"));
        final long stTime = System.currentTimeMillis();
        try {
            final String collID = request.getHeader("COLLECTOR_ID");
            final String ipSlaMged = request.getParameter("COLLIPSLA_COUNT");
            final String ncmDeviceMged = request.getParameter("COLLNCMDEV_COUNT");
            final String ipamIPsMged = request.getParameter("COLLIPAM_COUNT");
            final String spmPortsMged = request.getParameter("COLLSPM_COUNT");
            // The body is read before any header is written, and the status data is stored even
            // when the collector turns out to be unknown below.
            this.handleObject(request, collID);
            // A collector absent from oneMinuteHash gets IS_RESTARTED=true and no configuration.
            // For it, the count updates, heartbeat, down-list removal and flow rate below are all
            // skipped.
            if (!NFAEEConstants.oneMinuteHash.containsKey(collID)) {
                response.addHeader("IS_RESTARTED", "true");
                response.addHeader("HAS_CONFIGURATION", "false");
                return;
            }
            response.addHeader("IS_RESTARTED", "false");
            // The header reports what other collectors manage: the "-1" total minus this
            // collector's own count. For example, a total of 500 and an own count of 120 give 380.
            // With no own entry, the full total is sent. Both lookups unbox an Integer, so the
            // "-1" key must exist; addNewCollector seeds it for the other count maps.
            if (NFAEEConstants.collInfCount.containsKey(collID)) {
                final int total = NFAEEConstants.collInfCount.get("-1");
                final int collCount = NFAEEConstants.collInfCount.get(collID);
                response.addIntHeader("MANAGEDINF_COUNT", total - collCount);
            }
            else {
                final int total = NFAEEConstants.collInfCount.get("-1");
                response.addIntHeader("MANAGEDINF_COUNT", total);
            }
            // The count parameters are optional. When present, they are applied through NFAEEUtil
            // before the headers below read the count maps. A non-numeric value throws and ends
            // the request as a ServletException.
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
            // Same subtraction as the interface count, repeated for each feature count so that a
            // collector learns how much the other collectors already use.
            if (NFAEEConstants.collIPSLACount.containsKey(collID)) {
                final int total = NFAEEConstants.collIPSLACount.get("-1");
                final int collCount = NFAEEConstants.collIPSLACount.get(collID);
                response.addIntHeader("MANAGEDIPSLA_COUNT", total - collCount);
            }
            else {
                final int total = NFAEEConstants.collIPSLACount.get("-1");
                response.addIntHeader("MANAGEDIPSLA_COUNT", total);
            }
            if (NFAEEConstants.collNCMDeviceCount.containsKey(collID)) {
                final int total = NFAEEConstants.collNCMDeviceCount.get("-1");
                final int collCount = NFAEEConstants.collNCMDeviceCount.get(collID);
                response.addIntHeader("MANAGEDNCMDEV_COUNT", total - collCount);
            }
            else {
                final int total = NFAEEConstants.collNCMDeviceCount.get("-1");
                response.addIntHeader("MANAGEDNCMDEV_COUNT", total);
            }
            if (NFAEEConstants.collIPAMIPsCount.containsKey(collID)) {
                final int total = NFAEEConstants.collIPAMIPsCount.get("-1");
                final int collCount = NFAEEConstants.collIPAMIPsCount.get(collID);
                response.addIntHeader("MANAGEDIPAM_COUNT", total - collCount);
            }
            else {
                final int total = NFAEEConstants.collIPAMIPsCount.get("-1");
                response.addIntHeader("MANAGEDIPAM_COUNT", total);
            }
            if (NFAEEConstants.collSPMPortsCount.containsKey(collID)) {
                final int total = NFAEEConstants.collSPMPortsCount.get("-1");
                final int collCount = NFAEEConstants.collSPMPortsCount.get(collID);
                response.addIntHeader("MANAGEDSPM_COUNT", total - collCount);
            }
            else {
                final int total = NFAEEConstants.collSPMPortsCount.get("-1");
                response.addIntHeader("MANAGEDSPM_COUNT", total);
            }
            // No request parameter updates the DPI count here; the header uses whatever values the
            // map already holds.
            if (NFAEEConstants.collDPICount.containsKey(collID)) {
                final int total = NFAEEConstants.collDPICount.get("-1");
                final int collCount = NFAEEConstants.collDPICount.get(collID);
                response.addIntHeader("MANAGEDDPI_COUNT", total - collCount);
            }
            else {
                final int total = NFAEEConstants.collDPICount.get("-1");
                response.addIntHeader("MANAGEDDPI_COUNT", total);
            }
            // The heartbeat is stored only after all count headers are built, and the collector
            // leaves the down list in the same step.
            NFAEEConstants.oneMinuteHash.put(collID, System.currentTimeMillis());
            NFAEEConstants.downCollectors.remove(collID);
            final String last_conf_id = request.getParameter("Last_Conf_ID");
            // FlowRate must be present and numeric; otherwise parseDouble throws after the headers
            // above have been added.
            final double flwRate = Double.parseDouble(request.getParameter("FlowRate"));
            NFAEEConstants.collFlowRate.put(collID, flwRate);
            ConfServlet.LOGGER.log(Level.INFO, "Got all details for CollectorId {2}, Last_Conf_ID {0} Flow Rate {1} , timetaken {3}ms", new Object[] { last_conf_id, flwRate, collID, System.currentTimeMillis() - stTime });
            // Last_Conf_ID is parsed as a Long and is the key getConfObject compares against the
            // cached configuration entries.
            final TreeMap toSend = this.getConfObject(Long.valueOf(last_conf_id));
            if (toSend == null) {
                response.addHeader("HAS_CONFIGURATION", "false");
                return;
            }
            response.addHeader("HAS_CONFIGURATION", "true");
            // Serializes the map of pending entries directly onto the response body after the
            // HAS_CONFIGURATION header.
            new ObjectOutputStream(response.getOutputStream()).writeObject(toSend);
            // After answering, an internal collector refreshes its collector details through
            // NFAEEMigration.
            if (NFAEEMigration.getInstance().isInternalColl()) {
                NFAEEMigration.getInstance().populateCollDet();
            }
        }
        catch (final Exception e) {
            ConfServlet.LOGGER.log(Level.INFO, "Exception occurred while getting runtimeConfiguration from CollectorId {0}, timetaken {1}ms", new Object[] { request.getHeader("COLLECTOR_ID"), System.currentTimeMillis() - stTime });
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Returns configuration entries with keys after the given ID. If the ID is in the cache and
     * newer keys exist, it copies the tail; for cache keys 5, 6 and 7, ID 5 yields {6, 7}. ID 7
     * yields null, meaning nothing new. An ID missing from the cache is looked up through
     * NFAEEUtil.getConfObj instead.
     */
    private TreeMap getConfObject(final Long id) {
        if (NFAEEConstants.confFileCache.containsKey(id)) {
            if ((Long)NFAEEConstants.confFileCache.lastKey() > id) {
                synchronized (NFAEEConstants.confFileCache) {
                    // tailMap(id + 1) excludes the collector's own ID because the keys are Longs.
                    // Copying under the lock gives the caller a separate map, not a live view of
                    // the cache.
                    return new TreeMap<Object, Object>(NFAEEConstants.confFileCache.tailMap(id + 1L));
                }
            }
            return null;
        }
        return NFAEEUtil.getInstance().getConfObj(id, -1);
    }

    /**
     * Returns the current maximum collector ID and advances it by one, under this instance's lock
     * so that concurrent registrations get distinct IDs.
     */
    private synchronized int generateCollectorID() {
        final int k = NFAEEConstants.maxCollectorId;
        ++NFAEEConstants.maxCollectorId;
        return k;
    }

    /**
     * Hands out router ID blocks of 10000. If routerMaxID is 20000, this returns 20000, the
     * caller's block ends at 29999, and the next block starts at 30000.
     */
    private synchronized int getRouterStartId() {
        final int k = NFAEEConstants.routerMaxID;
        NFAEEConstants.routerMaxID += 10000;
        return k;
    }

    /**
     * Same scheme with blocks of 5000000; callers set the end to start + 4999999, so blocks never
     * overlap.
     */
    private synchronized int getIDGenStartId() {
        final int k = NFAEEConstants.idGenMaxID;
        NFAEEConstants.idGenMaxID += 5000000;
        return k;
    }
    /**
     * Same scheme with blocks of 100000; callers set the end to start + 99999.
     */
    private synchronized int getNWIIDGenStartId() {
        final int k = NFAEEConstants.nwiIdGenMaxID;
        NFAEEConstants.nwiIdGenMaxID += 100000;
        return k;
    }

    /**
     * Registration endpoint. It rejects a mismatched build number, then an unauthenticated key,
     * then either registers a new collector or resends an existing collector's stored settings.
     * Either way, it ends by streaming the configuration zip through defaultConfiguration.
     */
    public void basicConfiguration(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, Exception {
        try {
            // A missing or non-numeric COLL_BUILD_NUMBER throws here and surfaces as a
            // ServletException.
            final int coll_BuildNo = new Integer(request.getParameter("COLL_BUILD_NUMBER"));
            final String installationKey = request.getHeader("authKey");
            // A build mismatch is answered with the server's own build number so the collector can
            // report what it needs.
            if (coll_BuildNo != NFAEEConstants.buildNumber) {
                response.addHeader("IS_COMPATIBLE", "false");
                response.addIntHeader("CS_Build_Number", NFAEEConstants.buildNumber);
                return;
            }
            if (!ServletUtil.getInstance().isAuthenticatedReq(installationKey)) {
                response.addHeader("IS_COMPATIBLE", "true");
                response.addHeader("IS_AUTHENTICATED_REQ", "false");
                return;
            }
            response.addHeader("IS_COMPATIBLE", "true");
            response.addHeader("IS_AUTHENTICATED_REQ", "true");
            // DELTA_TIME is the server clock minus the collector's DELTA_VAL. For example, with a
            // server time of 1000500 and DELTA_VAL 1000000 it is 500. Without DELTA_VAL the value
            // is 0, so the header carries the server's current time in milliseconds.
            long delta_Time = 0L;
            if (request.getParameter("DELTA_VAL") != null) {
                delta_Time = Long.parseLong(request.getParameter("DELTA_VAL"));
            }
            ConfServlet.LOGGER.log(Level.INFO, "deltaTime  is set to :" + delta_Time + " " + (System.currentTimeMillis() - delta_Time));
            response.addHeader("DELTA_TIME", String.valueOf(System.currentTimeMillis() - delta_Time));
            final String coll_id = request.getHeader("OLD_COLLID");
            final String unique_id = request.getHeader("UNIQUE_ID");
            // A collector is registered anew unless it asks for its old configuration with
            // GET_OLDCONF=true and its OLD_COLLID and UNIQUE_ID pass validation.
            if (!"true".equalsIgnoreCase(request.getParameter("GET_OLDCONF")) || !ServletUtil.getInstance().isValidCollector(coll_id, unique_id)) {
                ConfServlet.LOGGER.log(Level.INFO, "Starting as new  Collector");
                // IDs and ranges are drawn even if a later step fails, so a failed registration
                // still uses up an ID and its blocks.
                final int inc = this.generateCollectorID();
                final int router_start_id = this.getRouterStartId();
                final int idGen_start_id = this.getIDGenStartId();
                final int router_end_id = router_start_id + 9999;
                final int idGen_end_id = idGen_start_id + 4999999;
                final int nwi_idGen_start_id = this.getNWIIDGenStartId();
                final int nwi_idGen_end_id   = nwi_idGen_start_id + 99999;
                final String uniqID = ITOMSecurityUtil.getInstance().getSecureRandomKey();
                // The name is trimmed and URL-decoded; a missing COLLECTOR_NAME throws on trim. An
                // empty name becomes "Collector" plus the new ID, for example "Collector7".
                String collector_Name = URLDecoder.decode(request.getParameter("COLLECTOR_NAME").trim(), "UTF-8");
                if (collector_Name == null || collector_Name.equals("")) {
                    collector_Name = "Collector" + inc;
                }
                // Every collector gets the same fixed user name with its own random password, and
                // both are returned in headers.
                final String username = "csreporter";
                final String passwd = ITOMSecurityUtil.getInstance().getSecureRandomKey();
                final String collectorIP = request.getParameter("COLLECTOR_IP");
                final Boolean isHttp = Boolean.valueOf(request.getParameter("IS_HTTP"));
                final Integer webPort = Integer.valueOf(request.getParameter("WEB_PORT"));
                final Boolean hasProxy = Boolean.valueOf(request.getParameter("HAS_PROXY"));
                response.setContentType("application/zip");
                // All headers are added before defaultConfiguration writes the body, because
                // headers set after the response is committed would not reach the client.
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
                // The API key is derived from the new collector ID with -1 as the second argument.
                final String key = new APIKeyGenerator().generateAPIKeyForNFADE((long)inc, -1L);
                response.addHeader("APIKEY", key);
                response.addIntHeader("NWI_IDGen_start_id", nwi_idGen_start_id);
                response.addIntHeader("NWI_IDGen_end_id", nwi_idGen_end_id);
                // The collector is persisted and cached before defaultConfiguration runs, because
                // defaultConfiguration answers HAS_CONFIGURATION=false for any ID CollectorDetails
                // does not know.
                addNewCollector(inc, collector_Name, router_start_id, router_end_id, idGen_start_id, idGen_end_id, collectorIP, uniqID, CollectorDetails.collEnabled, username, passwd, isHttp, webPort, hasProxy, key,nwi_idGen_start_id, nwi_idGen_end_id);
                ConfServlet.LOGGER.log(Level.INFO, "collector_Ip={0}", collectorIP);
                this.defaultConfiguration(request, response, String.valueOf(inc), String.valueOf(uniqID));
            }
            else {
                ConfServlet.LOGGER.log(Level.INFO, "Starting as old Collector with collID {0}", new Object[] { coll_id });
                // The trimmed old ID is reused, and the unique ID from the request is kept rather
                // than generated again.
                this.hadleOldCollConf(request, response, coll_id.trim(), unique_id);
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Registers the collector that runs inside this server, without an HTTP request. It allocates
     * IDs and ranges the same way as basicConfiguration and takes protocol and port from
     * NFAEEUtil.getPortProtocol, where index 0 is the protocol and index 1 is the port. The result
     * is published both to the collector cache and to NFAEEConstants.collDetails.
     */
    public void addInternalColl() throws Exception {
        final int inc = this.generateCollectorID();
        final int router_start_id = this.getRouterStartId();
        final int idGen_start_id = this.getIDGenStartId();
        final int router_end_id = router_start_id + 9999;
        final int idGen_end_id = idGen_start_id + 4999999;
        final int nwi_idGen_start_id = this.getNWIIDGenStartId();
        final int nwi_idGen_end_id   = nwi_idGen_start_id + 99999;
        final String uniqID = ITOMSecurityUtil.getInstance().getSecureRandomKey();
        final String username = "csreporter";
        final String passwd = ITOMSecurityUtil.getInstance().getSecureRandomKey();
        NFAEEUtil.getInstance();
        final String[] port_proto = NFAEEUtil.getPortProtocol();
        // A port entry that is not numeric throws NumberFormatException to the caller.
        final int port = Integer.parseInt(port_proto[1]);
        final boolean is_http = "http".equalsIgnoreCase(port_proto[0]);
        final String key = new APIKeyGenerator().generateAPIKeyForNFADE((long)inc, -1L);
        final boolean isProxyEnabled = false;
        // Stored with IP "localhost", no proxy and isInternalColl true, which the shorter
        // addNewCollector overload never sets.
        addNewCollector(inc, NFAEEMigration.getInstance().getCollectorName(), router_start_id, router_end_id, idGen_start_id, idGen_end_id, "localhost", uniqID, CollectorDetails.collEnabled, username, passwd, is_http, port, isProxyEnabled, key, true,nwi_idGen_start_id,nwi_idGen_end_id);
        (NFAEEConstants.collDetails = new CollectorDetails()).setCollID(inc);
        // collDetails repeats the values just persisted, so other code can read the internal
        // collector's settings from one static field.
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
        NFAEEConstants.collDetails.setNWIIdGenStart(nwi_idGen_start_id);
        NFAEEConstants.collDetails.setNWIIdGenEnd(nwi_idGen_end_id);
        // Recording a heartbeat now means that the internal collector's first runtime check-in is
        // not answered with IS_RESTARTED=true.
        NFAEEConstants.oneMinuteHash.put(String.valueOf(inc), System.currentTimeMillis());
    }

    /**
     * Resends an existing collector's stored ID, ranges, credentials and API key, then sends its
     * configuration with sendIFinfo set so its earlier configuration is included. Afterwards, it
     * stores the IP, protocol and port from the request.
     */
    private void hadleOldCollConf(final HttpServletRequest request, final HttpServletResponse response, final String collId, final String uniqId) throws Exception {
        final CollectorDetails collDet = CollectorDetails.getCollDetails(Integer.parseInt(collId));
        final String collectorIP = request.getParameter("COLLECTOR_IP");
        final Boolean isHttp = Boolean.valueOf(request.getParameter("IS_HTTP"));
        final Integer webPort = Integer.valueOf(request.getParameter("WEB_PORT"));
        final Boolean hasProxy = Boolean.valueOf(request.getParameter("HAS_PROXY"));
        response.setContentType("application/zip");
        response.addIntHeader("ID", Integer.parseInt(collId));
        response.addIntHeader("CS_Build_Number", NFAEEConstants.buildNumber);
        response.addHeader("Collector_Name", collDet.getCollectorName());
        response.addIntHeader("Router_Start_id", collDet.getRouterStart());
        response.addIntHeader("Router_end_id", collDet.getRouterEnd());
        response.addIntHeader("IDGen_start_Id", collDet.getIdGenStart());
        response.addIntHeader("IDGen_end_Id", collDet.getIdGenEnd());
        response.addIntHeader("State", CollectorDetails.collEnabled);
        response.addIntHeader("NWI_IDGEN_START_ID", collDet.getNWIIdGenStart());
        response.addIntHeader("NWI_IDGEN_END_ID", collDet.getNWIIdGenEnd());
        response.addHeader("UNIQUE_ID", uniqId);
        response.addHeader("COLL_USER_NAME", collDet.getUserName());
        response.addHeader("COLL_PASSWORD", collDet.getPassword());
        response.addHeader("APIKEY", collDet.getApiKey());
        // The configuration is streamed before the server details are updated, so a failed update
        // does not stop the collector from getting its configuration.
        this.defaultConfiguration(request, response, collId, uniqId, true);
        // The cached details change only when the database update reports success, keeping the
        // cache in step with the stored row; the name is written back unchanged.
        if (NFAEEUtil.getInstance().updateCollDetails(Integer.parseInt(collId), collDet.getCollectorName(), collectorIP, isHttp, webPort)) {
            collDet.setISHttp(isHttp);
            collDet.setCollectorName(collDet.getCollectorName());
            collDet.setWebPort(webPort);
            collDet.setCollectorIP(collectorIP);
        }
        ConfServlet.LOGGER.log(Level.INFO, "Framed with the old collector configuration as {0} ", new Object[] { collDet });
    }

    /**
     * Convenience overload for collectors registered over HTTP; it always marks the collector as
     * not internal.
     */
    private void addNewCollector(final int inc, final String collName, final int routStId, final int routEdId, final int idGenStId, final int idGenEdId, final String collectorIP, final String uniqID, final int state, final String username, final String passwd, final Boolean isHttp, final Integer webPort, final boolean hasProxy, final String key, final int nwi_idGen_start_id, final int nwi_idGen_end_id) {
        this.addNewCollector(inc, collName, routStId, routEdId, idGenStId, idGenEdId, collectorIP, uniqID, state, username, passwd, isHttp, webPort, hasProxy, key, false, nwi_idGen_start_id, nwi_idGen_end_id);
    }

    /**
     * Writes the properties row, the server-info row and four feature count rows, each starting at
     * 0, in a single add. It then caches the details and seeds the in-memory count maps. The "-1"
     * totals are created only when absent, so existing totals are never reset, and
     * runtimeConfiguration can always unbox get("-1").
     */
    private void addNewCollector(final int inc, final String collName, final int routStId, final int routEdId, final int idGenStId, final int idGenEdId, final String collectorIP, final String uniqID, final int state, final String username, final String passwd, final Boolean isHttp, final Integer webPort, final boolean hasProxy, final String key, final boolean isInternalColl, final int nwi_idGen_start_id, final int nwi_idGen_end_id) {
        try {
            final DataObject dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();
            final Row collpropsrow = new Row("Collector_Properties");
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
            collpropsrow.set("NWI_IDGEN_START_ID", nwi_idGen_start_id);
            collpropsrow.set("NWI_IDGEN_END_ID", nwi_idGen_end_id);

            final Row collservrow = new Row("Collector_Server_Info");
            collservrow.set("COLLECTOR_ID", inc);
            collservrow.set("COLLECTOR_IP", collectorIP);
            collservrow.set("IS_HTTP", isHttp);
            collservrow.set("WEB_PORT", webPort);
            collservrow.set("HAS_PROXY", hasProxy);
            final Row collIPSLA = new Row("Collector_IPSLA_Count");
            collIPSLA.set("COLLECTOR_ID", inc);
            collIPSLA.set("IPSLA_COUNT", 0);
            final Row collNcmDev = new Row("Collector_NCMDevice_Count");
            collNcmDev.set("COLLECTOR_ID", inc);
            collNcmDev.set("DEVICE_COUNT", 0);
            final Row collIPAMDev = new Row("Collector_IPAM_Count");
            collIPAMDev.set("COLLECTOR_ID", inc);
            collIPAMDev.set("IPAM_COUNT", 0);
            final Row collSPMDev = new Row("Collector_SPM_Count");
            collSPMDev.set("COLLECTOR_ID", inc);
            collSPMDev.set("SPM_COUNT", 0);

            dataObject.addRow(collpropsrow);
            dataObject.addRow(collservrow);
            dataObject.addRow(collIPSLA);
            dataObject.addRow(collNcmDev);
            dataObject.addRow(collIPAMDev);
            dataObject.addRow(collSPMDev);
            // All six rows go through one add call on one DataObject, and the in-memory cache is
            // filled only after it returns.
            NetFlowPersistenceRemote.getPersistence().add(dataObject);
            final CollectorDetails collDet = new CollectorDetails();
            collDet.setCollectorProperties(inc, uniqID, collName, state, routStId, routEdId, idGenStId, idGenEdId, username, passwd, hasProxy, key, nwi_idGen_start_id, nwi_idGen_end_id);
            collDet.setPrimaryServerDetails(isHttp, webPort, collectorIP);
            collDet.setInternalColl(isInternalColl);
            CollectorDetails.addCollDetails(collDet);
            NFAEEConstants.collIPSLACount.put(String.valueOf(inc), 0);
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
            // The DPI map gets the same seeding even though no DPI row is persisted here.
            NFAEEConstants.collDPICount.put(String.valueOf(inc), 0);
            if (!NFAEEConstants.collDPICount.containsKey("-1")) {
                NFAEEConstants.collDPICount.put("-1", 0);
            }
            // If the server uses a proxy and the collector says it has none, the collector's IP is
            // added to the proxy bypass list.
            if (ProxyUtil.getInstance().isProxyEnabled() && !hasProxy) {
                ProxyUtil.getInstance().addToDontProxyFor(collectorIP);
            }
            ConfServlet.LOGGER.log(Level.INFO, "collector_Ip={0}", collectorIP);
            ConfServlet.LOGGER.log(Level.INFO, "Adding a new Collector::{0}", collName);
        }
        catch (final Exception uex) {
            // Wrapped as RuntimeException, so basicConfiguration's catch still turns it into a
            // ServletException for the collector.
            uex.printStackTrace();
            ConfServlet.LOGGER.info("Problem while adding Collector Details");
            throw new RuntimeException(uex);
        }
    }

    /**
     * Used for runtime DEFAULT_CONFIG requests and for new registrations, neither of which resends
     * old interface configuration.
     */
    public void defaultConfiguration(final HttpServletRequest request, final HttpServletResponse response, final String collId, final String uniqId) throws IOException, ServletException {
        this.defaultConfiguration(request, response, collId, uniqId, false);
    }

    /**
     * Builds and streams a collector's configuration bundle. It records a heartbeat and sends
     * LAST_CONF_ID, writes configuration files into the collector's directory, and adds the
     * license where it applies. It then zips the directory, streams the zip and deletes the
     * working files. Failures are printed, not thrown, so callers cannot tell whether the bundle
     * was sent.
     */
    public void defaultConfiguration(final HttpServletRequest request, final HttpServletResponse response, final String collId, final String uniqId, final boolean sendIFinfo) throws IOException, ServletException {
        // An explicit ID comes from the registration paths; otherwise the COLLECTOR_ID header is
        // used.
        final String collectorID = (collId != null) ? collId : request.getHeader("COLLECTOR_ID");
        final boolean result = true;
        try {
            // An ID unknown to CollectorDetails gets HAS_CONFIGURATION=false and no body.
            if (CollectorDetails.getCollDetails(Integer.parseInt(collectorID)) == null) {
                response.addHeader("HAS_CONFIGURATION", "false");
                return;
            }
            response.addHeader("HAS_CONFIGURATION", "true");
            final String path = getPath(collectorID);
            // Refreshing the heartbeat here lets the collector's next runtime check-in proceed
            // instead of being told IS_RESTARTED.
            NFAEEConstants.oneMinuteHash.put(collectorID, System.currentTimeMillis());
            // Sends the cached last configuration ID in this header before any body is written.
            response.addHeader("LAST_CONF_ID", NFAEEUtil.getInstance().getLastConfIDFromCache().toString());
            CSToCollConfHandler.getInstance().getAllConfigDetails(path, Integer.valueOf(collectorID));
            // For old collectors, CollectorConfHandler is reinitialised and given the collector ID
            // through the thread-local map under "collOpt". It then writes into the same
            // directory, and the thread-local is cleared right after.
            if (sendIFinfo) {
                CollectorConfHandler.getInstance().reinit();
                final HashMap toSet = NFAEEThreadLocal.get();
                toSet.put("collOpt", collectorID);
                CollectorConfHandler.getInstance().getAllConfigDetails(path, sendIFinfo);
                response.addHeader("HAS_OLDCONFIGURATION", "true");
                NFAEEThreadLocal.remove();
            }
            else {
                response.addHeader("HAS_OLDCONFIGURATION", "false");
            }
            // The zip is named after the directory plus a timestamp; Collector_7 becomes, say,
            // Collector_7_1700000000000, and the file on disk gets a ".zip" suffix, as sendConf
            // and the cleanup below both assume.
            final String dst = path + "_" + System.currentTimeMillis();
            ConfServlet.LOGGER.log(Level.INFO, " ConfServlet Across Probe Config Path for Collector : {0} = {1}dst path :{2}", new Object[] { collectorID, path, dst });
            // The license is copied into the directory before zipping so that it is included in
            // the bundle.
            this.copyLicenseFile(path);
            final Zip zip = new Zip(path, dst);
            zip.zipNow();
            final File file = new File(path);
            try {
                this.sendConf(request, response, dst);
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // Cleanup runs whether or not sending succeeded. It deletes only the plain files
                // in the collector directory, leaving any subdirectories, and removes the zip so
                // the next request builds a fresh bundle.
                final File[] fileList = file.listFiles();
                for (int i = 0; i < fileList.length; ++i) {
                    if (fileList[i].isFile()) {
                        fileList[i].delete();
                    }
                }
                new File(dst + ".zip").delete();
            }
        }
        catch (final Exception e) {
            // Errors from building the bundle are printed only, and the method returns normally
            // even after headers have been sent.
            e.printStackTrace();
        }
    }

    /**
     * Only when the license user type is "R" is the server's license file copied, under a fixed
     * name, into the given directory.
     */
    public void copyLicenseFile(final String dstPath) {
        if (LicenseFrameWorkAPI.getInstance().getUserType().equalsIgnoreCase("R")) {
            this.copyFile(dstPath + File.separator + "AdventNetLicense.xml", NFAEEConstants.LICENCE_FILE);
        }
    }

    /**
     * Streams the license XML from the lib directory under the server.home system property, as
     * text/xml.
     */
    public void getLicense(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
        response.setContentType("text/xml");
        this.sendConfFile(request, response, System.getProperty("server.home") + File.separator + "lib" + File.separator + "AdventNetLicense.xml");
    }

    /**
     * Callers pass the zip path without its suffix; ".zip" is appended here.
     */
    public void sendConf(final HttpServletRequest request, final HttpServletResponse response, final String filename) throws ServletException {
        response.setContentType("application/zip");
        this.sendConfFile(request, response, filename + ".zip");
    }

    /**
     * Copies a text file line by line as UTF-8; the destination comes first in the argument list.
     * newLine writes the platform line separator, so line endings may differ from the source. Read
     * or write errors are printed and may leave a partial file.
     */
    private void copyFile(final String dstPath, final String srcPath) {
        ConfServlet.LOGGER.info("copying file License File from " + srcPath + " to " + dstPath);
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
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (fin != null) {
                    fin.close();
                }
                if (fout != null) {
                    fout.close();
                }
            }
            catch (final Exception ex) {}
        }
    }

    /**
     * Streams a file to the response in 512-byte chunks, flushing after each one. Closing sout
     * also closes the response output stream, so nothing can be written to the response
     * afterwards. A missing file throws a ServletException.
     */
    public void sendConfFile(final HttpServletRequest request, final HttpServletResponse response, final String zipFile) throws ServletException {
        BufferedOutputStream sout = null;
        FileInputStream bis = null;
        try {
            final byte[] bytes = new byte[512];
            sout = new BufferedOutputStream(response.getOutputStream());
            bis = new FileInputStream(zipFile);
            int i = 0;
            sout.flush();
            while ((i = bis.read(bytes)) != -1) {
                sout.write(bytes, 0, i);
                sout.flush();
            }
            // The streams are closed on success as well as in finally, so the finally block mostly
            // matters for the failure path.
            sout.close();
            bis.close();
        }
        catch (final Exception e) {
            ConfServlet.LOGGER.severe("there is a error while sending runtime conf");
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally {
            try {
                if (sout != null) {
                    sout.close();
                }
                if (bis != null) {
                    bis.close();
                }
            }
            catch (final Exception e2) {
                ConfServlet.LOGGER.severe("error while closing streams in RUNTIMECINF HANDLE");
            }
        }
    }

    /**
     * Returns RUN_TIME_CONF/Collector_<id>, for example Collector_7, creating the directory if
     * needed. mkdir creates only the last level, so RUN_TIME_CONF must already exist. The
     * class-level lock keeps concurrent callers from racing on the same check and create.
     */
    public static synchronized String getPath(final String collectorID) {
        final String path = NFAEEConstants.RUN_TIME_CONF + File.separator + "Collector_" + collectorID;
        final File colldir = new File(path);
        if (!colldir.exists()) {
            colldir.mkdir();
        }
        return path;
    }

    /**
     * For each widget ID, finds the newest association of that widget on the dashboard, since the
     * sort is descending by ASSOCIATIONID. It adds an NFAWidgetInfo row tying that association to
     * the collector, then renames the widget. wType and wID are parallel arrays indexed together,
     * and widgets with no association are skipped.
     */
    private void addCollIDToNFAWidget(final int collID, final long dID, final String[] wType, final Long[] wID, final String colName) {
        DataObject dObj = null;
        long assID = 0L;
        final SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
        sq.addSelectColumn(new Column("WidgetAssociation", "*"));
        final Criteria cr1 = new Criteria(new Column("WidgetAssociation", "DASHBOARDID"), dID, QueryConstants.EQUAL);
        sq.addSortColumn(new SortColumn(new Column("WidgetAssociation", "ASSOCIATIONID"), false));
        try {
            for (int i = 0; i < wID.length; ++i) {
                final Criteria cr2 = new Criteria(new Column("WidgetAssociation", "WIDGETID"), wID[i], QueryConstants.EQUAL);
                sq.setCriteria(cr1.and(cr2));
                // The same query object is reused, with only its criteria replaced on each pass.
                dObj = DataAccess.get(sq);
                if (!dObj.isEmpty()) {
                    final Row r = dObj.getFirstRow("WidgetAssociation");
                    assID = (Long)r.get("ASSOCIATIONID");
                    final DataObject dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();
                    final Row nfaInfo = new Row("NFAWidgetInfo");
                    nfaInfo.set("ASSOCIATIONID", assID);
                    nfaInfo.set("RESOURCE_TYPE", "Device");
                    nfaInfo.set("DEVICE_ID", 1);
                    nfaInfo.set("WIDGET_TYPE", wType[i]);
                    nfaInfo.set("IN_OUT", "IN");
                    nfaInfo.set("COLLECTOR_ID", collID);
                    dataObject.addRow(nfaInfo);
                    NetFlowPersistenceRemote.getPersistence().add(dataObject);
                    this.updateWidgetName(assID, wType[i], colName);
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same linking, but the association IDs are given directly. A null inout array makes every row
     * "IN"; otherwise inout must be as long as assoID. Each row is added in its own call, so a
     * failure leaves the earlier rows in place.
     */
    private void addCollIDToNFAWidget(final int collID, final long dID, final String[] wType, final Long[] assoID, final String[] inout, final String resType, final String colName) {
        try {
            for (int i = 0; i < assoID.length; ++i) {
                final DataObject dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();
                final Row nfaInfo = new Row("NFAWidgetInfo");
                nfaInfo.set("ASSOCIATIONID", assoID[i]);
                nfaInfo.set("RESOURCE_TYPE", resType);
                nfaInfo.set("DEVICE_ID", 1);
                nfaInfo.set("WIDGET_TYPE", wType[i]);
                nfaInfo.set("IN_OUT", (inout != null) ? inout[i] : "IN");
                nfaInfo.set("COLLECTOR_ID", collID);
                dataObject.addRow(nfaInfo);
                NetFlowPersistenceRemote.getPersistence().add(dataObject);
                this.updateWidgetName(assoID[i], wType[i], colName);
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns up to cnt association IDs for one widget on one dashboard, newest first. Slots
     * beyond the number found, or left unfilled after a query failure, stay null.
     */
    private Long[] getWidAssoID(final long dID, final long wID, final int cnt) {
        final Long[] assoID = new Long[cnt];
        final SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
        sq.addSelectColumn(new Column("WidgetAssociation", "*"));
        final Criteria cr1 = new Criteria(new Column("WidgetAssociation", "DASHBOARDID"), dID, QueryConstants.EQUAL);
        final Criteria cr2 = new Criteria(new Column("WidgetAssociation", "WIDGETID"), wID, QueryConstants.EQUAL);
        sq.setCriteria(cr1.and(cr2));
        sq.addSortColumn(new SortColumn(new Column("WidgetAssociation", "ASSOCIATIONID"), false));
        try {
            final DataObject dObj = DataAccess.get(sq);
            final Iterator it = dObj.getRows("WidgetAssociation");
            for (int i = 0; it.hasNext() && i < cnt; ++i) {
                assoID[i] = (Long)((Row)it.next()).get("ASSOCIATIONID");
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return assoID;
    }

    /**
     * Sets the association name to "Top " + type + "(" + collector + ")"; for example, type
     * Applications and collector Coll1 give "Top Applications(Coll1)", with no space before the
     * parenthesis.
     */
    private void updateWidgetName(final long assID, final String wType, final String colName) {
        final UpdateQueryImpl uq = new UpdateQueryImpl("WidgetAssociation");
        uq.setUpdateColumn("NAME", "Top " + wType + "(" + colName + ")");
        uq.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), assID, QueryConstants.EQUAL));
        try {
            NetFlowPersistenceRemote.getPersistence().update(uq);
        }
        catch (final DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the dashboard by name. When the lookup returns -1, it creates the dashboard with
     * the given widgets; otherwise it associates the widgets with the existing one. It returns the
     * dashboard ID, or -1 if the lookup itself failed.
     */
    private long addORAssoWidget(final String dbName, final Long[] id) {
        long dbid = -1L;
        try {
            dbid = APIDBUtil.getInstance().getDashboardId(dbName);
            if (dbid == -1L) {
                dbid = new DashboardOperations().createDashboard(dbName, "", 2, new int[] { 50, 50 }, id, "NFA", -1L);
            }
            else {
                new DashboardOperations().associateWidgets(new Long(dbid), id);
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return dbid;
    }

    /**
     * Generates a new API key and a new unique ID for the collector. It writes both to the
     * Collector_Properties row and then to the cached details, and returns them with the stored
     * user name in headers. The headers are added only after both updates succeed, so a failure
     * sends no new values.
     */
    private void regenerateCollectorApiKey(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
        final String tabName = "Collector_Properties";
        try {
            final String collID = request.getHeader("COLLECTOR_ID");
            ConfServlet.LOGGER.log(Level.INFO, "Regenerating keys for collId {0}", collID);
            final String newApiKey = new APIKeyGenerator().generateAPIKeyForNFADE(Long.valueOf(collID), -1L);
            final String uniqID = ITOMSecurityUtil.getInstance().getSecureRandomKey();
            final SelectQuery selQry = new SelectQueryImpl(new Table(tabName));
            selQry.addSelectColumn(new Column(tabName, "*"));
            selQry.setCriteria(new Criteria(new Column(tabName, "COLLECTOR_ID"), collID, QueryConstants.EQUAL));
            DataObject dataObject = NetFlowPersistenceRemote.getPersistence().get(selQry);
            // getFirstRow assumes a row exists for this collector ID; without one, the following
            // set call fails and the request ends as a ServletException.
            final Row collpropsrow = dataObject.getFirstRow(tabName);
            collpropsrow.set("APIKEY", newApiKey);
            collpropsrow.set("UNIQUE_ID", uniqID);
            dataObject.updateRow(collpropsrow);
            dataObject = NetFlowPersistenceRemote.getPersistence().update(dataObject);
            final CollectorDetails colDet = CollectorDetails.getCollDetails(Integer.parseInt(collID));
            colDet.setApiKey(newApiKey);
            colDet.setUniqueID(uniqID);
            response.addHeader("NEWAPIKEY", newApiKey);
            response.addHeader("COLL_USER_NAME", (String)collpropsrow.get("USER_NAME"));
            response.addHeader("NEWUNIQUE_ID", uniqID);
        }
        catch (final Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Sends the central server's custom role definitions and user list, with each user's role
     * names attached. It writes two serialized objects in a fixed order: the role list first, then
     * the user map. Before fetching, it marks this thread's API properties with CS_ROLE_UPDATE,
     * creating the properties when the thread has none.
     */
    public void handleNocUserDetail(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
        ObjectOutputStream sout = null;
        try {
            Properties prop = (Properties)APIThreadLocal.get();
            if (prop == null) {
                prop = new Properties();
            }
            prop.put("CS_ROLE_UPDATE", "CSRoleUpdate");
            APIThreadLocal.set(prop);
            final List<Map<String, Object>> customRoleList = ITOMAAAUtil.getCustomRoleDefinitionListFromNFADECentral();
            final HashMap<String, Properties> userList = NFAEEUtil.getInstance().getUserList();
            for (final Map.Entry<String, Properties> entry : userList.entrySet()) {
                final Properties userProp = entry.getValue();
                // Each user's NFADECSUserID property must be a numeric string; otherwise
                // Long.valueOf throws and no response body is written.
                final Long userId = Long.valueOf((String)userProp.get("NFADECSUserID"));
                userProp.put("NFADECSRoleNamesList", UserUtil.getInstance().getRoleListForUser(userId));
            }
            sout = new ObjectOutputStream(response.getOutputStream());
            sout.writeObject(customRoleList);
            sout.writeObject(userList);
            sout.flush();
        }
        catch (final Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally {
            try {
                if (sout != null) {
                    sout.close();
                }
            }
            catch (final Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Serializes all device group details in one object; if NFAEEUtil returns null, the collector
     * gets only HAS_CONFIGURATION=false.
     */
    public void handleGroupConf(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
        try {
            final HashMap toSend = NFAEEUtil.getInstance().getAllDevGrpDetails();
            if (toSend == null) {
                response.addHeader("HAS_CONFIGURATION", "false");
                return;
            }
            response.addHeader("HAS_CONFIGURATION", "true");
            new ObjectOutputStream(response.getOutputStream()).writeObject(toSend);
        }
        catch (final Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Pre-registration check that answers with a header and no body. It checks, in order, build
     * number, installation key and database type, and reports only the first failure. Only a
     * request that passes all three gets IS_COMPATIBLE=true. For the database type, MSSQL requires
     * NetFlowUtil.dbType 1, POSTGRESQL requires 0, and any other or missing type counts as a
     * mismatch.
     */
    private void validateForCollectorRegistration(final HttpServletRequest request, final HttpServletResponse response) {
        // A missing or non-numeric build number throws here; this method has no catch, so doPost
        // turns the error into a ServletException.
        final int coll_BuildNo = new Integer(request.getParameter("COLL_BUILD_NUMBER"));
        final String installationKey = request.getHeader("authKey");
        final String databaseType = request.getParameter("Collector_DBType");
        ConfServlet.LOGGER.log(Level.INFO, "validateForCollectorRegistration : Validating Collector with build number {0}, DBType {1}", new Object[] { coll_BuildNo, databaseType });
        if (coll_BuildNo != NFAEEConstants.buildNumber) {
            ConfServlet.LOGGER.log(Level.INFO, "validateForCollectorRegistration : Collector build number {0} doesn't match with Central build number {1}", new Object[] { coll_BuildNo, NFAEEConstants.buildNumber });
            response.addHeader("Build_Number_Mismatch", "true");
            return;
        }
        else if (!ServletUtil.getInstance().isAuthenticatedReq(installationKey)) {
            ConfServlet.LOGGER.log(Level.INFO, "validateForCollectorRegistration : The provided InstallationKey is wrong");
            response.addHeader("Invalid_Installation_Key", "true");
            return;
        }
        else if ("MSSQL".equalsIgnoreCase(databaseType)) {
            if (NetFlowUtil.dbType != 1) {
                ConfServlet.LOGGER.log(Level.INFO, "validateForCollectorRegistration : Collector database type {0} doesn't match with Central database type {1}", new Object[] { databaseType, "Pgsql" });
                response.addHeader("Collector_DBType_Mismatch", "true");
                return;
            }
        }
        else {
            if (!"POSTGRESQL".equalsIgnoreCase(databaseType)) {
                ConfServlet.LOGGER.log(Level.INFO, "validateForCollectorRegistration : Collector database type doesn't found in request");
                response.addHeader("Collector_DBType_Mismatch", "true");
                return;
            }
            if (NetFlowUtil.dbType != 0) {
                ConfServlet.LOGGER.log(Level.INFO, "validateForCollectorRegistration : Collector database type {0} doesn't match with Central database type {1}", new Object[] { databaseType, "MSSQL" });
                response.addHeader("Collector_DBType_Mismatch", "true");
                return;
            }
        }
        ConfServlet.LOGGER.log(Level.INFO, "validateForCollectorRegistration : New Collector Registration request validated successfully");
        response.addHeader("IS_COMPATIBLE", "true");
    }
}
