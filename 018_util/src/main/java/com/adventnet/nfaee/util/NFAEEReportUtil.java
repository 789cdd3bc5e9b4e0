/*
 * Proxies report and API requests from a central server to the collector that owns the requested
 * device, or lets them run locally. On a collector, handleCSRequest rebuilds per-thread admin
 * credentials and group scopes from a forwarded request and returns true. On the central server,
 * it checks the URI against the CS request list and the reqToCOLL flag. If the request is
 * forwarded, getSelCollector and getCollDetail pick a collector id, and getNVPairArrOfForm builds
 * the form: user, time zone, group scope, collector API key and thread-local widget values.
 * HTTPUtil sends it, and the reply is copied back as JSON, snapshot layout, file download or named
 * export. NFAEEThreadLocal and NFACredentialThreadLocal carry state between these steps, so
 * setThreadLocal must run before later reads of category, DeviceID or collOpt.
 */
package com.adventnet.nfaee.util;

import HTTPClient.Codecs;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ParseException;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.widgets.SnapshotDetails;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.api.JsonResponse;
import com.adventnet.netflow.api.handler.DefaultApiHandler;
import com.adventnet.netflow.api.handler.NFAAudit;
import com.adventnet.netflow.credential.NFACredentialBean;
import com.adventnet.netflow.credential.NFACredentialHandler;
import com.adventnet.netflow.credential.NFACredentialThreadLocal;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.help.MessagingUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.nfaee.cs.NFAEEMigration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NFAEEReportUtil {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    /**
     * Fallback context id, returned by getContextID only when neither a CSContextID parameter nor
     * a session id is available.
     */
    private String contextDef = "ASDFGFHJKLMNOPQE1231";

    /**
     * Eagerly created single instance; the private constructor below keeps getInstance the only
     * way to obtain one.
     */
    private static final NFAEEReportUtil NFAEEREPUTIL = new NFAEEReportUtil();

    /**
     * Method fetches a instance of this class
     * @return NFAEEReportUtil
     */
    public static NFAEEReportUtil getInstance() {
        return NFAEEREPUTIL;
    }

    /**
     * True when the locale is ja or ch, or when the CSRequestWithUTF8 system property is "true";
     * an unset property defaults to "true", so this is only false when the property is set to
     * something else under another locale. getNVPairArrOfForm reads it to URL-decode each
     * parameter value once more before forwarding.
     */
    public static boolean handleCSReqWithUTF8 = NetFlowUtil.Localevalue.equalsIgnoreCase("ja") || NetFlowUtil.Localevalue.equalsIgnoreCase("ch") || "true".equalsIgnoreCase(System.getProperty("CSRequestWithUTF8", "true"));
    private NFAEEReportUtil() {
    }

    /**
     * Method for handling the request which are meant to CS
     * @param servletRequest ServletRequest
     * @param servletResponse ServletResponse
     * @return
     * @throws java.io.IOException
     * @throws javax.servlet.ServletException
     */
    public boolean handleCSRequest(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException {
        // Treats the request as not coming directly from central, so an existing reqToCOLL flag in
        // NFAEEThreadLocal is honoured.
        return handleCSRequest(servletRequest, servletResponse, false);
    }

    /**
     * Method for handling the request which are meant to CS
     * @param servletRequest
     * @param servletResponse
     * @return 
     * @throws java.io.IOException
     * @throws javax.servlet.ServletException
     */
    public boolean handleCSRequest(ServletRequest servletRequest, ServletResponse servletResponse, boolean reqFromCentral) throws IOException, ServletException {
        // Declared outside the try so the catch block can still log the URI it reached.
        String uri = null;
        if(NFAEEUtil.getInstance().isCollectorServer()){
            NFAEEThreadLocal.remove();
            LOGGER.fine(" request from "+servletRequest.getParameter("reqFrm"));
            // Credential state is only replaced when the collector API key is present and reqFrm
            // is CServ or CSConfUpdate; any other request keeps whatever NFACredentialThreadLocal
            // already holds.
            boolean hasApiKey = NFAEEUtil.getInstance().hasCollectorApiKey((HttpServletRequest) servletRequest);
            if(hasApiKey && "CServ".equalsIgnoreCase(servletRequest.getParameter("reqFrm"))){
                // Cleared before setting so only isClientRequest, UserRole and the scopes below
                // describe this forwarded request.
                NFACredentialThreadLocal.clear();
                LOGGER.fine("Credential is set for ADMIN as"+NFACredentialThreadLocal.getVal("Administrator")+" and req frm NFACredentialThrea "+NFACredentialThreadLocal.getVal("isClientRequest"));
                
                NFACredentialThreadLocal.set("isClientRequest","true");
                NFACredentialThreadLocal.set("UserRole", 0);//admin
                LOGGER.fine("Sel User"+servletRequest.getParameter("SelUser"));
                // SelUser is only sent by getNVPairArrOfForm for non-administrators, so its
                // presence means the admin role set above must be narrowed to the forwarded group
                // scopes.
                if(servletRequest.getParameter("SelUser")!=null){
                  LOGGER.fine("SelDevGrp COL = "+servletRequest.getParameter("SelDevGrp"));
                  LOGGER.fine("SelInfGrp COL = "+servletRequest.getParameter("SelInfGrp"));
                  LOGGER.fine("SelIPGrp COL = "+servletRequest.getParameter("SelIPGrp"));
                  LOGGER.fine("SelAPGrp COL = "+servletRequest.getParameter("SelAPGrp"));
                  LOGGER.fine("SelSSIDGrp COL = "+servletRequest.getParameter("SelSSIDGrp"));
                  // Each comma-separated id list becomes a list of Integers; a missing parameter
                  // gives an empty list and "-1" (sent when a scope is unset) gives [-1].
                  ArrayList selDev = getSelDev(servletRequest.getParameter("SelDevGrp"));
                  ArrayList selBuss = getSelDev(servletRequest.getParameter("SelInfGrp"));
                  ArrayList selIPGrp = getSelDev(servletRequest.getParameter("SelIPGrp"));
                  ArrayList selAPGrp = getSelDev(servletRequest.getParameter("SelAPGrp"));
                  ArrayList selSSIDGrp = getSelDev(servletRequest.getParameter("SelSSIDGrp"));
                 // Argument order follows the private overload's signature, with the IP group list
                 // before the interface (business) group list.
                 setThreadLocal(servletRequest.getParameter("SelUser"), selDev,selIPGrp, selBuss, selAPGrp, selSSIDGrp);
                }
            }else if(hasApiKey && "CSConfUpdate".equalsIgnoreCase(servletRequest.getParameter("reqFrm"))){
                NFACredentialThreadLocal.clear();
                NFACredentialThreadLocal.set("isClientRequest","true");
                NFACredentialThreadLocal.set("UserRole", 0);
            }
            return true;
        }
        try {
            String contentType = (String) NFAEEThreadLocal.getVal("ContentType");
            String cntLgth = (String) NFAEEThreadLocal.getVal("ContentLength");
             //Need to remove thread Local is it reaches, withoputt chking it went to coll or not
            String localStr = null;
            // A request straight from central starts with a clean thread-local map; otherwise the
            // reqToCOLL flag is kept so it can force forwarding.
            if(reqFromCentral){
                //chking whether req directly from central, clear TDlocal,
               // since already it can be cleared if it redirected to coll.            
                NFAEEThreadLocal.remove();
             }else{
                HashMap localVal = NFAEEThreadLocal.get();
                if(localVal!=null){
                      localStr = (String) localVal.get("reqToCOLL");
                }
             }
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            uri = request.getRequestURI();
            LOGGER.log(Level.INFO, "requested URL is KKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKK" + "url" + uri);
            // The eeReqTo value is joined onto the URI with a literal marker to form the lookup
            // key. For example "/api/json/x" with eeReqTo "y" gives "/api/json/xeeReqToy"; without
            // it the key is the plain URI.
            String chkUrl = request.getParameter("eeReqTo");
            //eeReqTo param we are getting from the request which are coming from coll so chking the uri String.
            if (chkUrl != null && !chkUrl.equals("")) {
                chkUrl = uri + "eeReqTo" + chkUrl;
            } else {
                chkUrl = uri;
            }
            // A URI served by the central server stays local unless reqToCOLL is "true". Its
            // configured parameters are copied into NFAEEThreadLocal for the local handlers and
            // for getCollDetail.
            if (isReqToCS(request, chkUrl)&&!"true".equalsIgnoreCase(localStr)) {
                setThreadLocal(chkUrl, request);
                LOGGER.log(Level.FINE, "redirecting to CS as the URL req is for CS " + chkUrl);
                return true;
            }   else if(NFAEEMigration.getInstance().isReqToInterColl(servletRequest.getParameter("collOpt"))){
                //Request for Internal Collectors
                LOGGER.fine("Redirecting to CS as it is internal Collector request..!! "+servletRequest.getParameter("collOpt"));
                return true;
            }
            // The client prefix is removed from both strings so the collector receives its own API
            // path, e.g. "/client/api/json/report" becomes "/api/json/report".
            chkUrl = chkUrl.replaceFirst("/client/api/json", "/api/json");
            uri = uri.replaceFirst("/client/api/json", "/api/json");
            LOGGER.log(Level.FINE, "redirecting to Coll as the URL req is for  " + chkUrl);
            String collID = getSelCollector(request, uri);
            // The resolved id can also be an internal collector; it is recorded through
            // setReqCollID and the request continues locally.
            if(NFAEEMigration.getInstance().isReqToInterColl(collID)){
                //Request for Internal Collectors
                LOGGER.fine("Redirecting to CS as it is internal Collector request..!! "+servletRequest.getParameter("collOpt"));
                NFAEEMigration.getInstance().setReqCollID(collID);
                return true;
            }
            String contextID = getContextID(request);
            LOGGER.log(Level.INFO, "Request to URI {0} , chkUrl {1}, collid {2} ", new Object[]{uri, chkUrl, collID});
            // With no resolvable collector the method returns false without writing anything to
            // the response.
            if (collID == null || "-1".equals(collID)) {
                // Response to All cases here
                LOGGER.log(Level.INFO, "Request to an unKnown collector and URI {0} , chkUrl {1}, collid {2} ", new Object[]{uri, chkUrl, collID});
                return false;
            }
            String queryString = request.getQueryString();
            LOGGER.log(Level.FINER, "CS to qryStr " + queryString);
            String url = uri + "?" + (queryString == null ? "" : queryString);
            LOGGER.log(Level.FINER, "CS to qryStr uri " + uri);
            // Export URIs are looked up with the client prefix restored, and that key is passed to
            // handleExportReport for the report format lookup; every other URI is forwarded as-is
            // by handleRequest.
            if (NFAEEReportList.getInstance().isExportReportURI(chkUrl)) {
                LOGGER.log(Level.FINE,"Handling ExportReport ");
                chkUrl = chkUrl.replaceFirst("/api/json", "/client/api/json");
                handleExportReport(chkUrl, queryString, request, response, collID,contextID);
            } else {
                handleRequest(uri, queryString, request, response, collID,contextID,contentType,cntLgth);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.FINER, "CS to qryStr uri " + uri);
        }
        return false;
    }

  /**
   * Does nothing without a thread-local map; it replicates runtime configuration only when an
   * earlier step stored sendConf as "true".
   */
  public void replicateConf(HttpServletRequest request, HttpServletResponse response){

         if(NFAEEThreadLocal.get() == null){
               return;
        }
      LOGGER.log(Level.FINE,"Replicating the configuration"+NFAEEThreadLocal.getVal("sendConf"));
      if("true".equalsIgnoreCase((String)NFAEEThreadLocal.getVal("sendConf"))){
         //replicate udp conf
         LOGGER.log(Level.FINE,"Replicating the configuration");
         CentralConfReplicator.addRunTimeConf(request, response);
        }
    }

    /**
     * Gets the collector selected for the request
     * @param request
     * @param uri
     * @return 
     */
    private String getSelCollector(HttpServletRequest request, String uri) {
        // An explicit collOpt wins unless it is missing, blank or "-1", in which case the
        // collector is derived from device, router, IP and other parameters by getCollDetail.
        String collID = request.getParameter("collOpt");
        LOGGER.log(Level.INFO, " CollOpt in param is {0}",collID);
        if (collID == null || "-1".equals(collID.trim())||"".equals(collID.trim())) {
            return getCollDetail(request);
        }


        // for alerts the collector id is the last part of the event id
        if("true".equalsIgnoreCase(request.getParameter("isAlert")) && request.getParameter("eventid")!=null){
            String[] arry = request.getParameter("eventid").split("_");
            if(arry!=null && arry.length>0){
                String coll = arry[arry.length -  1];
                if(coll != null &&!"-1".equalsIgnoreCase(coll)){
                    return coll;
                }

            }
        }
        return collID;

    }

    /**
     * Handle the request to the Collector
     * @param uri
     * @param queryString
     * @param request
     * @param response
     * @param collID
     * @throws java.lang.Exception
     */
    private void handleRequest(String uri, String queryString, HttpServletRequest request, HttpServletResponse response, String collID,String context,String contentype,String cntLgth) throws Exception {
        try {
            // Every forwarded request asks the collector to flush its caches and carries the
            // context id. These pairs are not request parameters, so
            // getAdditionalNVPairFrmQueryString is what adds them to the form.
            String addtionalParams = "flushCache=true&flushAll=true&CSContextID="+context;
            if (queryString != null && !"".equals(queryString)) {
                // The caller's apiKey is removed from the query string because getNVPairArrOfForm
                // supplies the collector's own key. Only lowercase letters and digits are matched,
                // e.g. "a=1&apiKey=ab12&b=2" becomes "a=1&&b=2" before the extra parameters are
                // appended.
                queryString = queryString.replaceAll("apiKey=([a-z0-9])+([a-z0-9])*", "");
                queryString = queryString + "&"+addtionalParams;
            } else {
                queryString = addtionalParams;
            }
            // collID must parse as an int. Any failure is logged and rethrown, and handleCSRequest
            // catches it.
            String modifiedURL = CollectorDetails.getCollDetails(Integer.parseInt(collID)).getServerURL() + uri ;
            LOGGER.log(Level.INFO, "Final URL constructed is ----> '{'0'}' {0}", modifiedURL);
            LOGGER.log(Level.FINER, "handle req qryStre " + queryString);
            requestDataFromNewURL(modifiedURL, queryString, request, response,collID,context,contentype,cntLgth);
        } catch (Exception exp) {
            exp.printStackTrace();
            LOGGER.log(Level.SEVERE, "Exception URL is ----> {0} , collID {1} ", new Object[]{uri, collID});
            throw exp;
        }
    }

    /**
     * Method for sending the request to the Collector
     * @param completeURL
     * @param qString
     * @param request
     * @param response
     * @throws java.lang.Exception
     */
    private void requestDataFromNewURL(String completeURL, String qString, HttpServletRequest request, HttpServletResponse response, String collID, String context, String contentType, String cntLgth) throws Exception {
        
        LOGGER.log(Level.FINE, "completeURL == {0}", completeURL);
        LOGGER.log(Level.FINE, "Content-Type == {0}", request.getContentType());
        LOGGER.log(Level.FINE, "Content-lENGTH == {0}", request.getContentLength());
        LOGGER.log(Level.FINE, "ISmULTIPART == {0}", isMultipartContentType(request));
        
        // Defaults to en-us when the browser sends no language.
        String localeSetInHeader = request.getHeader("Accept-Language");
        if (localeSetInHeader == null) {
            localeSetInHeader = "en-us";
        }

        // The header order matters: index 0 is replaced with the original content type for
        // multipart posts. reqFrm and the collector apiKey go with the forward; the collector-side
        // branch of handleCSRequest checks reqFrm and the collector key.
        NVPair header0 = new NVPair("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        NVPair header1 = new NVPair("reqFrm", "CServ");
        NVPair header2 = new NVPair("Referer", completeURL);
        NVPair header3 = new NVPair("Accept-Language", localeSetInHeader);
        NVPair header4 = new NVPair("apiKey", CollectorDetails.getCollDetails(Integer.parseInt(collID)).getApiKey());
        NVPair headers[] = {header0, header1, header2, header3, header4};
        String snapName = null;
        String collOpt = null;
        // Only a snapshot request needs collOpt here. A collOpt of "-1" marks it as a central
        // all-collector view, which hides every NCM widget in getSnapshotDetails.
        if(request.getParameter("snapType")!= null){
            snapName = request.getParameter("snapType");
            collOpt = request.getParameter("collOpt");
        }
        // Boolean.parseBoolean is true only for "true" in any case; a missing parameter gives
        // false.
        boolean isExportV2WidData =Boolean.parseBoolean(request.getParameter("exportV2WidData"));
        NVPair[] formArr = getNVPairArrOfForm(qString, request,collID);
        HTTPResponse rsp = null;
        try {
            // GET stays GET. A POST with a captured content type is resent as multipart using the
            // boundary after "boundary=", e.g. "multipart/form-data; boundary=XYZ" gives "XYZ".
            // Any other POST is sent as a form.
            if ("GET".equals(request.getMethod())) {
                LOGGER.log(Level.FINE, "CS Report Server Filter: Using ... GET");
                rsp = HTTPUtil.getInstance().Get(null, completeURL, formArr, headers, context);
            } else {
                LOGGER.log(Level.FINE, "Content-Type", request.getContentType());
                LOGGER.log(Level.FINE, "Content-URL", request.getRequestURI());
                if (contentType != null) {
                    headers[0] = new NVPair("Content-Type", contentType);
                    rsp = HTTPUtil.getInstance().PostMultiPartData(null, completeURL, formArr, headers, context, request, org.apache.commons.lang3.StringUtils.substringAfter(contentType, "boundary="));
                } else {
                    LOGGER.log(Level.FINE, "Report Server Filter: Using ... POST");
                    rsp = HTTPUtil.getInstance().Post(null, completeURL, formArr, headers, context);
                }
            }
        } catch (EnterpriseException ex) {
            ex.printStackTrace();
            LOGGER.log(Level.WARNING, "Unable to Fetch the data for the  Url {0}", new Object[]{request.getRequestURI()});
            LOGGER.log(Level.WARNING, "ERROR  fetching  " + (rsp != null ? rsp.getStatusCode() : ""));
            return;
        }

        int responseCode = rsp.getStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // A collector reply flagged as a login page is only logged line by line; the client
            // response is left empty.
            String isLoginPage = rsp.getHeader("isLoginPage");
            if ("true".equals(isLoginPage)) {
                LOGGER.log(Level.INFO, "CS Report Server Filter: Logging into the Probe {0}", new Object[]{collID});
                BufferedReader br = null;
                br = new BufferedReader(new InputStreamReader(rsp.getInputStream(), "UTF-8"));
                String line = "";
                LOGGER.fine("IN LOGIN-------------------KKKKKK---------------------------------");
                while ((line = br.readLine()) != null) {
                    LOGGER.info(line);
                }
                br.close();
                LOGGER.fine("IN LOGIN---------------------EEEEEEEE-------------------------------");
                closeResponseStream(rsp);
            } else {

                String head = rsp.getHeader("Content-Type");
                // JSON replies are never cached (Expires 0). Snapshot and export-widget requests
                // return early through their own writers, and every path closes the collector
                // stream first.
                if (head != null && head.indexOf("json") != -1) {
                    response.setContentType("application/json");
                    response.setDateHeader("Expires", 0);
                    if( snapName != null){
                        getSnapshotDetails(rsp,snapName,response,(collOpt!=null && collOpt.equals("-1")),request);
                        closeResponseStream(rsp);
                        return;
                    }
                    if(isExportV2WidData){
                         new JsonResponse().sendApiResponse(response, new String(rsp.getData()), null,request);
                         closeResponseStream(rsp);
                         return;
                     }
                    // If the JSON carries msgFwActionName, that message is hidden for the user
                    // found by the request apiKey. Parse or lookup failures are ignored so the raw
                    // bytes are still written below.
                    try{
                        JSONObject newJson = new JSONObject(new String(rsp.getData()));
                        if(newJson.has("msgFwActionName")){
                            String actionName = newJson.getString("msgFwActionName");
                            MessagingUtil.getInstance().hideMessage(ApiDBUtil.getInstance().getuID(request.getParameter("apiKey")), actionName);
                        }
                    }catch(Exception ex){

                    }

                    response.getOutputStream().write(rsp.getData());
                    closeResponseStream(rsp);
                } else {
                    // Non-JSON replies are treated as downloads: the collector's content type and
                    // Content-Disposition are copied. setDateHeader takes milliseconds since the
                    // epoch, so 5000 is a moment already past.
                    LOGGER.log(Level.INFO, "Requested download starting for the URL is  " + request.getRequestURI() + " , " + 0);
                    response.setContentType(rsp.getHeader("Content-Type"));
                    String contentDispos = rsp.getHeader("Content-Disposition");
                    if (contentDispos != null) {
                        response.setHeader("Content-Disposition", contentDispos);
                    }
                    response.setDateHeader("Expires", 5000);
                    BufferedInputStream bis = null;
                    BufferedOutputStream bos = null;
                    int cnt =0;
                    try {
                        bis = new BufferedInputStream(rsp.getInputStream());
                        bos = new BufferedOutputStream(response.getOutputStream());
                        // The body is copied in 1 KB chunks and cnt counts the bytes, so the audit
                        // can tell an empty export from a real one.
                        byte[] input = new byte[1024];
                        int lgth = 0;
                        while ((lgth = bis.read(input)) > 0) {
                            bos.write(input, 0, lgth);
                            cnt += lgth ;
                        }
                        bos.flush();
                        // Nulling the wrapper after a successful flush stops the finally block
                        // from closing the servlet output stream; it is only closed there when the
                        // copy failed.
                        bos = null;
                       //COLLECTOR Audit
                        handleCSCollAudit(request, cnt, contentDispos);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            try {
                                if (bis != null) {
                                    bis.close();
                                }
                                if (bos != null) {
                                    bos.close();
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    closeResponseStream(rsp);
                    LOGGER.log(Level.INFO, "Requested content length  for the URL is  " + request.getRequestURI() + " , " + cnt);
                }
            }
        } else {
            // Non-200 replies are only logged; the client gets an empty body with whatever status
            // the container sets.
            closeResponseStream(rsp);
            LOGGER.log(Level.WARNING, "Unable to Fetch the data for the  Url {0}", new Object[]{request.getRequestURI()});
            LOGGER.log(Level.WARNING, "ERROR condition accounted in  " + (responseCode));
        }
    }

    /**
     * Replaces the collector's snapDetails with the central widget layout for snapType, chosen by
     * the collector's isNFG or isNFGDevice flag (false when both are absent). It then disables
     * widgets by name before writing the JSON.
     */
    private void getSnapshotDetails(HTTPResponse rsp,String snapType, HttpServletResponse response, boolean isCentralAllCollRequest,HttpServletRequest request){
        try {
                    JSONObject newJson = new JSONObject(new String(rsp.getData()));
                    newJson.remove("snapDetails");
                    Boolean isNFG = false;
                    if(newJson.has("isNFG")){
                        isNFG = newJson.getBoolean("isNFG");
                    }else if(newJson.has("isNFGDevice")){
                        isNFG = newJson.getBoolean("isNFGDevice");
                    }
                    newJson.put("snapDetails", SnapshotDetails.getSnapDetailsList(DefaultApiHandler.getNFASnapName(snapType,isNFG)));
                    // For device snapshots, when this is not an all-collector request and the NCM
                    // add-on is on, either the NCM widgets or the promotion band is disabled;
                    // otherwise both are disabled. For example, NCM visible, an NCM device but not
                    // managed in NCM gives isNcmPromNeeded true, so the NCM widgets are disabled
                    // and the promotion band stays.
                    if(snapType.equals("FlowDevice")){
                            ArrayList skipWidgetList =new ArrayList();
                            String[] ncmSkipWidgetArr = {"ncm.config.diff", "opm.config.details","opm.backup.summary","opm.change.trend",
                                                        "ncm.device.compliance","ncm.device.changes","ncm.device.firmwarevulnerability"};
                            String ncmPromWidgetName = "nfancm.promotion.top.band";
                            boolean isNcmDevice  = newJson.has("isNCMDevice")?newJson.getBoolean("isNCMDevice"):false;
                            boolean isDeviceManagedInNCM  = newJson.has("isDeviceManagedInNCM")?newJson.getBoolean("isDeviceManagedInNCM"):false;
                            boolean isNCMVisible = UserUtil.getInstance().isModuleVisible("isNCMVisible");
                            boolean isNcmPromNeeded = !isNCMVisible || !isNcmDevice || !isDeviceManagedInNCM;
                            if(!isCentralAllCollRequest && RESTApiQueryUtil.getInstance().isNCMAddOnEnabled()){
                                if(isNcmPromNeeded){
                                    skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));
                                }else{
                                    skipWidgetList.add(ncmPromWidgetName);
                                }
                            }else{
                                skipWidgetList.addAll(Arrays.asList(ncmSkipWidgetArr));
                                skipWidgetList.add(ncmPromWidgetName);
                            }
                            JSONObject snapDetails = newJson.getJSONObject("snapDetails");
                            // RouterID must be numeric when present; for a device that is not an
                            // sFlow device, the isCounterTraffic parameter is removed from the
                            // device traffic widget.
                            if(request.getParameter("RouterID") != null && !NetFlowUtil.getInstance().isSFlowDevice(Integer.parseInt(request.getParameter("RouterID")), true)){
                                NetFlowExtendedUtil.getInstance().nfa_removeSnapWidgetParameter(snapDetails, "opm.device.traffic", "isCounterTraffic");
                            }
                             JSONArray snapList = (JSONArray)snapDetails.get("snapList");
                             int len = snapList.length();
                             // Each widget whose name is in the skip list gets isEnabled false and
                             // is stored back at the same index, so widget order is unchanged.
                             for(int index = 0; index < len ;index++){
                                 JSONObject map = (JSONObject)snapList.get(index);
                                 String widgetName = String.valueOf(map.get("name"));
                                 if(skipWidgetList.contains(widgetName)){
                                     map.put("isEnabled",false);
                                 }
                                 snapList.put(index, map);
                             }

                    }else if(snapType.equals("FlowInterface") && request.getParameter("DeviceID") != null){
                        JSONObject snapDetails = newJson.getJSONObject("snapDetails");
                        if(!NetFlowUtil.getInstance().isSFlowDevice(Integer.parseInt(request.getParameter("DeviceID")))){
                            NetFlowExtendedUtil.getInstance().nfa_removeSnapWidgetParameter(snapDetails, "opm.interface.traffic", "isCounterTraffic");
                        }
                    }
                    // String.getBytes() uses the platform default charset. Parse and I/O failures
                    // are only printed, which leaves the response body empty.
                    response.getOutputStream().write(newJson.toString().getBytes());
    }catch(JSONException e){
        e.printStackTrace();
    }catch(IOException e){
        e.printStackTrace();
    }catch(ModuleException e){
        e.printStackTrace();
    }
    }
    /**
     * Method fetches the form parameter
     * @param queryString
     * @param request
     * @return
     * @throws java.lang.Exception
     */
    private NVPair[] getNVPairArrOfForm(String queryString, HttpServletRequest request, String collID) throws Exception {
        // Builds the form in a fixed order: time zone, reqFrm, user and client address, dashboard
        // widget values from NFAEEThreadLocal, every request parameter, operator group scopes,
        // query pairs not in the parameter map, and the collector key for upload URIs.
        boolean sessionchk = false;
        Map paramMap = request.getParameterMap();
        String reqUrl = request.getRequestURI();
        String userTZone = TimeZone.getDefault().getID();
        // getSession() creates a session if none exists. The user's stored time zone wins over the
        // JVM default.
        if (request.getSession().getAttribute("userTimeZone") != null) {
            userTZone = (String) request.getSession().getAttribute("userTimeZone");
        }
        List formList = new ArrayList();
        LOGGER.log(Level.FINER, "TimeZone " + userTZone);
        formList.add(new NVPair("TimeZone", userTZone));
        formList.add(new NVPair("reqFrm", "CServ"));
        NFACredentialBean nfb = null;
        String id = null;
        // When the credential bean has no user name, the first key of the database lookup is used;
        // if that lookup is empty, the name stays null and "NOC\null" is sent.
        if (AuthUtil.getUserCredential() != null) {
            nfb = NFACredentialHandler.getInstance().getUserGroupRole(AuthUtil.getUserCredential().getUserId());
            if (nfb.getUserName() == null) {
                HashMap val = DBQueryUtil.getInstance().execForUname(AuthUtil.getUserCredential().getUserId());
                if (!val.isEmpty()) {
                    nfb.setUserName((String) (val.keySet().iterator().next()));
                }
            }
            LOGGER.log(Level.FINE, "NOC_USENAME NOC\\" + AuthUtil.getUserCredential().getUserId());
            formList.add(new NVPair("NOC_USENAME", "NOC\\" + nfb.getUserName()));
            formList.add(new NVPair("NOC_CLIENTADDRESS", "NOC\\" + request.getRemoteAddr()));
        }
        // For dashboard widget requests the widget values come from the thread-local map filled by
        // setThreadLocal, not from the request.
        if(NFAEEThreadLocal.get()!=null&&"true".equalsIgnoreCase((String)NFAEEThreadLocal.getVal("reqForDBord"))){
            LOGGER.log(Level.FINER,"GETTING DATABASE REPORT ");
            LOGGER.log(Level.FINER,"WidgetID "+(String)NFAEEThreadLocal.getVal("WidgetID"));
            LOGGER.log(Level.FINER,"category "+(String)NFAEEThreadLocal.getVal("category"));
            LOGGER.log(Level.FINER,"DeviceID "+(String)NFAEEThreadLocal.getVal("DeviceID"));
            LOGGER.log(Level.FINER,"CSTimeFrame "+(String)NFAEEThreadLocal.getVal("TimeFrame"));
            LOGGER.log(Level.FINER,"collOpt "+(String)NFAEEThreadLocal.getVal("collOpt"));
            LOGGER.log(Level.FINER,"inOut "+(String)NFAEEThreadLocal.getVal("inOut"));
            LOGGER.log(Level.FINER,"ctgry "+(String)NFAEEThreadLocal.getVal("ctgry"));
            LOGGER.log(Level.FINER,"widgetType "+(String)NFAEEThreadLocal.getVal("widgetType"));
            LOGGER.log(Level.FINER,"widgetName "+(String)NFAEEThreadLocal.getVal("widgetName"));
            LOGGER.log(Level.FINER,"widgetWtName "+(String)NFAEEThreadLocal.getVal("widgetWtName"));
            LOGGER.log(Level.FINER,"Entity "+NFAEEThreadLocal.getVal("entity"));
            
            formList.add(new NVPair("WidgetID", (String)NFAEEThreadLocal.getVal("WidgetID")));
           
            // CSTimeFrame is the only value in this group skipped when absent; the others are
            // added even if null, and entity passes through String.valueOf, so a missing one
            // becomes the text "null".
            if(NFAEEThreadLocal.getVal("TimeFrame")!=null)
                formList.add(new NVPair("CSTimeFrame", (String)NFAEEThreadLocal.getVal("TimeFrame")));
            formList.add(new NVPair("collOpt", (String)NFAEEThreadLocal.getVal("collOpt")));
            // NCM dashboards send only the non-null addnlParam and range.showOnly values in place
            // of the category, device and graph fields.
            if(!"true".equalsIgnoreCase((String)NFAEEThreadLocal.getVal("ncmDBoard"))){
           		formList.add(new NVPair("category", (String)NFAEEThreadLocal.getVal("category")));
           		formList.add(new NVPair("DeviceID", (String)NFAEEThreadLocal.getVal("DeviceID")));
            	formList.add(new NVPair("inOut", (String)NFAEEThreadLocal.getVal("inOut")));
            	formList.add(new NVPair("ctgry", (String)NFAEEThreadLocal.getVal("ctgry")));
            	formList.add(new NVPair("widgetType", (String)NFAEEThreadLocal.getVal("widgetType")));
            	formList.add(new NVPair("count", (String)NFAEEThreadLocal.getVal("count")));
            	formList.add(new NVPair("ResolveDNS", (String)NFAEEThreadLocal.getVal("ResolveDNS")));
            	formList.add(new NVPair("graphType", (String)NFAEEThreadLocal.getVal("graphType")));
            	formList.add(new NVPair("entity", String.valueOf(NFAEEThreadLocal.getVal("entity"))));
                formList.add(new NVPair("IPType", (String)NFAEEThreadLocal.getVal("IPType")));
            }else{
         		LOGGER.log(Level.FINER,"addnlParam.status "+(String)NFAEEThreadLocal.getVal("addnlParam.status"));
         		if(NFAEEThreadLocal.getVal("addnlParam.status")!=null)
         			formList.add(new NVPair("addnlParam.status",(String)NFAEEThreadLocal.getVal("addnlParam.status")));
         		LOGGER.log(Level.FINER,"addnlParam.widgetType "+(String)NFAEEThreadLocal.getVal("addnlParam.widgetType"));
         		if(NFAEEThreadLocal.getVal("addnlParam.widgetType")!=null)
             		formList.add(new NVPair("addnlParam.widgetType",(String)NFAEEThreadLocal.getVal("addnlParam.widgetType")));
         		LOGGER.log(Level.FINER,"addnlParam.entityType "+(String)NFAEEThreadLocal.getVal("addnlParam.entityType"));
         		if(NFAEEThreadLocal.getVal("addnlParam.entityType")!=null)
             		formList.add(new NVPair("addnlParam.entityType",(String)NFAEEThreadLocal.getVal("addnlParam.entityType")));
         		LOGGER.log(Level.FINER,"range.showOnly "+(String)NFAEEThreadLocal.getVal("range.showOnly"));
         		if(NFAEEThreadLocal.getVal("range.showOnly")!=null)
             		formList.add(new NVPair("range.showOnly",(String)NFAEEThreadLocal.getVal("range.showOnly")));
                        
            	
            }
        	formList.add(new NVPair("widgetName", (String)NFAEEThreadLocal.getVal("widgetName")));
        	formList.add(new NVPair("widgetWtName", (String)NFAEEThreadLocal.getVal("widgetWtName")));
        }
        if (paramMap != null && paramMap.size() > 0) {
             Iterator paramItr =  paramMap.entrySet().iterator();
             while(paramItr.hasNext()){
                Map.Entry entry = (Map.Entry)paramItr.next();
                String key = (String)entry.getKey();
                 // An incoming apiKey is replaced by the selected collector's key, so the
                 // collector never sees the caller's key.
                 if("apiKey".equalsIgnoreCase(key)){
                   formList.add(new NVPair("apiKey", CollectorDetails.getCollDetails(Integer.parseInt(collID)).getApiKey()));
                   continue;
                }
                // Every value of a multi-valued parameter becomes its own pair; a null value array
                // is sent as one empty value.
                String values[] = (String[]) entry.getValue();
                if(values == null){
                   formList.add(new NVPair(key, ""));
                }else{
                    for (int i = 0; i < values.length; i++) {
                    //As the values which are passed as a key value pair are encoding with UTF-8
                    //while parsing the URI strem this gets modified back to normal.
                        String decryptVal = values[i];
                        // Values are URL-decoded once more (e.g. "a%20b" becomes "a b", and "+"
                        // becomes a space); if decoding fails, the raw value is kept.
                        if(handleCSReqWithUTF8){
                            try{
                                decryptVal = URLDecoder.decode(new String(values[i].getBytes("UTF-8")),"UTF-8");
                                LOGGER.log(Level.FINER,"KEY utf-8 "+values[i] + " decrypt val  new String(val[i].getBytes(UTF-8) "+decryptVal + " key "+key);
                            }catch(Exception ex){
                              LOGGER.log(Level.INFO,"Unable to DeCode for KEY "+key +" and its value is "+values[i]);
                              decryptVal = values[i];
                            }
                        }
                        formList.add(new NVPair(key, decryptVal));
                    }
                }
             }
        }
        // Non-administrators carry their session SelUser and each group scope, with "-1" for an
        // unset scope. On the collector these become the lists built by getSelDev in
        // handleCSRequest.
        if(!NFACredentialThreadLocal.isUserRole("Administrator")){
            LOGGER.fine(" SelUser is   Operator ");
            LOGGER.fine(" SelDevGrp is   "+NFACredentialThreadLocal.getVal("GroupRoleStr"));
            LOGGER.fine(" SelIPGrp is   "+NFACredentialThreadLocal.getVal("IPGroupRoleStr"));
            LOGGER.fine(" SelINFGrp is   "+NFACredentialThreadLocal.getVal("INFGrpRoleStr"));
            LOGGER.fine(" SelAPGrp is   "+NFACredentialThreadLocal.getVal("APGrpRoleStr"));
            LOGGER.fine(" SelSSIDGrp is   "+NFACredentialThreadLocal.getVal("SSIDGrpRoleStr"));
            formList.add(new NVPair("SelUser", (String) request.getSession().getAttribute("SelUser")));
            if(NFACredentialThreadLocal.getVal("GroupRoleStr") != null){
                formList.add(new NVPair("SelDevGrp", (String)NFACredentialThreadLocal.getVal("GroupRoleStr")));
            }else
                formList.add(new NVPair("SelDevGrp", "-1"));
            if(NFACredentialThreadLocal.getVal("IPGroupRoleStr") != null){
                formList.add(new NVPair("SelIPGrp", (String)NFACredentialThreadLocal.getVal("IPGroupRoleStr")));
            }else
                formList.add(new NVPair("SelIPGrp", "-1"));
            if(NFACredentialThreadLocal.getVal("INFGrpRoleStr") != null){
                formList.add(new NVPair("SelInfGrp", (String)NFACredentialThreadLocal.getVal("INFGrpRoleStr")));
            }else
                formList.add(new NVPair("SelInfGrp", "-1"));
            if(NFACredentialThreadLocal.getVal("APGrpRoleStr") != null){
                formList.add(new NVPair("SelAPGrp", (String)NFACredentialThreadLocal.getVal("APGrpRoleStr")));
            }else
                formList.add(new NVPair("SelAPGrp", "-1"));
            if(NFACredentialThreadLocal.getVal("SSIDGrpRoleStr") != null){
                formList.add(new NVPair("SelSSIDGrp", (String)NFACredentialThreadLocal.getVal("SSIDGrpRoleStr")));
            }else
                formList.add(new NVPair("SelSSIDGrp", "-1"));
        }
        // Adds query string pairs whose keys are not request parameters, such as the flushCache,
        // flushAll and CSContextID pairs appended by handleRequest.
        NVPair[] queryArr = getAdditionalNVPairFrmQueryString(queryString,paramMap);
        if(queryArr != null){
            List queryStrList = Arrays.asList(queryArr);
            formList.addAll(queryStrList);
        }
        // For these upload and import URIs the collector key is added as a form pair whatever the
        // parameter map holds, so it appears twice if apiKey was also a parameter.
        if(reqUrl.contains("/dpi/uploadPcap") ||
           reqUrl.contains("/ncmsettings/importDevices") ||
           reqUrl.contains("/ncmdevice/importDG") ||
           reqUrl.contains("/ncmsettings/importDeviceTemplate")||
           reqUrl.contains("/ncmdevice/editCustomColfromFileImp") ||
           reqUrl.contains("/ncmsettings/uploadConfigletPreView") ||
           reqUrl.contains("/ncmsettings/uploadConfigletFile") ||
           reqUrl.contains("/ncmsettings/importConfiglets") ||
           reqUrl.contains("/ncmdevice/updateHostNamefromFileImp") ||
           reqUrl.contains("/discovery/addDiscoveryProfile")||
           reqUrl.contains("/workflow/importWorkflow") ||
           reqUrl.contains("/nfaadmin/dnsBulkLoad") ||
           reqUrl.contains("/fwasettings/handleLocalHostImport") ||
           reqUrl.contains("/ncmsettings/importSSHKey")){
            formList.add(new NVPair("apiKey", CollectorDetails.getCollDetails(Integer.parseInt(collID)).getApiKey()));
        }
        NVPair[] formArr = (NVPair[]) formList.toArray(new NVPair[formList.size()]);
        return formArr;
    }

    /**
     * Builds the pairs for the query string parameters which are not in the parameter map
     * @param queryString
     * @param paramMap
     * @return 
     */
    private NVPair[] getAdditionalNVPairFrmQueryString(String queryString, Map paramMap) throws ParseException {

        // Keeps only the query string pieces whose key is absent from the parameter map and parses
        // them with Codecs.query2nv. For example "a=1&c=3" with a map holding only "a" yields the
        // single pair c=3.
        if(queryString==null) return null;

        String[] qStringArray= queryString.split("&");
        int length = qStringArray!=null ? qStringArray.length : -1;
        StringBuffer sb = new StringBuffer();
        boolean appendAnd=false;
        for(int i=0;i<length;i++){
            String tempKV = qStringArray[i];
            // Empty pieces, such as those left by "&&", are skipped. A piece without "=" gets one
            // appended so query2nv sees a name=value form.
            if(!tempKV.equals("")){
                String[] tempKVArray= tempKV.split("=");
                String tempKey = (tempKVArray!=null && tempKVArray.length==2) ? tempKVArray[0] : null;
                boolean contains= ((paramMap.get(tempKey)!=null));
                if(!contains){
                    if(appendAnd) sb.append("&");
                    sb.append(tempKV);
                    sb.append((tempKVArray.length==1) ? "=" : "");
                    appendAnd=true;
                }
            }
        }
        LOGGER.log(Level.FINER,"NFAEEReport util Final Query String is -------> {0}",sb.toString());
        // appendAnd is true once any piece is kept, so it doubles as the "anything to return"
        // flag; otherwise null is returned.
        return appendAnd ? Codecs.query2nv(sb.toString()) : null;
    }

    /**
     * A URI in the CS request list is served centrally unless it is marked for the all-collector
     * view only, in which case collOpt must be "-1".
     */
    private boolean isReqToCS(HttpServletRequest request, String uri) {

        if (NFAEECSRequestList.getInstance().requestFileFromCS(uri)) {
           if(!NFAEECSRequestList.getInstance().isOnlyAllColl(uri)||
              "-1".equalsIgnoreCase(request.getParameter("collOpt"))){
                return true;
           }
        }
        return false;
    }

    /**
     * Get the Collector ID for a particular request
     * @param request
     * @return 
     */
    private String getCollDetail(ServletRequest request) {

        // Tries sources in a fixed priority: selOpt, then category with DeviceID parameters, then
        // category and DeviceID from NFAEEThreadLocal, then a chain of single parameters. The
        // first branch that applies decides, even if it yields null.
        if(request.getParameter("selOpt")!=null&&!"-1".equals(request.getParameter("selOpt")))
               return request.getParameter("selOpt");
       Integer coll = null;
       LOGGER.log(Level.FINE, "CS to catagory "+request.getParameter("category"));
       LOGGER.log(Level.FINE, "CS to RouterID "+request.getParameter("RouterID"));
       LOGGER.log(Level.FINE, "CS to DeviceID "+request.getParameter("DeviceID"));
       LOGGER.log(Level.FINE, "CS to RouterIP "+request.getParameter("ip"));
       // Only the first id of a comma list is used, e.g. DeviceID "12,15" with category 1 looks up
       // the interface collector for 12. Category 2 maps the router id; categories 3 to 5 and
       // unknown ones give no collector. A non-numeric category or id throws
       // NumberFormatException.
       if (request.getParameter("category") != null && request.getParameter("DeviceID")!= null) {
            int selOpt = Integer.valueOf(request.getParameter("category"));
            long devID = 0;
            if(request.getParameter("DeviceID").indexOf(",")==-1){
               devID = Long.parseLong(request.getParameter("DeviceID")); 
            }else {
               String [] str = (request.getParameter("DeviceID")).split(",");
               devID = Long.parseLong(str[0]);
            }
            switch (selOpt) {
                case 1://Interface
                    coll = CollectorDetails.getCollIDforInt(devID);
                    break;
                case 2://Router
                    coll = NetFlowUtil.getInstance().getCollID((int) devID);
                    break;
                case 3://Conversation
                    break;
                case 4://utilization
                    break;
                case 5://NBAR
                    break;
                default:
                    coll = null;
            }
        }else if(NFAEEThreadLocal.get() != null && NFAEEThreadLocal.getVal("category") != null && NFAEEThreadLocal.getVal("DeviceID")!=null){
            LOGGER.log(Level.INFO, "CS to catagory "+NFAEEThreadLocal.getVal("category"));
            LOGGER.log(Level.INFO, "CS to DeviceID "+NFAEEThreadLocal.getVal("DeviceID"));
            // The thread-local category comes from values set by setThreadLocal. Categories 0, 3
            // and 5 return the stored collOpt only for dashboard requests; otherwise they fall
            // through to no collector.
            int selOpt = Integer.valueOf((String)NFAEEThreadLocal.getVal("category"));
            switch (selOpt) {
                case 0:
                case 3:
                case 5:

                    if("true".equalsIgnoreCase((String)NFAEEThreadLocal.getVal("reqForDBord"))&&
                        NFAEEThreadLocal.get()!=null){
                      LOGGER.log(Level.INFO, "CS to case 0,3 CollID "+(String)NFAEEThreadLocal.getVal("collOpt"));
                      return (String)NFAEEThreadLocal.getVal("collOpt");
                    }
                    break;
                case 1:   //Interface
                case 6:   //IPGroup
                    // Interface and IP group categories both resolve through the first interface
                    // id, the same way as the request-parameter branch above.
                    long devID = 0;
                    if(((String)NFAEEThreadLocal.getVal("DeviceID")).indexOf(",")==-1){
                       devID = Long.parseLong((String)NFAEEThreadLocal.getVal("DeviceID")); 
                    }else {
                       String [] str = ((String)NFAEEThreadLocal.getVal("DeviceID")).split(",");
                       devID = Long.parseLong(str[0]);
                    }
                    LOGGER.log(Level.INFO, "CS to case 1,6 DevID "+devID);
                    coll = CollectorDetails.getCollIDforInt(devID);
                    LOGGER.log(Level.INFO, "CS to case 1,6 CollID "+coll);
                    break;
                case 2://Router
                    coll = NetFlowUtil.getInstance().getCollID(Integer.valueOf((String)NFAEEThreadLocal.getVal("DeviceID")));
                    LOGGER.log(Level.INFO, "CS to case 2 CollID "+coll);
                    break;
                case 4://utilization
                    break;
                case 7://APMACID GRP
                    coll = NetFlowUtil.getInstance().getCollID(Integer.valueOf((String)NFAEEThreadLocal.getVal("DeviceID")),true);
                    LOGGER.log(Level.INFO, "CS to case 7 CollID "+coll);
                    break;
                 case 8://SSID GRP
                    coll = NetFlowUtil.getInstance().getCollID(Integer.valueOf((String)NFAEEThreadLocal.getVal("DeviceID")),false,true);
                    LOGGER.log(Level.INFO, "CS to case 8 CollID "+coll);
                    break;
                default:
                    coll = null;
            }
        }else if(request.getParameter("RouterID") != null && !"undefined".equalsIgnoreCase(request.getParameter("RouterID"))){
            long rID  = Long.parseLong(request.getParameter("RouterID")); 
            coll = CollectorDetails.getCollIDforRouter(rID);
            LOGGER.log(Level.INFO, "CS to case  ROUTER_ID "+coll);
        }else if(request.getParameter("DeviceID") != null && !"undefined".equalsIgnoreCase(request.getParameter("DeviceID"))){
                  // For the business view DeviceID is a router id. Otherwise the first id is tried
                  // as an interface and then as a router.
                  if("true".equalsIgnoreCase(request.getParameter("BussView"))){
                      coll = NetFlowUtil.getInstance().getCollID(Integer.valueOf(request.getParameter("DeviceID")));
                      LOGGER.log(Level.INFO, "CS to case BussView ROUTER_ID "+coll);
                  }else{
                      long rID  = 0;
                     if(request.getParameter("DeviceID").indexOf(",")==-1){
                        rID = Long.parseLong(request.getParameter("DeviceID"));
                     }else{
                        String [] str = (request.getParameter("DeviceID")).split(",");
                        rID = Long.parseLong(str[0]);
                     } 
                      coll = CollectorDetails.getCollIDforInt(rID);
                      if(coll == null){
                        coll = CollectorDetails.getCollIDforRouter(rID);
                      }
                      LOGGER.log(Level.INFO, "CS to case  DevID "+coll);
                  }
        }else if (request.getParameter("ip") != null && !"undefined".equalsIgnoreCase(request.getParameter("ip"))) {
              coll = getCollDetFromIP(request.getParameter("ip"));
        }else if(request.getParameter("apMacID") != null && !"undefined".equalsIgnoreCase(request.getParameter("apMacID"))){
            if("true".equalsIgnoreCase(request.getParameter("isApGrp"))){
                coll = NetFlowUtil.getInstance().getCollID(Integer.valueOf(request.getParameter("apMacID")),true);
                LOGGER.log(Level.INFO, "CS to case AccessPointGroup ID "+coll);
            }else if("true".equalsIgnoreCase(request.getParameter("isSSIDGrp"))){
                coll = NetFlowUtil.getInstance().getCollID(Integer.valueOf(request.getParameter("apMacID")),false,true);
                LOGGER.log(Level.INFO, "CS to case SSIDGroup ID "+coll);
            }else{
                coll = CollectorDetails.getCollIDforInt(Long.parseLong(request.getParameter("apMacID")));
                LOGGER.log(Level.INFO, "CS to case APMAC ID "+coll);
            }
        } else if("true".equalsIgnoreCase(request.getParameter("isAlert")) && request.getParameter("eventid")!=null){
            // Same rule as in getSelCollector: the last "_" segment of eventid is the collector,
            // and "-1" means none.
            String[] arry = request.getParameter("eventid").split("_");
            if(arry!=null && arry.length>0){
                String collVal = arry[arry.length -  1];
                if(collVal != null && "-1".equalsIgnoreCase(collVal)){
                 coll=null;
                }else {
                    return collVal;
                }

            }
        } else if (request.getParameter("name") != null && "FlowDevice".equalsIgnoreCase(request.getParameter("snapType"))) {
            coll = getCollDetFromIP(request.getParameter("name"));
        } else if(request.getParameter("RouterIP") != null ){
            coll = getCollDetFromIP(request.getParameter("RouterIP"));
        }else if(request.getParameter("apMacGrpID") != null && !"undefined".equalsIgnoreCase(request.getParameter("apMacGrpID"))){
            coll = NetFlowUtil.getInstance().getCollID(Integer.valueOf(request.getParameter("apMacGrpID")),true);
                LOGGER.log(Level.INFO, "CS to case AccessPointGroup ID "+coll);
        }else if(request.getParameter("SSIDGrpID") != null && !"undefined".equalsIgnoreCase(request.getParameter("SSIDGrpID"))){
             coll = NetFlowUtil.getInstance().getCollID(Integer.valueOf(request.getParameter("SSIDGrpID")),false,true);
                LOGGER.log(Level.INFO, "CS to case SSIDGroup ID "+coll);
        }else if(request.getParameter("switchIP") != null) {
            coll = getCollDetFromIP(request.getParameter("switchIP"));
        }else if(request.getParameter("addedList") != null) {
            coll = getCollDetFromIP(request.getParameter("addedList"));
        }else if(request.getParameter("deviceName") != null) {
            coll = getCollDetFromIP(request.getParameter("deviceName"));
        }else if(request.getParameter("ipAddress") != null) {
            coll = getCollDetFromIP(request.getParameter("ipAddress"));
        }
       // Integer results are returned as text so callers can compare them with "-1" and parse them
       // again.
       if(coll!=null)return coll.toString();
        return null;
    }

    /**
     * The whole text is the key into NetFlowUtil.ipVsId; a match gives the router's collector,
     * otherwise null.
     */
    private Integer getCollDetFromIP(String ipDet) {
        LOGGER.log(Level.FINE, "CS to case  ROUTER_ID " + ipDet);
        if (NetFlowUtil.ipVsId.containsKey(ipDet)) {
            Integer coll = CollectorDetails.getCollIDforRouter(((Integer) NetFlowUtil.ipVsId.get(ipDet)).longValue());
            LOGGER.log(Level.FINE, "CS to case  ROUTER_ID " + coll);
            return coll;
        }
        LOGGER.log(Level.INFO, "IP doesnot exist" + ipDet);

        return null;
    }

    /**
     * Close failures are only printed so they never replace the reply already sent.
     */
    private void closeResponseStream(HTTPResponse rsp) {
        try {
            rsp.getInputStream().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method for setting the Thread Local variables, to retirve it in the 
     * later part of the flow.
     */
    private void setThreadLocal(String role, ArrayList selDev, ArrayList selIPGrp, ArrayList selBuss, ArrayList selAPGrp, ArrayList selSSIDGrp) {
        // Replaces the whole thread-local map, so any reqToCOLL or category values set earlier are
        // dropped.
        NFAEEThreadLocal.remove();
        HashMap threadLocal = new HashMap();
        threadLocal.put("CSUser", role);
        threadLocal.put("IPG_ID", selIPGrp);
        threadLocal.put("DEV_ID", selDev);
        threadLocal.put("BUSS_ID", selBuss);
        threadLocal.put("APG_ID", selAPGrp);
        threadLocal.put("SSIDG_ID", selSSIDGrp);
        NFAEEThreadLocal.set(threadLocal);
    }

    /**
     * A null string gives an empty list. Each token must be an integer, e.g. "3,7" gives [3, 7],
     * and a non-numeric token throws NumberFormatException.
     */
    private ArrayList getSelDev(String selDev) {
        ArrayList toRet = new ArrayList();
        if (selDev != null) {
            StringTokenizer st = new StringTokenizer(selDev, ",");
            while (st.hasMoreTokens()) {
                toRet.add(Integer.valueOf(st.nextToken()));
            }
        }
        return toRet;
    }

    /**
     * Method for setting the thread Local.
     * @param uri
     * @param request
     */
    public void setThreadLocal(String uri, HttpServletRequest request){
        // Each configured key is filled from the named request parameter, or from the session
        // attribute of that name when the parameter is absent; getSession() creates a session if
        // needed. The collector combo for the URI is always stored. getCollDetail and
        // getNVPairArrOfForm later read category, DeviceID, collOpt and the widget values from
        // this map.
        ThreadLocalRequestInfo info = NFAEECSRequestList.getInstance().getThreadLocalInfo(uri);
        NFAEEThreadLocal.remove();
        HashMap threadLocal = new HashMap();
        if(info.isUpdateThreadLocal()){
        HashMap tdInfo = info.getThreadLocalParams();
        Iterator tdIter = tdInfo.keySet().iterator();
          while(tdIter.hasNext()){
             String parKey = (String)tdIter.next();
             String paramToget = (String)tdInfo.get(parKey);
             String toUpdate = request.getParameter(paramToget);
             if(toUpdate == null){
                 toUpdate = (String)request.getSession().getAttribute(paramToget);
             }
             threadLocal.put(parKey, toUpdate);
          }
        }
        CollectorCombo collCombo = NFAEECSRequestList.getInstance().getCollectorCombo(uri);
        threadLocal.put("collCombo",collCombo);
        NFAEEThreadLocal.set(threadLocal);
    }

   /**
    * Method for handling the export report option
    * @param uri
    * @param queryString
    * @param request
    * @param response
    * @param collID
    * @throws Exception
    */
    private void handleExportReport(String uri, String queryString, HttpServletRequest request, HttpServletResponse response, String collID, String context) throws Exception {
        // The collector URL uses the original request URI; uri, which keeps the client prefix, is
        // only the key for the report format lookup. Exports are always fetched with GET, and a
        // failed fetch returns without writing anything.
        String modifiedUrl = CollectorDetails.getCollDetails(Integer.parseInt(collID)).getServerURL() + request.getRequestURI();
        NVPair header1 = new NVPair("reqFrm", "CServ");
        NVPair header2 = new NVPair("Referer", modifiedUrl);
        NVPair header3 = new NVPair("Accept-Language", request.getHeader("Accept-Language") == null ? "en-us" : request.getHeader("Accept-Language"));
        NVPair header4 = new NVPair("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        NVPair header5 = new NVPair("apiKey", CollectorDetails.getCollDetails(Integer.parseInt(collID)).getApiKey());
        NVPair headers[] = {header1, header2, header3, header4, header5};
        HTTPResponse rsp = null;
        try {
            NVPair formArr[] = getNVPairArrOfForm(queryString, request,collID);
            rsp = HTTPUtil.getInstance().Get(null, modifiedUrl, formArr, headers, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rsp == null) {
            return;
        }
        try {
            int responseCode = rsp.getStatusCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String isLoginPage = rsp.getHeader("isLoginPage");
                if ("true".equals(isLoginPage)) {
                    closeResponseStream(rsp);
                } else {
                String exportFile = "MyReport";
                HashMap reportFormat = NFAEEReportList.getInstance().getReportFormat(uri);
                String defaultFormat = (String) reportFormat.get("DefaultFormat");
                String fileName = "MyReport";
                // The file name comes from the request parameter named by SetFileNameParam, or
                // from DefaultFileName. If that parameter is missing, endsWith below throws, and
                // the catch prints it without writing a body.
                if(reportFormat.containsKey("SetFileNameParam")){
                    String setFileNameParam = (String)reportFormat.get("SetFileNameParam");
                    fileName = request.getParameter(setFileNameParam);
                }else{
                    fileName = (String)reportFormat.get("DefaultFileName");
                }
                // When the CheckParam value ends with the EndsWith suffix, its last path segment
                // becomes the file name and the format switches to EndsGenFormat.
                if(reportFormat.containsKey("CheckParam")){
                    String chkParam = (String)reportFormat.get("CheckParam");
                    if(reportFormat.containsKey("EndsWith")){
                        String endsWith = (String)reportFormat.get("EndsWith");
                        String chkParem = request.getParameter(chkParam);
                        if(chkParem != null && !chkParem.equals("")){
                            if(chkParem.endsWith(endsWith)){
                                File file = new File(chkParem);
                                fileName = file.getName();
                                defaultFormat = (String)reportFormat.get("EndsGenFormat");;
                            }
                        }
                    }
                }
                HashMap fromatDet = NFAEEReportList.getInstance().getFormatInfo(defaultFormat);
                String format = (String) fromatDet.get("Format");
                String contentType = (String) fromatDet.get("ContentType");
                // The extension is appended only when missing, e.g. "Traffic" with format pdf
                // becomes "Traffic.pdf", while "Traffic.pdf" is kept.
                if (fileName.endsWith(defaultFormat)) {
                    exportFile = fileName;
                } else {
                    exportFile = fileName + "." + defaultFormat;
                }
                // the file name may come from a request parameter, keep quotes and line breaks out of the header
                exportFile = exportFile.replaceAll("[\"\\r\\n]", "");
                // The response type is "application/" plus the format's ContentType, and the
                // headers ask the browser to treat the body as an uncached attachment.
                response.setContentType("application/" + contentType);
                response.setDateHeader("Expires", 0);
                response.setHeader("Pragma", "public");
                response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + exportFile + "\";");
                response.getOutputStream().write(rsp.getData());
                }
            } else {
                // Non-200 replies are only logged; the stream is still closed below.
                LOGGER.log(Level.WARNING, "FRM Report server Filter.handleExportReport() ERROR ");
            }
            closeResponseStream(rsp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty CSContextID parameter is reused so repeated forwards share one context;
     * otherwise the session id is used, and getSession() creates a session if none exists.
     */
    private String getContextID(HttpServletRequest req){
        String contextID = null;
        if(req.getParameter("CSContextID")!=null&&!"".equals(req.getParameter("CSContextID")))
            contextID = req.getParameter("CSContextID");
        else
            contextID = req.getSession().getId();
        if(contextID == null)
            return contextDef;
        return contextID;
    }

     /**
      * True only for a POST whose content type starts with "multipart/" in any case; here it is
      * used only in a log line.
      */
     public static final boolean isMultipartContentType(HttpServletRequest request) {
        if(!"post".equalsIgnoreCase(request.getMethod().toLowerCase()))
            return false;
        String contentType = request.getContentType();
        if(contentType == null)
            return false;
        if(contentType.toLowerCase().startsWith("multipart/"))
                return true;
        return false;
    }

    /**
     * Audits only widget exports (exportV2WidData "true"), recording success when any bytes were
     * copied and failure when none were. The user name comes from the API cache entry for the
     * request apiKey.
     */
    public static final void handleCSCollAudit(HttpServletRequest request,int count,String flname){

        try{
            ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();
            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("apicache", request.getParameter("apiKey"));

           if("true".equalsIgnoreCase(request.getParameter("exportV2WidData"))){
                String fname = request.getRequestURI();
                // The audited name runs from "filename=" up to ".pdf" or the end, keeping that
                // prefix. For example 'attachment; filename="r.pdf"' gives 'filename="r'; without
                // a usable filename the request URI is recorded.
                if(flname != null && flname.indexOf("filename=")>0)
                    fname = flname.substring(flname.indexOf("filename="), (flname.indexOf(".pdf") != -1 ? flname.indexOf(".pdf") : flname.length()));
                NFAAudit.getInstance().putAudit("webclient.audit.nfa.exportPdf", -1L, count>0?"nfa.audit.exportPdf":"nfa.audit.exportPdfFail", 3,(apicache.getUserName()), request.getRemoteHost(), fname);
           }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
