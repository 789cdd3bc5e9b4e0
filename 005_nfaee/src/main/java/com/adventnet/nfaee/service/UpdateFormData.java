/*
 * Polls a central server for runtime configuration and replays each configuration it receives
 * against this collector's own web API on localhost. run waits for the framework to start, applies
 * a local license file and, on a cold start, the rebrand settings. It then loops once a minute: it
 * rechecks build compatibility after a restart or disconnect, regenerates the API key when needed,
 * and calls getDetails while holding updateMonitor. getDetails POSTs serialized collector state
 * and, when the reply headers report pending configuration, reads a TreeMap of id to
 * ConfigurationObject and passes each entry to doSubmit. doSubmit narrows the target IDs in the
 * attribute map to what this collector owns through the getSelected* filters, and
 * requestDataFromNewURL sends the resulting form to localhost. lastConfID and isRestarted carry
 * state from one poll to the next.
 */
package com.adventnet.nfaee.service;

import HTTPClient.Codecs;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.mfw.Starter;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.NetFlowWriter;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.nfaee.meta.URLCatalog;
import com.adventnet.nfaee.util.ConfigurationObject;
import com.adventnet.nfaee.util.HTTPUtil;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;

public class UpdateFormData extends Thread 
{
   private static final Logger LOGGER = Logger.getLogger(UpdateFormData.class.getName());
   /**
    * Passed as the context argument to every HTTPUtil Get and Post call made by
    * requestDataFromNewURL.
    */
   private final String contxt="NFAEECOL";
   /**
    * Sent as Last_Conf_ID on every poll. After each received entry is handed to
    * UpdateConfiguration, it is set to that entry's key and persisted through updateLastConfID.
    */
   public static long lastConfID=0l;
   public static String localHostURL=null;
   /**
    * Starts true so the first pass of the run loop performs the compatibility check. After that it
    * holds the IS_RESTARTED header of the last poll, and while it is true, received configurations
    * are not read.
    */
   private boolean isRestarted=true;
   /**
    * Set only by the constructor; when true, run requests the rebrand settings once after startup.
    */
   private boolean isColdStart=false;
   /**
    * Becomes true only after run's startup waits finish; until then applyLicense and
    * getRebrandImage log and return without doing anything.
    */
   private boolean isupdateStarted = false;
   /**
    * Public static lock held by run around getDetails and the user-info refresh, so any code that
    * synchronizes on it is kept apart from a poll in progress.
    */
   public static Object updateMonitor = new Object();
   /**
    * True means the next poll sends the full interface status map instead of the incremental one.
    * It is set again after every compatibility check and cleared only after a full map has been
    * written.
    */
   private boolean isSendCollFullInfStatus = true;
   /**
    * Static flag read and cleared inside updateMonitor by the run loop; setting it asks the next
    * pass to call ConfRequestor.updateUserDetails.
    */
   private static boolean getUserInfo=false;

   public static void setGetUserInfo(boolean getUInfo){
           getUserInfo = getUInfo;
   }

   public static boolean getUserInfo(){
           return getUserInfo;
   }

/**
 * setBaseURL dereferences NFAEEConstants.collDetails, so collDetails must be non-null when the
 * thread object is built, or the constructor throws NullPointerException.
 */
public UpdateFormData(boolean isColdStart){
 this.isColdStart=isColdStart;
 setBaseURL();
}
/**
 * Any failure in doSubmit is logged with the id and configuration and then swallowed. Because of
 * this, one bad entry does not stop getDetails from applying the remaining entries and advancing
 * lastConfID.
 */
public void UpdateConfiguration(ConfigurationObject conf,Long id)throws Exception{
   try
   {
    doSubmit(conf);
   }
   catch(Exception ex)
   {
	ex.printStackTrace();
   LOGGER.log(Level.SEVERE, "Unable to load the Configuration id {0} Conf Details are {1}",new Object[]{id.toString(),conf.toString()});
   }
}
public void updateUser(){
    NFAEEUtil.getInstance().handleUserAccount();
}

public void run()
  {
   // Startup phase: an exception here is ignored and the poll loop below still starts.
   try
   {
   threadSleep(2000);
   // Checks the framework start flag every 10 seconds. The extra 20-second wait that follows comes
   // before isupdateStarted is set, which is what allows applyLicense and getRebrandImage to run.
   while(!Starter.isStarted())
   {
     threadSleep(10000);
   }
   threadSleep(20000);
   isupdateStarted = true;
   // Must follow the line above; with isupdateStarted still false, applyLicense would return
   // immediately.
   applyLicense();
   if(isColdStart){
            getRebrandImage();
   }
   }
   catch(Exception e)
   {}
   // Endless poll loop. Each pass ends with a 60-second sleep whether it succeeded or threw, so a
   // failed pass only delays the next one.
   while(true)
   {
      try
      {
         // Runs on the first pass, after any poll that reported a restart, and whenever getDetails
         // has marked the connection as down. An incompatible build ends the thread for good by
         // returning from run.
         if(isRestarted || !NFAEEUtil.isConnected()){
                 BuildCheckRequestor.getInstance().checkBuildCompatibility();
                 if(!NFAEEConstants.isCompatible){
                         LOGGER.severe("The collector is not compatible hence Quiting from this thread");
                         return;
                 }
                // After a compatibility check, the next poll sends the full interface status
                // rather than only the changes.
                isSendCollFullInfStatus = true;
         }
                //registering collector to use webclient api key
         if(NFAEEConstants.collDetails == null || "true".equalsIgnoreCase(System.getProperty("APIKEY_MISMATCH","false"))){
                 // Reached when no collector details are loaded or the APIKEY_MISMATCH system
                 // property is "true" in any case. The argument tells regenerateApiKey whether
                 // details already existed.
                 LOGGER.info("Apikey Mismatch found..!! Regenarating APIKey");
                 ConfRequestor confReq=new ConfRequestor();
                 confReq.regenerateApiKey(NFAEEConstants.collDetails != null);
         }
         //if any modular configuration came , will be included to this
         synchronized(updateMonitor){

         getDetails();
         // The flag is cleared only after updateUserDetails returns. If that call throws, the flag
         // stays set and the call is tried again on the next pass.
         if(getUserInfo){
                 ConfRequestor.updateUserDetails();
                 getUserInfo = false;
         }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      threadSleep(60000);
   }
  }

 /**
  * Interrupts are swallowed, so interrupting this thread only cuts the current sleep short; it
  * does not stop run.
  */
 private void threadSleep(long sleepTime)
 {
   try
   {
      Thread.sleep(sleepTime);
   }
   catch(InterruptedException e)
   {
   }
}

/**
 * Performs one poll round-trip and returns true on success. On failure it logs and rethrows; for
 * connect, unknown-host and no-route errors it also clears the connected flag first.
 */
public boolean getDetails()throws Exception{
    ITOMObjectInputStream confStream=null;
    ObjectOutputStream sout = null;
    try{
        // Appends lastConfID, the current flow rate and the IP SLA and NCM device counters from
        // NetFlowUtil to the runtime configuration URL taken from URLCatalog.
        String urlString=new StringBuilder().append(URLCatalog.getInstance().getRunTimeConfURL()).append("&Last_Conf_ID=").append(lastConfID).append("&FlowRate=").append(NetFlowUtil.getInstance().getFlowrate()).append("&COLLIPSLA_COUNT=").append(NetFlowUtil.ipsla_MonitorCount).append("&COLLNCMDEV_COUNT=").append(NetFlowUtil.ncmDeviceCount).toString();
        URL url=new URL(urlString);
        HttpsURLConnection connection=null;

        // one retry when the first connection attempt reports FileNotFoundException
        for(int i = 0; (i<2); i++){
            try {
                      LOGGER.log(Level.FINER," URL in getDetails is  ::{0}", urlString);
                      connection=NFAEEUtil.getInstance().opentHttpsConnection(url);
                      connection.setRequestProperty("Content-Type", "binary/x-java-serialized");
                      // These headers read collDetails, so collDetails must be non-null here or
                      // the attempt throws NullPointerException.
                      connection.setRequestProperty("COLLECTOR_ID",String.valueOf(NFAEEConstants.collDetails.getCollID()));
                      connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
                      connection.setDoInput(true);
                      connection.setDoOutput(true);
                      connection.setRequestMethod("POST");
                      connection.connect();
                      sout=new ObjectOutputStream(connection.getOutputStream());
            }catch (FileNotFoundException exc) {
                    // On the first iteration a fresh connection is opened; on the second the
                    // exception propagates to the outer handlers.
                    if(i==0){
                            continue;
                    }else{
                            throw exc;
                    }
            }
            // Reached only once the output stream has opened, so at most two connections are
            // attempted.
            break;
        }
                // Five objects are serialized in this fixed order: new-router data, device view
                // hash, interface status (full or incremental), per-router packet counts and the
                // tainted router list.
                sout.writeObject(NFAEEUtil.getInstance().getNewRouter());
	        sout.writeObject(NetFlowCacheMgr.getSingletonInstance().getDevViewHash());
                // The flag is cleared only after the full map has been written. If writeObject
                // throws, the full map is sent again on the next poll.
                if(isSendCollFullInfStatus){
                        sout.writeObject(NetFlowUtil.getInstance().getInfStatusHashFull());
                        isSendCollFullInfStatus = false;
                }else{
                        sout.writeObject(NetFlowUtil.getInstance().getInfStatusHashAndClear());
                }
		sout.writeObject(NetFlowUtil.getInstance().getRouterPacketCnt());
                sout.writeObject(NetFlowWriter.getTaintedRouterList());
		sout.flush();
                // The body is flushed and closed before any header is read. With
                // HttpURLConnection, the first getHeaderField call sends the request and reads the
                // response.
                sout.close();
                // Boolean.valueOf(null) is false, so a missing IS_RESTARTED or HAS_CONFIGURATION
                // header counts as false.
                isRestarted=Boolean.valueOf(connection.getHeaderField("IS_RESTARTED"));
                boolean hasConf=Boolean.valueOf(connection.getHeaderField("HAS_CONFIGURATION"));
                // getHeaderFieldInt returns the default -1 when a header is absent or not a
                // number, and -1 means leave the local count unchanged.
                int managedInfCount=connection.getHeaderFieldInt("MANAGEDINF_COUNT",-1);
                int managedIPSLACount=connection.getHeaderFieldInt("MANAGEDIPSLA_COUNT",-1);
                int managedNCMDeviceCount=connection.getHeaderFieldInt("MANAGEDNCMDEV_COUNT",-1);
                int managedNBAIntfCount = connection.getHeaderFieldInt("MANAGEDNBAINTF_COUNT",-1); // NO I18N
                int managedWlcApCount = connection.getHeaderFieldInt("MANAGEDWLCAP_COUNT",-1);

                // An update runs only when the header is present and differs from the local
                // cumulative value. For example, a header of 25 with cumulativeCount 20 calls
                // updateInfCount(25), while a header of 20 does nothing.
                if(managedInfCount != -1 && managedInfCount != NetFlowUtil.cumulativeCount){
                        NFAEEUtil.getInstance().updateInfCount(managedInfCount);
                }
                if(managedIPSLACount != -1 && managedIPSLACount != NetFlowUtil.ipslaCumulativeCount){
                        NFAEEUtil.getInstance().updateIPSLACount(managedIPSLACount);
                }
                if(managedNCMDeviceCount !=-1 && managedNCMDeviceCount != NetFlowUtil.ncmDeviceCumulativeCount) {
		    NFAEEUtil.getInstance().updateNCMDeviceCount(managedNCMDeviceCount);
                }

                if(managedNBAIntfCount !=-1 && managedNBAIntfCount != NetFlowUtil.nbaCumulativeCount) {
                    NFAEEUtil.getInstance().updateNBAIntfCount(managedNBAIntfCount);
                }
                if(managedWlcApCount !=-1 && managedWlcApCount != NetFlowUtil.cumulativeAPCount) {
                    NFAEEUtil.getInstance().updateWlcApCount(managedWlcApCount);
                }
                // Configurations are read only when the server reported pending configuration and
                // no restart. After a restart the next loop pass rechecks compatibility before
                // anything is applied.
                if(!isRestarted && hasConf){
                   confStream=new ITOMObjectInputStream(connection.getInputStream());
                   confStream.setClassName(TreeMap.class.getName());
                   TreeMap conf=(TreeMap)confStream.readObject();
                    // TreeMap iterates its keys in ascending order, so entries are applied lowest
                    // id first and lastConfID ends at the largest key.
                    for(Iterator confIter = conf.keySet().iterator();confIter.hasNext();){
                       Long id=(Long)confIter.next();
                       ConfigurationObject obj = (ConfigurationObject)conf.get(id);
                       UpdateConfiguration(obj,id);
                       // Advanced even when doSubmit failed for this entry, because
                       // UpdateConfiguration swallows that failure.
                       lastConfID=id;
                       NFAEEUtil.getInstance().updateLastConfID(id);
                    }
                }
                connection.disconnect();
    }
    catch(ConnectException e)
     {
       // Clearing the connected flag makes the next run pass recheck compatibility and send the
       // full interface status again.
       NFAEEUtil.setIsConnected(false);
       e.printStackTrace();
       throw e;
     }
    catch(UnknownHostException e)
    {
      NFAEEUtil.setIsConnected(false);
      e.printStackTrace();
      throw e;
    }
    catch(NoRouteToHostException e)
    {
      NFAEEUtil.setIsConnected(false);
      e.printStackTrace();
      throw e;
    }
     catch(Exception e){
      e.printStackTrace();
      throw e;
    }
    finally{
        try {
            // Errors while closing are only logged, so they cannot replace an exception that is
            // already propagating from the try block.
            if(confStream != null){
                    confStream.close();
            }
            if (sout!=null){
              sout.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    return true;
    }
private String baseURL=null;
private void setBaseURL()
{
    baseURL = (NFAEEConstants.collDetails.getISHttp() ? "http" : "https") + "://localhost:" + NFAEEConstants.collDetails.getWebPort();
    LOGGER.info("setBaseURL : " +baseURL);
}
private String getBaseURL()
{
   return baseURL;
}

public void doSubmit(ConfigurationObject conf) throws Exception {

    String url = getBaseURL()+conf.getURI().replaceFirst("/client/api/json", "/api/json")+"?";
    LOGGER.log(Level.INFO, "Updating the configuration for URL {0}", url);
    HashMap formParam = conf.getFormParms();
    String method = conf.getMethod();
    HashMap attriMap = conf.getAttributeVal();
    // ApplyConfTo picks the branch that filters the request. "All" in any case skips filtering
    // entirely, while a null value throws NullPointerException at the first equalsIgnoreCase
    // below.
    String chk = (String)attriMap.get("ApplyConfTo");
    LOGGER.fine (" ApplyConfTo "+chk);
    if( ! "All".equalsIgnoreCase(chk)){
    if(chk.equalsIgnoreCase("collOpt")) {
        LOGGER.fine (" chk option collOpt "+(String)attriMap.get("collOpt")+" current collID is "+NFAEEConstants.collDetails.getCollID() );
        // collOpt is parsed as an int and compared with this collector's id. For example, collOpt
        // "3" on collector 5 drops the configuration without sending it; a non-numeric value
        // throws NumberFormatException.
        if(Integer.parseInt((String)attriMap.get("collOpt"))!=NFAEEConstants.collDetails.getCollID()) {
            LOGGER.fine (" chk option collOpt "+(String)attriMap.get("collOpt")+" current collID is "+NFAEEConstants.collDetails.getCollID() );
            return;
        }
    } else if(chk.equalsIgnoreCase("AcrossRouter")) {
        // selGrpID is removed first, so when it is missing the request goes ahead without it. A
        // list with no ids in this collector's router range is sent as "-99" instead of being
        // dropped.
        String routerList = (String)attriMap.remove("selGrpID");
        LOGGER.finer("CSConfUpdate - AcrossRouter RouterList" + routerList);
        if(routerList!=null) {
           String toSet = getSelectedRouter(routerList);
           LOGGER.finer("CSConfUpdate - AcrossRouter 1" + toSet);
           if(toSet==null){
               LOGGER.finer("CSConfUpdate - AcrossRouter returning ");
               return;
           }else{
               attriMap.put("selGrpID", toSet);
           }
        }
    } else if(chk.equalsIgnoreCase("infOpt")) {
        // A blank selInf makes getSelectedInterface return null, which drops the whole
        // configuration; no ids in range leaves "-99" to be sent.
        String infList = (String)attriMap.remove("selInf");
        LOGGER.finer("CSConfUpdate - infOpt " + infList);
        if(infList!=null) {
           String toSet = getSelectedInterface(infList);
           LOGGER.finer("CSConfUpdate - infOpt toSet " + toSet);
           if(toSet==null){
               LOGGER.finer("CSConfUpdate - infOpt toSet retrning as null ");
               return;
           }else{
               attriMap.put("selInf", toSet);
           }
        }
    }else if(chk.equalsIgnoreCase("infGroupOpt")) {
        // Filtered through the business-view check; a list containing "-1" is forwarded as "-1".
        String infList = (String)attriMap.remove("selGrpOpt");
        LOGGER.finer("CSConfUpdate - infGroupOpt " + infList);
        if(infList!=null) {
           String toSet = getSelectedBussView(infList);
           LOGGER.finer("CSConfUpdate - infGroupOpt toSet " + toSet);
           if(toSet==null){
               LOGGER.finer("CSConfUpdate - infGroupOpt toSet returnning null");
               return;
           }else{
               attriMap.put("selGrpOpt", toSet);
           }
        }
    } else if(chk.equalsIgnoreCase("AcrossInf")) {
        // When the attribute is missing, the first selDev form value is used instead. It is
        // removed from the form map so the filtered list travels only in attriMap. A blank list
        // yields null, which leaves selDev unset but still sends the request.
        String infList = (String)attriMap.remove("selDev");
        LOGGER.finer("CSConfUpdate -  AcrossInf "+ infList);
        if(infList==null){
          String[] selDev = (String[])formParam.remove("selDev");
          LOGGER.finer("CSConfUpdate -  AcrossInf  selDev "+ selDev );
          if(selDev != null){
             int count = selDev.length;
              // Only logs the form values, from last to first; just selDev[0] is used below.
              while(count>0){
                 count--;
                 LOGGER.log (Level.FINER, " Val count {0} val{1}", new Object[]{count,selDev[count]});
              }
              infList = selDev[0];
          }
        }
        LOGGER.finer("CSConfUpdate -  AcrossInf   "+ infList);
        if(infList!=null) {
           String toSet = getSelectedInterface (infList);
           LOGGER.finer("CSConfUpdate -  AcrossInf  selDev toSet  "+ toSet );
           if(toSet!=null){
               attriMap.put("selDev", toSet);
           }
        } 
    }else if(chk.equalsIgnoreCase("AcrossBuss")) {
        // Same fallback as AcrossInf, but the ids are checked as business views, and a list
        // containing "-1" becomes "-1".
        String infList = (String)attriMap.remove("selDev");
        LOGGER.finer("CSConfUpdate -  AcrossBuss  selDev " + infList);
        if(infList==null){
          String[] selDev = (String[])formParam.remove("selDev");
          LOGGER.finer("CSConfUpdate -  AcrossBuss  selDev 2 " + selDev );
          if(selDev != null){
              infList = selDev[0];
          }
        }
        LOGGER.log(Level.FINER," BussView SEle Dev is{0}",  infList);
        if(infList!=null) {
           String toSet = getSelectedBussView (infList);
           LOGGER.finer("CSConfUpdate -  AcrossBuss  selDev toSet " + toSet);
           if(toSet!=null){
               attriMap.put("selDev", toSet);
           }
        }
    }else if(chk.equalsIgnoreCase("BulkIPUpload")) {
        // Filters every IPGSelInf_ entry named in BulIPList and then falls through to the request.
        LOGGER.finer ("BulkIPUpload ");
        handleBulkUpload(attriMap); 
    }else if(chk.equalsIgnoreCase("userMgmt")){
         // Handled locally by creating or updating a user; no HTTP request is sent.
         handleUserMgmt(formParam,attriMap);
        return;
    }else if(chk.equalsIgnoreCase("deluserMgmt")) {
        // Deletes the matching local user row directly, with single quotes doubled to escape the
        // SQL literal; no HTTP request is sent.
        String uName = (String)attriMap.get("delUserName");
        if(uName != null){
                String qry = "delete from AaaUser where FIRST_NAME='"+uName.replace("'", "''")+"' and DESCRIPTION='NOC_USERDetails'";
                Logger.getLogger(UpdateFormData.class.getName()).log(Level.INFO, " deleting NOC user"+qry);
                DBQueryUtil.getInstance().executeUpdate(qry, false);
        }
        return;
    }else if("licChk".equalsIgnoreCase(chk) && formParam.containsKey("devicelist")) {
        String[] infListStr = (String[])formParam.remove("devicelist");
        infListStr[0] = getSelectedInterface (infListStr[0],formParam.containsKey("isRequestFrom"));
        LOGGER.finer("CSConfUpdate - licChk infListStr " + infListStr[0]);
        if(infListStr[0] == null || "-99".equalsIgnoreCase(infListStr[0])) {
            LOGGER.finer("CSConfUpdate - licChk infListStr retrning as null ");
            return;
        }else{
             formParam.put("devicelist",infListStr);
        }

    } else if ("AllRebrand".equalsIgnoreCase(chk)) {
        // Fetches the stored rebrand settings and overlays them on the request only when the
        // product name is non-empty and IS_UPDATEFORM is "true".
        HashMap<String, String> attributeMap = new ConfRequestor().getREBrandImage();
        if (attributeMap != null && StringUtils.isNotEmpty(attributeMap.get("productName")) && "true".equalsIgnoreCase((String)attriMap.get("IS_UPDATEFORM"))) {
            formParam.remove("productName");
            attriMap.put("productName", attributeMap.get("productName"));
            attriMap.put("showCopyRight", attributeMap.get("showCopyRight"));
            String loginPageCustomColor = attributeMap.get("loginPageCustomColor");
            if (StringUtils.isNotEmpty(loginPageCustomColor)) {
                attriMap.put("loginPageCustomColor", loginPageCustomColor);
            }
            String showLoginBanner=attributeMap.get("showLoginBanner");
            if(showLoginBanner!=null){
                attriMap.put("showLoginBanner", showLoginBanner);
                String loginBannerMessage=attributeMap.get("loginBannerMessage");
                // The banner message is blanked unless showLoginBanner is "true". For example,
                // showLoginBanner "false" with a stored message still sends an empty
                // loginBannerMessage.
                attriMap.put("loginBannerMessage", (loginBannerMessage==null || !"true".equalsIgnoreCase(showLoginBanner)) ?"":loginBannerMessage);
            }
        }
        attriMap.put("loginBgCustomized", attributeMap.get("loginBgCustomized"));
    }else if(chk.equalsIgnoreCase("AcrossAP")) {
        // Same fallback as AcrossInf, but getSelectedAP checks only the id-generation range plus
        // -1.
        String apList = (String)attriMap.remove("selDev");
        LOGGER.finer("CSConfUpdate -  AcrossAP "+ apList);
        if(apList==null){
          String[] selDev = (String[])formParam.remove("selDev");
          LOGGER.finer("CSConfUpdate -  AcrossAP  selDev "+ selDev );
          if(selDev != null){
             int count = selDev.length;
              while(count>0){
                 count--;
                 LOGGER.log (Level.FINER, " Val count {0} val{1}", new Object[]{count,selDev[count]});
              }
              apList = selDev[0];
          }
        }
        LOGGER.finer("CSConfUpdate -  AcrossAP   "+ apList);
        if(apList!=null) {
           String toSet = getSelectedAP (apList);
           LOGGER.finer("CSConfUpdate -  AcrossInf  selDev toSet  "+ toSet );
           if(toSet!=null){
               attriMap.put("selDev", toSet);
           }
        } 
    } else if(chk.equalsIgnoreCase("AcrossWSG")) {
        // Same fallback as AcrossInf, but getSelectedWSG checks ids against the known wireless
        // SSID groups.
        String wsgList = (String)attriMap.remove("selDev");
        LOGGER.finer("CSConfUpdate -  AcrossWSG "+ wsgList);
        if(wsgList==null){
          String[] selDev = (String[])formParam.remove("selDev");
          LOGGER.finer("CSConfUpdate -  AcrossWSG  selDev "+ selDev );
          if(selDev != null){
             int count = selDev.length;
              while(count>0){
                 count--;
                 LOGGER.log (Level.FINER, " Val count {0} val{1}", new Object[]{count,selDev[count]});
              }
              wsgList = selDev[0];
          }
        }
        LOGGER.finer("CSConfUpdate -  AcrossWSG   "+ wsgList);
        if(wsgList!=null) {
           String toSet = getSelectedWSG (wsgList);
           LOGGER.finer("CSConfUpdate -  AcrossWSG  selDev toSet  "+ toSet );
           if(toSet!=null){
               attriMap.put("selDev", toSet);
           }
        } 
    } else if ("alarm".equalsIgnoreCase(chk)) {
        // A missing entity key gives null here, as does a list whose entities are absent from the
        // Alert table; either one drops the request.
        String alarmEntity = getSelectedAlarm((String)attriMap.remove("entity"));
        if (alarmEntity == null) {
            LOGGER.finer("CSConfUpdate - alarmEntity retrning as null ");
            return;
        }
        LOGGER.finer("CSConfUpdate - alarmEntity retrning as  "+ alarmEntity + " attriMap :" + attriMap.keySet());
        attriMap.put("entity", alarmEntity);
    }
    }
    // Every branch that did not return reaches this line, including ApplyConfTo values that match
    // no branch, which are sent unchanged.
    requestDataFromNewURL(url,formParam,method,attriMap);
}

private void requestDataFromNewURL(String completeURL, HashMap formMap,String method,HashMap sessionMap)throws Exception{
    requestDataFromNewURL(completeURL,formMap,method,sessionMap,false);
}

/**
 * Uses GET when the method is "GET" in any case, and POST otherwise, including when the method is
 * null. A non-200 status is only logged, and a 200 body is logged line by line.
 */
private void requestDataFromNewURL(String completeURL, HashMap formMap,String method,HashMap sessionMap,boolean isFrmLogin)throws Exception{
    Logger.getLogger(UpdateFormData.class.getName()).log(Level.FINER," connecting to "+completeURL);
    // The same reqFrm=CSConfUpdate pair goes out both as this header and as the first form field
    // built by getNVPairArrOfForm.
    NVPair header1=new NVPair("reqFrm", "CSConfUpdate");
    NVPair header2=new NVPair("Referer", completeURL);
    NVPair header3=new NVPair("Accept-Language", "en");
    NVPair header4=new NVPair("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");    
    NVPair[] headers={header1,header2,header3,header4};
    NVPair[] formArr;
    formArr=getNVPairArrOfForm(formMap,sessionMap);
    HTTPResponse rsp=null;
    if("GET".equalsIgnoreCase(method)){
    rsp= HTTPUtil.getInstance().Get(null,completeURL, formArr, headers,contxt);//nosync
    }else{
    rsp= HTTPUtil.getInstance().Post(null,completeURL, formArr, headers,contxt);//nosync
    }
    int responseCode=rsp.getStatusCode();
    if(responseCode ==HttpURLConnection.HTTP_OK){
    String isLoginPage=rsp.getHeader("isLoginPage");
    // When the response carries isLoginPage "true", the body is closed unread.
    if("true".equals(isLoginPage)){
        Logger.getLogger(UpdateFormData.class.getName()).log(Level.INFO," isLoginPage and trying to loggin");
        closeResponseStream(rsp);
     }else{
        BufferedReader in = new BufferedReader(new InputStreamReader(rsp.getInputStream(), "UTF-8"));//NO I18N
        String line = "";  
        while ((line = in.readLine()) != null) {  
                LOGGER.info(line);  
        }  
        in.close();
     }
    }else{
         LOGGER.severe("Error in processing the  URL " +completeURL);
    }
}

private NVPair[] getNVPairArrOfForm(HashMap paramMap,HashMap sessionMap) throws Exception{
    NVPair[] formArr;
    List formList=null;

    // With both maps empty, the form carries only reqFrm and no apiKey. Otherwise it holds reqFrm,
    // apiKey, each form value and the usable session entries. For example, {a:[x,y]} with {b:5,
    // c:list} gives reqFrm, apiKey, a=x, a=y, b=5.
    if(paramMap.size()==0 && sessionMap.size()==0){
       formArr=Codecs.query2nv("reqFrm=CSConfUpdate");//No SyncLog
    }else{
        formList = new ArrayList();
        formList.add(new NVPair("reqFrm", "CSConfUpdate"));
        formList.add(new NVPair("apiKey", NFAEEConstants.collDetails.getApiKey()));
        for(Iterator paramItr = paramMap.keySet().iterator();paramItr.hasNext();){
              String key = (String)paramItr.next();
              String[] val = (String[])paramMap.get(key);
              // Each element of a multi-valued form parameter becomes its own pair under the same
              // key.
              for(int i=0;i<val.length;i++){
              String decryptVal=val[i];
              try {
                   // Each value is URL-decoded as UTF-8, so "a%20b" and "a+b" both become "a b". A
                   // malformed escape such as "%zz" throws, and the raw value is kept.
                   decryptVal = URLDecoder.decode(new String(val[i].getBytes("UTF-8")),"UTF-8");
                   LOGGER.log(Level.FINE, "KEY utf-8"+" "+val[i]+" decrypt val"+" "+" new String(val[i].getBytes(UTF-8) "+decryptVal+" key "+key);
              } catch (Exception ex) {
                  LOGGER.log(Level.SEVERE, "Unable to DeCode for KEY {0} and its value is {1}",new Object[]{key,val[i]});
                  ex.printStackTrace();
                  decryptVal=val[i];
              }
              formList.add(new NVPair(key,decryptVal));
              }
        }
	if(sessionMap.size()>0){
		for(Iterator paramItr = sessionMap.keySet().iterator();paramItr.hasNext();){
		  String key = (String)paramItr.next();
		  Object obj=sessionMap.get(key);
		  // Only null, Integer and String session values are sent, with Integer converted through
		  // toString; values of any other type are skipped.
		  if(obj==null || (obj instanceof Integer) ||(obj instanceof String)){
		  String val=(obj instanceof Integer?((Integer)obj).toString():(String)obj);
		  formList.add(new NVPair(key,val));
		  }
                }
	}
        formArr=(NVPair[])formList.toArray(new NVPair[formList.size()]);
    }
    return formArr;
}

private void closeResponseStream(HTTPResponse rsp){
    InputStream inStream=null;
    try{
    // The response body is closed without being read; a failure is only printed.
    inStream=rsp.getInputStream();
    inStream.close();
    inStream=null;
    }catch(Exception e){
        e.printStackTrace();
    }
}
   public void createUser(){
       LOGGER.info(" Create dummy User Account starts here :");
       Connection conn = null;
       Statement stmt = null;
       ResultSet rs = null;
       try {
           // Waits two minutes, then creates the account only when no AaaUser row with FIRST_NAME
           // csreporter exists yet.
           Thread.sleep(120000);
    	   conn=RelationalAPI.getInstance().getConnection();
           stmt= conn.createStatement();
           rs= stmt.executeQuery("Select * from AaaUser where FIRST_NAME='csreporter'");
           if(rs!=null && rs.next())
           {
              LOGGER.log(Level.INFO, " User already exists with name : {0}", rs.getString(2));
              return;
           }
           NFAEEUtil.getInstance().handleUserAccount();
           // Running a new query on the same Statement closes the earlier ResultSet under JDBC
           // rules, so only the last one is left for the finally block to close.
           rs= stmt.executeQuery("Select LOGIN_ID from AaaLogin inner join AaaUser on (AaaUser.USER_ID = AaaLogin.USER_ID and FIRST_NAME='csreporter')");
           if(rs.next()){
           LOGGER.info("USER_ID ----------"+rs.getLong("LOGIN_ID"));
           // Grants the new login the FullAccessAdmin role through updateDevicesForUser; this is
           // skipped if no login row was found.
           RESTApiQueryUtil.getInstance().updateDevicesForUser(rs.getLong("LOGIN_ID"), false, null, null,Collections.singletonList("FullAccessAdmin"));
           }
           LOGGER.info("User account created successfully :");
       } catch (Exception ex) {
          ex.printStackTrace();
       }
       finally
    	{
    		try
    		{
    			// Close failures are swallowed, so cleanup cannot hide the outcome of the method.
    			if(rs!=null)
    			{
    				rs.close();
    			}
    			if(stmt!=null)
    			{
    				stmt.close();
    			}
    			if(conn!=null)
    			{
    			 conn.close();
    			}
    		}
    		catch(Exception e)
    		{
    		}
    	}

   }
   public void applyLicense (){
       try
       {
           if(!isupdateStarted){
                    Logger.getLogger(UpdateFormData.class.getName()).log(Level.INFO, " Tomcat Service is not started. We will apply only after Tomcat is started");
                    return;
            }
           // Does nothing when the license file is absent. ApplyConfTo "license" matches no
           // doSubmit branch, so the XML is posted unfiltered, and id -1 only appears in the
           // failure log.
           File fl=new File(NFAEEConstants.COLL_LICENSE_FILE);
           if(!fl.exists()){return;}
           ConfigurationObject licMgmt=new ConfigurationObject();
           licMgmt.setURI("/api/json/admin/registerLicense");
           licMgmt.setMethod("POST");
           HashMap formParam =new HashMap();
           HashMap attParam =new HashMap();
           attParam.put("LicenceXML",sendLicenseXML(NFAEEConstants.COLL_LICENSE_FILE));
           attParam.put("sendConf","true");
           attParam.put("ApplyConfTo","license");
           licMgmt.setFormParams(formParam);
           licMgmt.setAttributeVal(attParam);
           UpdateConfiguration(licMgmt,-1l);
       }
       catch(Exception ex)
       {
           Logger.getLogger(UpdateFormData.class.getName()).log(Level.SEVERE," Unable to apply the license file",ex);
       }
   }

    public void getRebrandImage (){
        try
        {
            if(!isupdateStarted){
                Logger.getLogger(UpdateFormData.class.getName()).log(Level.INFO, " Tomcat Service is not started. We will apply rebrand changes only after Tomcat is started");
                return;
            }
            ConfigurationObject licMgmt=new ConfigurationObject();
            // IS_UPDATEFORM "true" lets doSubmit's AllRebrand branch replace these default values
            // with the stored rebrand settings before posting.
            licMgmt.setURI("/api/json/admin/rebrandOpManager");
            licMgmt.setMethod("POST");
            HashMap formParam =new HashMap();
            HashMap attParam =new HashMap();
            attParam.put("productName","NetFlow Analyzer");
            attParam.put("restoreDefault","false");
            attParam.put("ApplyConfTo","AllRebrand");
            attParam.put("IS_UPDATEFORM","true");
            licMgmt.setFormParams(formParam);
            licMgmt.setAttributeVal(attParam);
            UpdateConfiguration(licMgmt,-1l);
        }
        catch(Exception ex)
        {
            Logger.getLogger(UpdateFormData.class.getName()).log(Level.SEVERE," Unable to apply rebrand changes",ex);
        }
    }
   private String sendLicenseXML(String fileName)
   {
       FileInputStream is = null;
        try {
        is =new FileInputStream(fileName);
        // Reads the whole file as UTF-8 text in chunks of 1024 characters. Any error yields "",
        // which is then posted as LicenceXML.
        byte[] inbyte = new byte[is.available()];
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        Reader reader = new BufferedReader(
                new InputStreamReader(is,"UTF-8"));//NO I18N
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        return  writer.toString();
       }catch(Exception ex)
       {
       ex.printStackTrace();
       return "";
       }
    finally {
	        try {
		            if(is != null){is.close();}

		}  catch (Exception ec){
		ec.printStackTrace();
	  }
  }
}
/**
 * Splits on the literal $###$###$, which Pattern.quote is needed for because $ is a regex
 * metacharacter. It keeps ids within the inclusive router range, scanning last to first, so the
 * output order is reversed. For example, with range 100–199, "150$###$###$250$###$###$120" gives
 * "120$###$###$150", and no matches gives "-99".
 */
public String getSelectedRouter(String infList)
    {
         LOGGER.fine("getSelectedRouter "+infList);
         if (infList == null)
         {
             LOGGER.fine("getSelectedRouter  returning null");
             return null;
         }
         String[] rightVal = infList.split(Pattern.quote("$###$###$"));
         StringBuilder newIDList = new StringBuilder();
         int count = rightVal.length;
         while(count>0)
         {
             count--;
             // An empty or non-numeric element throws NumberFormatException, which propagates up
             // to UpdateConfiguration.
             int infID = Integer.parseInt(rightVal[count]);
             LOGGER.finer("NFAEEConstants.collDetails.getRouterStart() = " + NFAEEConstants.collDetails.getRouterStart() + "\n  NFAEEConstants.collDetails.getRouterEnd() =" + NFAEEConstants.collDetails.getRouterEnd() + " wait infID " + infID);
             if( (infID >= NFAEEConstants.collDetails.getRouterStart() && infID <= NFAEEConstants.collDetails.getRouterEnd()))
             {
                 LOGGER.fine("getSelectedRouter selected infID " + infID);
                 newIDList.append(infID).append("$###$###$");
             }
         }
         if (newIDList.length() > 0)
         {
             LOGGER.fine("getSelectedRouter selected selInf " + newIDList.substring(0, newIDList.length() - 9) );
             // strip the trailing 9-character separator
             return newIDList.substring(0, newIDList.length() - 9);
         } else {
             LOGGER.fine("getSelectedRouter selected selInf -99");
             return "-99";
         }

    }
 
 public String getSelectedInterface(String infList)
    {
        return getSelectedInterface(infList,false);
    }

 /**
  * Splits on commas and scans last to first. Router-range ids are kept only when
  * isRequestFromRouter is true; id-generation range ids and -1 are always kept. For example, with
  * id-generation range 1000–1999, "5,1500,-1,3000" gives "-1,1500". A blank input gives null and
  * no matches gives "-99".
  */
 public String getSelectedInterface(String infList,boolean isRequestFromRouter)
    {
         LOGGER.fine("getSelectedInterface "+infList);
         LOGGER.fine("isRequestFromRouter===== "+isRequestFromRouter);
         if (infList == null || infList.trim().equals(""))
         {
         LOGGER.fine("getSelectedInterface returns null");
         return null;
         }
         String[] rightVal = infList.split(",");
         StringBuilder newIDList = new StringBuilder();
         int count = rightVal.length;
         while(count>0)
         {
             count--;
             // Elements are not trimmed, so "1, 2" throws NumberFormatException on " 2".
             int infID = Integer.parseInt(rightVal[count]);
             LOGGER.fine("NFAEEConstants.collDetails.getRouterStart() = " + NFAEEConstants.collDetails.getRouterStart() + "\n  NFAEEConstants.collDetails.getRouterEnd() =" + NFAEEConstants.collDetails.getRouterEnd() + " wait infID " + infID);
             LOGGER.fine("NFAEEConstants.collDetails.getIdGenStart() = " + NFAEEConstants.collDetails.getIdGenStart() + "\n  NFAEEConstants.collDetails.getIdGenEnd() =" + NFAEEConstants.collDetails.getIdGenEnd() + " wait infID " + infID);
             if(isRequestFromRouter && (infID >= NFAEEConstants.collDetails.getRouterStart()&& infID <= NFAEEConstants.collDetails.getRouterEnd())){
                newIDList.append(infID).append(",");
             }else if( ((infID >= NFAEEConstants.collDetails.getIdGenStart()&& infID <= NFAEEConstants.collDetails.getIdGenEnd()) || infID == -1) ) {
                newIDList.append(infID).append(",");
             }
         }
         if (newIDList.length() > 0)
        {
		LOGGER.fine("getSelectedInterface " + newIDList.substring(0, newIDList.length() - 1));
            // Drops the trailing comma added after the last kept id.
            return newIDList.substring(0, newIDList.length() - 1);
        } else {
               LOGGER.fine("getSelectedInterface -99");

            return "-99";
        }
    }

 /**
  * Same filtering as the non-router case of getSelectedInterface: ids in the id-generation range
  * and -1 are kept, scanning in reverse. Blank input gives null and no matches gives "-99".
  */
 public String getSelectedAP(String apList)
    {
         LOGGER.fine("getSelectedAP "+ apList);
         if (apList == null || apList.trim().equals(""))
         {
         LOGGER.fine("getSelectedAP returns null");
         return null;
         }
         String[] rightVal = apList.split(",");
         StringBuilder newIDList = new StringBuilder();
         int count = rightVal.length;
         while(count>0)
         {
             count--;
             int apID = Integer.parseInt(rightVal[count]);
             
             LOGGER.fine("NFAEEConstants.collDetails.getIdGenStart() = " + NFAEEConstants.collDetails.getIdGenStart() + "\n  NFAEEConstants.collDetails.getIdGenEnd() =" + NFAEEConstants.collDetails.getIdGenEnd() + " wait apID " + apID);

             if( ((apID >= NFAEEConstants.collDetails.getIdGenStart()&& apID <= NFAEEConstants.collDetails.getIdGenEnd()) || apID == -1)  )
             {
                 newIDList.append(apID).append(",");
             }
         }
         if (newIDList.length() > 0)
        {
            LOGGER.fine("getSelectedAP " + newIDList.substring(0, newIDList.length() - 1));
            return newIDList.substring(0, newIDList.length() - 1);
        } else {
            LOGGER.fine("getSelectedAP -99");
            return "-99";
        }
    }


  public String getSelectedWSG(String infList)
    {
         LOGGER.fine("  getSelectedWSG "+infList);
         // The check runs before the blank check and is a substring test, so any text containing
         // "-1" returns "-1" without any id being parsed.
         if (infList != null && infList.contains("-1"))
         return "-1";
             
         if(infList == null || infList.trim().equals("")){
             LOGGER.fine("  getSelectedWSG  returns null");
             return null;
         }
         // With no SSID groups known, every non-empty list maps to "-99".
         if(!NetFlowUtil.getInstance().hasSSIDGrp())
         {
            LOGGER.fine("  getSelectedWSG  returns -99" );
             return "-99";
         }
         String[] rightVal = infList.split(Pattern.quote(","));
         StringBuilder newIDList = new StringBuilder();
         int count = rightVal.length;
         while(count>0)
         {
             count--;
             String selVal=rightVal[count];
             LOGGER.fine(" getSelectedWSG selVal "+selVal);
             // Integer.valueOf throws NumberFormatException for a non-numeric element. Kept ids
             // appear in reverse input order.
             if( NetFlowUtil.getInstance().isWSGAvailable(Integer.valueOf(selVal))) 
             {
                 newIDList.append(selVal).append(",");
             }
         }
         if (newIDList.length() > 0)
        {
            LOGGER.fine("  getSelectedWSG  returns -"+newIDList.substring(0, newIDList.length() - 1));
            return newIDList.substring(0, newIDList.length() - 1);
        } else {
            LOGGER.fine("  getSelectedWSG  returns -99");
            return "-99";
        }
    }

  

public String getSelectedBussView(String infList){
		LOGGER.fine("  getSelectedBussView "+infList);
        // As in getSelectedWSG, any text containing "-1" returns "-1" at once. Next, a blank list
        // gives null, the absence of business views gives "-99", and otherwise the ids found by
        // isBussViewAvailable are returned in reverse order.
        if(infList != null && infList.contains("-1"))
         return "-1";
		if(infList==null || infList.trim().equals("")){
			LOGGER.fine("  getSelectedBussView  returns null");
			return null;
		}
        if(!NetFlowUtil.getInstance().hasBussnessView())
        {
            LOGGER.fine("  getSelectedBussView  returns -99" );
			return "-99";
        }
		       
		String[] rightVal=infList.split(Pattern.quote(","));
		StringBuilder newIDList=new StringBuilder();
		int count=rightVal.length;
		while(count>0)
        {
           count--;
           String selVal=rightVal[count];
		  LOGGER.fine(" getSelectedBussView selVal "+selVal);
		   if(NetFlowUtil.getInstance().isBussViewAvailable(Integer.valueOf(selVal))){
               newIDList.append(selVal).append(",");
		  }
        }
		if(newIDList.length()>0){
		   LOGGER.fine("  getSelectedBussView  returns -"+newIDList.substring(0,newIDList.length()-1));
               return newIDList.substring(0,newIDList.length()-1);
		}
                LOGGER.fine("  getSelectedBussView  returns -99");
                return "-99";
               
}


public void handleBulkUpload(HashMap attriMap){
    // BulIPList names the suffixes of the IPGSelInf_ keys. For example, "7,9" filters the values
    // of IPGSelInf_7 and IPGSelInf_9 through getSelectedInterface.
    String ipList = (String)attriMap.get("BulIPList");
		if(ipList == null || "".equals(ipList)){
			return;
		}
    String[] idList = ipList.split(",");
    int count = idList.length;
    while(count>0){
        count--;
        // Removed before the check, so an entry holding "" is left out of the map rather than put
        // back.
        String infid = (String)attriMap.remove("IPGSelInf_"+idList[count]);
        if(infid!= null && !"".equals(infid)){
        //Now have to filter this infID as per the range
        String availInf = getSelectedInterface (infid);
        attriMap.put("IPGSelInf_"+idList[count],availInf);
        }
    }

}

public void handleUserMgmt(HashMap formMap,HashMap attriMap){
    try{
        Properties contactProps=new Properties();
        // Uses the first value of each form array. Authentication defaults to "local", and missing
        // contact fields become empty strings.
        String domainName = (formMap.containsKey("domainName"))?((String[])formMap.get("domainName"))[0]:null;
        String usName=(formMap.containsKey("userName"))?((String[])formMap.get("userName"))[0]:null;
        String authMethod=(formMap.containsKey("authentication"))?((String[])formMap.get("authentication"))[0]:"local";
        // The Java literal "NOC\\" yields NOC followed by a single backslash in front of the
        // resolved user name.
        String uName="NOC\\"+NFAEEUtil.getInstance().getUserName(domainName,usName,authMethod);
        if(formMap.containsKey("emailId")){
            contactProps.setProperty("emailId",((String[])formMap.get("emailId"))[0]);
        }else{
            contactProps.setProperty("emailId","");
        }
        if(formMap.containsKey("landLine")){
            contactProps.setProperty("landLine",((String[])formMap.get("landLine"))[0]);
        }else{
            contactProps.setProperty("landLine","");
        }
        if(formMap.containsKey("mobileNo")){
            contactProps.setProperty("mobileNo",((String[])formMap.get("mobileNo"))[0]);
        }else{
            contactProps.setProperty("mobileNo","");
        }
        contactProps.setProperty("smsId","");
        contactProps.setProperty("twitterId","");
        // Any failure, including a form value that is not a String array, is only printed.
        NFAEEUtil.getInstance().handleUserForColl(uName, contactProps);
    }
    catch(Exception ex){
        ex.printStackTrace();
    }
}

    public String getSelectedAlarm(String entityList) {
        StringBuilder selAlarmEntity = new StringBuilder();
        String tblName = "Alert";
        Object entVal = null;
        LOGGER.finer("getSelectedalarm " + entityList);
        if (entityList == null || entityList.trim().equals("")) {
            return null;
        }
        String[] entityArr = entityList.split(",");
        // Selects the Alert rows whose ENTITY is in the comma-split list and returns their ENTITY
        // values joined by commas, so entities with no row are dropped. No rows or a query error
        // gives null.
        SelectQuery sq = new SelectQueryImpl(new Table(tblName));
        sq.addSelectColumn(new Column(tblName, "*"));
        sq.setCriteria(new Criteria(new Column(tblName, "ENTITY"), entityArr, QueryConstants.IN));//NO I18N
        try {
            DataObject dObj = DataAccess.get(sq);
            Iterator itr = dObj.getRows(tblName);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                entVal = row.get("ENTITY");
                selAlarmEntity.append((String) entVal).append(",");
            }
            if(selAlarmEntity.toString().isEmpty()){
                return null;
            }
            // Drops the trailing comma left after the last appended entity.
            return selAlarmEntity.substring(0, selAlarmEntity.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
