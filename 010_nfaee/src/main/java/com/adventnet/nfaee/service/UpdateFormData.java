/*
 * Runs a background polling thread that keeps this collector in step with a central server and
 * replays the server's configuration changes against the local web server. Each pass of run posts
 * serialized local state to the runtime-configuration URL, reads managed-count headers, and, when
 * offered, a TreeMap of ConfigurationObject entries keyed by ID. doSubmit narrows each entry's
 * target IDs to those this collector owns, or handles user, role and contact changes directly,
 * then sends the result as a form request to localhost. lastConfID and updateMonitor are static
 * and shared, and NFAEEConstants.collDetails must be populated before construction and before any
 * poll.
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
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.NetFlowWriter;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.nfaee.meta.URLCatalog;
import com.adventnet.nfaee.util.ConfigurationObject;
import com.adventnet.nfaee.util.HTTPUtil;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUserRoleUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

/**
 * Each instance is a thread whose run loop only ends when the build compatibility check fails;
 * per-instance flags carry restart, FOS and interface-status state from one 60-second pass to the
 * next.
 */
public class UpdateFormData extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(UpdateFormData.class.getName());
	private final String contxt = "NFAEECOL";
	/**
	 * Highest configuration ID applied so far; it is sent as Last_Conf_ID on every poll and
	 * advanced entry by entry in getDetails, which run calls while holding updateMonitor.
	 */
	public static long lastConfID          	    = 0;  
	public static String localHostURL		= null;        
	/**
	 * Starts true so the first loop pass runs the build compatibility check; after each poll it
	 * takes the IS_RESTARTED response header.
	 */
	private boolean isRestarted		= true;
	private boolean isColdStart 		= false;
	/**
	 * Set by run only after the server has started and a further 20 seconds have passed;
	 * applyLicense does nothing until then.
	 */
	private boolean isupdateStarted		= false;
	/**
	 * Lock that run holds around getDetails and the one-time user resync; it is public and static,
	 * so other code can serialize with a polling pass.
	 */
	public static Object updateMonitor 	= new Object();
	/**
	 * When true, the next getDetails sends the full interface-status map instead of the
	 * incremental one; it is reset to true on each compatibility recheck and cleared after one
	 * full send.
	 */
	private boolean isSendCollFullInfStatus = true;
	/**
	 * Null until the first pass in which getDetails does not throw; run then calls
	 * deleteAndAddUserInfo and sets this to true, so the resync happens once per process.
	 */
	private static Boolean deleteAndAddUserInfo = null;
    /**
     * Set at each compatibility recheck from the connection state, or by setIsUpdateFosVip; run
     * performs the FOS check after a poll and then clears it.
     */
    private boolean isUpdateFosVip = false;
     
	/**
	 * setBaseURL dereferences NFAEEConstants.collDetails, so the collector details must already be
	 * loaded when a thread is constructed.
	 */
	public UpdateFormData(boolean isColdStart)
	{
		this.isColdStart = isColdStart;
		setBaseURL();
	}
	
	/**
	 * Any exception from doSubmit is logged and swallowed, so in getDetails a failed entry does
	 * not stop later entries and still advances lastConfID; id must be non-null because the log
	 * call uses id.toString().
	 */
	public void UpdateConfiguration(ConfigurationObject conf, Long id ) throws Exception
	{

		try
		{
			// update Configuration
			doSubmit(conf);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			LOGGER.log(Level.SEVERE, "Unable to load the Configuration id {0} Conf Details are {1}", 
				new Object[]{id.toString(),conf.toString()});

		}
	}

	public void updateUser()
	{
		NFAEEUtil.getInstance().handleUserAccount();
	}
	
	/**
	 * Startup sleeps 2 s, then checks Starter every 10 s until the server is up, then waits 20 s
	 * more before enabling and applying the license; any failure in this phase is ignored so the
	 * polling loop still starts.
	 */
	@Override
	public void run()
	{
		try
		{
			threadSleep(2000);
			while(!Starter.isStarted())
			{
				threadSleep(10000);
			}
			threadSleep(20000);
			isupdateStarted = true;
			applyLicense();
			ConfRequestor.updateGroupConf();
		}
		catch(Exception e)
		{
//			ignore
		}
	// Each pass runs the steps below and then waits 60 s, including after a failed pass.
	while(true)
	{
		try
		{
			// Runs on the first pass and whenever the last poll reported a restart or the
			// connection was marked down; an incompatible build ends the thread permanently.
			if(isRestarted || !NFAEEUtil.isConnected())
			{
				BuildCheckRequestor.getInstance().checkBuildCompatibility();
				if(!NFAEEConstants.isCompatible)
				{
					LOGGER.severe("The collector is not compatible hence Quiting from this thread");
					return;
				}
				// Forces the next getDetails to send the full interface-status map rather than
				// only the incremental one.
				isSendCollFullInfStatus = true;
				// checkfos
                isUpdateFosVip = NFAEEUtil.isConnected();
			}
            // A new API key is requested when collector details are missing or the APIKEY_MISMATCH
            // system property is "true"; the argument tells regenerateApiKey whether details
            // already existed.
            if(NFAEEConstants.collDetails == null || "true".equalsIgnoreCase(System.getProperty("APIKEY_MISMATCH", "false")))
            {
                LOGGER.info("Apikey Mismatch found..!! Regenarating APIKey");
                ConfRequestor confReq = new ConfRequestor();
                confReq.regenerateApiKey(NFAEEConstants.collDetails != null);
            }
			synchronized(updateMonitor)
			{
				getDetails();
				// The static null check limits the user resync to the first pass that reaches this
				// point.
				if(deleteAndAddUserInfo == null){
					deleteAndAddUserInfo();
					deleteAndAddUserInfo = true;
			     }
				
			}
			// Runs after the poll; if getDetails throws, the flag stays set and the check is
			// retried on the next pass.
			if(isUpdateFosVip)
			{
				FosRequestor.getInstance().checkFos();
				isUpdateFosVip = false;
			}
		}
		catch(Exception ex)
		{
			// Exceptions from any step are printed and the loop carries on after the usual
			// 60-second sleep.
			ex.printStackTrace();
		}
		threadSleep(60000);
	}
	}

	/**
	 * An interrupt only shortens the current wait; the exception is ignored, so callers keep
	 * looping.
	 */
	private void threadSleep(long sleepTime)
	{
		try
		{
			Thread.sleep(sleepTime);
		}catch(InterruptedException e){
			//Ignore
		}
	}

	/**
	 * Posts local state to the central server, applies the counts and configuration entries it
	 * returns, and returns true whenever no exception escapes. Connection-level failures mark the
	 * collector disconnected before rethrowing. Run relies on that to trigger a compatibility
	 * recheck and a full interface-status send on its next pass.
	 */
	public boolean getDetails() throws Exception
	{
		long stTime = System.currentTimeMillis();
		TreeMap conf 	 		 = null;
		ITOMObjectInputStream confStream = null;
		ObjectOutputStream sout  	 = null;
		try
		{
			// The parameters start with &, so they extend the query the catalog URL already
			// carries. Example: lastConfID 42 gives "...&Last_Conf_ID=42&FlowRate=..." followed by
			// the local IPSLA, NCM, IPAM and SPM counts.
			String urlString =  URLCatalog.getInstance().getRunTimeConfURL() 
					+"&Last_Conf_ID="+lastConfID+"&FlowRate="+NetFlowUtil.getInstance().getFlowrate()
					+"&COLLIPSLA_COUNT="+NetFlowUtil.ipsla_MonitorCount
					+"&COLLNCMDEV_COUNT="+NetFlowUtil.ncmDeviceCount
					+"&COLLIPAM_COUNT="+OpUtilsLicenseManager.getManagedIPsCount()
					+"&COLLSPM_COUNT="+OpUtilsLicenseManager.getManagedPortsCount();
			URL url;

			url = new URL(urlString);
			HttpsURLConnection connection = null;
			// A FileNotFoundException on the first attempt triggers one immediate retry with a new
			// connection; a second one propagates to the catch blocks below.
			int i=0;
			while(true) {
				try {
					LOGGER.log(Level.FINER, " URL in getDetails is  ::{0}", urlString);
					connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
					connection.setRequestProperty("Content-Type", "binary/x-java-serialized");
					// The collector ID and unique ID go in headers, so collDetails must be
					// non-null here.
					connection.setRequestProperty("COLLECTOR_ID",String.valueOf(NFAEEConstants.collDetails.getCollID()));
					connection.setRequestProperty("UNIQUE_ID",NFAEEConstants.collDetails.getUniqueID());
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.connect();
					// Opening the output stream is what starts the POST body that the writeObject
					// calls below fill.
					sout = new ObjectOutputStream( connection.getOutputStream() );
				} catch (FileNotFoundException exc) {
					if (i == 0) {
						i++;
						continue;
					} else {
						throw exc;
					}
				}
				break;
			}

			// Four objects are written in a fixed order: new router, device-view hash, interface
			// status, tainted routers; the server must read them in this same order.
			sout.writeObject( NFAEEUtil.getInstance().getNewRouter());
			sout.writeObject(NetFlowCacheMgr.getSingletonInstance().getDevViewHash());
			if(isSendCollFullInfStatus)
			{
				sout.writeObject(NetFlowUtil.getInstance().getInfStatusHashFull());
				isSendCollFullInfStatus = false;
			}
			else
			{
				// The incremental interface-status map is sent on every poll except the first
				// after a recheck.
				sout.writeObject(NetFlowUtil.getInstance().getInfStatusHashAndClear());
			}
			sout.writeObject(NetFlowWriter.getTaintedRouterList());
			sout.flush();
			// The body must be complete before the response headers below are read.
			sout.close();

			LOGGER.log(Level.INFO, "Finished writeObject in CS stream, timetaken {0} ms", (System.currentTimeMillis() - stTime));

			Boolean hasConf 		= null;

			// Boolean.valueOf returns false for a missing header, so an absent IS_RESTARTED or
			// HAS_CONFIGURATION means not restarted and no configuration.
			isRestarted 			= Boolean.valueOf(connection.getHeaderField("IS_RESTARTED"));
			hasConf 			= Boolean.valueOf(connection.getHeaderField("HAS_CONFIGURATION"));
			// getHeaderFieldInt returns -1 when a count header is missing or not an integer, and
			// the checks below skip -1.
			int managedInfCount 		= connection.getHeaderFieldInt("MANAGEDINF_COUNT", -1);
			int managedIPSLACount 		= connection.getHeaderFieldInt("MANAGEDIPSLA_COUNT", -1);
			int managedNCMDeviceCount	= connection.getHeaderFieldInt("MANAGEDNCMDEV_COUNT", -1);
			int managedIPAMCount		= connection.getHeaderFieldInt("MANAGEDIPAM_COUNT", -1);
			int managedSPMCount			= connection.getHeaderFieldInt("MANAGEDSPM_COUNT", -1);
			int managedDPICount			= connection.getHeaderFieldInt("MANAGEDDPI_COUNT", -1);
			
			// A local count is only pushed when the server value differs; for example, server 50
			// against local 40 calls updateInfCount(50), while equal values cause no call.
			if(managedInfCount != -1 && managedInfCount != NetFlowUtil.cumulativeCount)
			{
				NFAEEUtil.getInstance().updateInfCount(managedInfCount);
			}
			if(managedIPSLACount != -1 && managedIPSLACount != NetFlowUtil.ipslaCumulativeCount)
			{
				NFAEEUtil.getInstance().updateIPSLACount(managedIPSLACount);
			}
			if(managedNCMDeviceCount != -1 && managedNCMDeviceCount != NetFlowUtil.ncmDeviceCumulativeCount)
			{
				NFAEEUtil.getInstance().updateNCMDeviceCount(managedNCMDeviceCount);
			}
			if(managedIPAMCount != -1 && managedIPAMCount != NetFlowUtil.ipamCumulativeCount)
			{
				NFAEEUtil.getInstance().updateIPAMCount(managedIPAMCount);
			}
			if(managedSPMCount != -1 && managedSPMCount != NetFlowUtil.spmCumulativeCount)
			{
				NFAEEUtil.getInstance().updateSPMCount(managedSPMCount);
			}
			if(managedDPICount != -1 && managedDPICount != NetFlowUtil.dpiCumulativeCount)
			{
				NFAEEUtil.getInstance().updateDPICount(managedDPICount);
			}

			// The configuration body is read only when the server reports no restart and says a
			// configuration exists; after a restart it is left unread and the next pass rechecks
			// compatibility.
			if(!isRestarted && hasConf)
			{
				long stTime2 = System.currentTimeMillis();
				confStream = new ITOMObjectInputStream (connection.getInputStream()) ;
				// The expected payload types are registered with the stream before the single
				// readObject call.
				confStream.setClassName(new String[] { TreeMap.class.getName(), Long.class.getName(), ConfigurationObject.class.getName(), Number.class.getName(), Integer.class.getName()});
				conf = (TreeMap)confStream.readObject();
				// TreeMap keys iterate in ascending order, so entries apply in ID order and
				// lastConfID ends at the largest key; for example, keys 101, 102 and 105 apply in
				// turn and leave 105, both in memory and through updateLastConfID.
				Iterator confIter = (conf.keySet()).iterator();
				while ( confIter.hasNext() )
				{
					Long id = (Long)confIter.next();
					ConfigurationObject obj = (ConfigurationObject)conf.get(id);
					UpdateConfiguration(obj, id);
					lastConfID = id.longValue();
					NFAEEUtil.getInstance().updateLastConfID(id.longValue());
				}
				LOGGER.log(Level.INFO, "Finished readObject from CS stream, timetaken {0} ms", (System.currentTimeMillis() - stTime2));
			}
			// The connection is disconnected only on the success path; the failure paths just
			// close the streams in finally.
			connection.disconnect();
		}
		catch(ConnectException e)
		{
			LOGGER.log(Level.INFO, "Exception occurred in runtimeConfiguration with CS connection, timetaken {0} ms", 
								(System.currentTimeMillis() - stTime) );
			NFAEEUtil.setIsConnected(false);
			e.printStackTrace();
			throw e;
		}
		catch(UnknownHostException e)
		{
			LOGGER.log(Level.INFO, "Exception occurred in runtimeConfiguration with CS connection, timetaken {0} ms", 
								(System.currentTimeMillis() - stTime) );
			NFAEEUtil.setIsConnected(false);
			e.printStackTrace();
			throw e;
		}
		catch(NoRouteToHostException e)
		{
			LOGGER.log(Level.INFO, "Exception occurred in runtimeConfiguration with CS connection, timetaken {0} ms", 
								(System.currentTimeMillis() - stTime) );
			NFAEEUtil.setIsConnected(false);
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred in runtimeConfiguration with CS connection, timetaken {0} ms", 
								(System.currentTimeMillis() - stTime) );
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// Closes whichever streams were opened, whatever the outcome; close errors are printed
			// and do not replace an exception already propagating.
			try {
				if(confStream != null) {
					confStream.close();
				}
				if (sout != null) {
					sout.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}



	/**
	 * Local web-server root, fixed at construction; doSubmit prefixes every replayed request with
	 * it.
	 */
	private String baseURL =  null;

	private void setBaseURL()
	{
		baseURL = (NFAEEConstants.collDetails.getISHttp()?"http":"https") + "://localhost:" +  NFAEEConstants.collDetails.getWebPort();
		LOGGER.info("setBaseURL : " + baseURL);
	}

	private String getBaseURL()
	{
		return baseURL;
	}

	/**
	 * Turns one configuration entry into a local request. ApplyConfTo selects the handling, and
	 * "All" skips all filtering. Most branches rewrite an ID list in attriMap, or in formParam,
	 * down to what this collector owns before sending. The user, delete-user, contact and role
	 * branches act directly and return without a request. Values that match no branch, such as
	 * "license" from applyLicense, are sent unchanged.
	 */
	public void doSubmit(ConfigurationObject conf) throws Exception
	{
		String url = getBaseURL() + conf.getURI().replaceFirst("/client/api/json","/api/json");		
		LOGGER.log(Level.INFO,"Updating the configuration for URL {0}", url);	
		HashMap formParam = conf.getFormParams();
		String method = conf.getMethod();
		HashMap attriMap = conf.getAttributeVal();
		// ApplyConfTo must be present; if it is null, the equalsIgnoreCase call below throws and
		// UpdateConfiguration logs the failure.
		String chk = (String)attriMap.get("ApplyConfTo");
		LOGGER.fine(" ApplyConfTo "+ chk);
		if (!"All".equalsIgnoreCase(chk)){
			// Applied only when collOpt parses to this collector's ID; for example, collOpt "3" on
			// collector 5 returns without sending anything.
			if (chk.equalsIgnoreCase("collOpt")){
				LOGGER.fine(" chk option collOpt "+(String)attriMap.get("collOpt")+" current collID is "+NFAEEConstants.collDetails.getCollID());
				int id = Integer.parseInt((String)attriMap.get("collOpt"));
				if (id != NFAEEConstants.collDetails.getCollID() ){
					LOGGER.fine(" chk option collOpt "+(String)attriMap.get("collOpt")+" current collID is "+NFAEEConstants.collDetails.getCollID());
					return;
				}
			}else if(chk.equalsIgnoreCase("AcrossRouter")){
				String routerList = (String) attriMap.remove("selGrpID");
				LOGGER.finer("CSConfUpdate - AcrossRouter RouterList"+routerList);
				if (routerList != null){
					String toSet=getSelectedRouter(routerList);
					LOGGER.finer("CSConfUpdate - AcrossRouter 1"+toSet);
					if (toSet == null) {
						LOGGER.finer("CSConfUpdate - AcrossRouter returning ");
						return;
					}
					attriMap.put("selGrpID",toSet);	
				}
			}
			else if(chk.equalsIgnoreCase("infOpt")){
				String infList = (String) attriMap.remove("selInf");
				LOGGER.finer("CSConfUpdate - infOpt "+infList);
				if (infList != null){
					String toSet=getSelectedInterface(infList);
					LOGGER.finer("CSConfUpdate - infOpt toSet "+toSet);
					if (toSet == null) {
						LOGGER.finer("CSConfUpdate - infOpt toSet retrning as null ");
						return;
					}
					attriMap.put("selInf",toSet);	
				}
			}
			else if(chk.equalsIgnoreCase("infGroupOpt")){
				String infList = (String) attriMap.remove("selGrpOpt");
				LOGGER.finer("CSConfUpdate - infGroupOpt "+infList);
				if (infList != null){
					String toSet=getSelectedBussView(infList);
					LOGGER.finer("CSConfUpdate - infGroupOpt toSet "+toSet);
					if (toSet == null) {
						LOGGER.finer("CSConfUpdate - infGroupOpt toSet returnning null");
						return;
					}
					attriMap.put("selGrpOpt",toSet);
				}
			}
			else if(chk.equalsIgnoreCase("AcrossInf")){
				String infList = (String) attriMap.remove("selDev");
				LOGGER.finer("CSConfUpdate -  AcrossInf "+infList);
				if (infList == null){
					String[] selDev=(String[])formParam.remove("selDev");
					LOGGER.finer("CSConfUpdate -  AcrossInf  selDev "+selDev);
					if (selDev != null){
						int count=selDev.length;
						while(count > 0){
							LOGGER.log(Level.FINER, " Val count {0} val{1}", new Object[]{(count-1), selDev[--count]});
						}

						infList=selDev[0];	
					}
				}
				LOGGER.finer("CSConfUpdate -  AcrossInf   "+infList);
				if (infList != null){
					String toSet=getSelectedInterface(infList);
					LOGGER.finer("CSConfUpdate -  AcrossInf  selDev toSet  "+toSet);
					if (toSet != null){
						attriMap.put("selDev",toSet);	
					}
				}
			}

			else if(chk.equalsIgnoreCase("AcrossBuss")){
				String infList = (String) attriMap.remove("selDev");
				LOGGER.finer("CSConfUpdate -  AcrossBuss  selDev "+infList);

				if (infList == null){
					String[] selDev=(String[])formParam.remove("selDev");
					LOGGER.finer("CSConfUpdate -  AcrossBuss  selDev 2 "+selDev);
					if (selDev != null){
						infList=selDev[0];	
					}

				}
				LOGGER.log(Level.FINER, " BussView SEle Dev is{0}", infList);
				if (infList != null){
					String toSet=getSelectedBussView(infList);
					LOGGER.finer("CSConfUpdate -  AcrossBuss  selDev toSet "+toSet);
					if (toSet != null){
						attriMap.put("selDev",toSet);	
					}
				}
			}
			else if(chk.equalsIgnoreCase("BulkIPUpload")){
				LOGGER.finer("BulkIPUpload ");
				handleBulkUpload(attriMap);
			}
			else if(chk.equalsIgnoreCase("userMgmt")){
				handleUserMgmt(formParam,attriMap);
				return ;
			}
			else if(chk.equalsIgnoreCase("deluserMgmt")){
				String uName = (String) attriMap.get("delUserName");
				long delUserID = getUserIDForUserName(uName);
				if(uName != null){
					Logger.getLogger(UpdateFormData.class.getName()).log(Level.INFO, "Deleting NFADE Central NOC user :"+uName);
					Criteria crit = new Criteria(new Column("AaaUser", "FIRST_NAME"), uName, QueryConstants.EQUAL);
		            crit = crit.and(new Criteria(new Column("AaaUser", "DESCRIPTION"), "NOC_USERDetails", QueryConstants.EQUAL));
		            DataAccess.delete("AaaUser", crit);
				}
				String delByuName = (String) attriMap.get("deletedByUserName");
				long delByUserID = getUserIDForUserName(delByuName);
				if(delByUserID != -1 && delUserID != -1){
					APIUtil.getInstance().updateUserIDForNotificationTemplate(delUserID, delByUserID);
					NetFlowExtendedUtil.getInstance().updateDeletedUserIDINNFA(delUserID, delByUserID);
				}
				return ;
			}else if(chk.equalsIgnoreCase("updateContactDetails")){
                handleUpdateContactDetails(formParam,attriMap);
                return ;
			}else if(chk.equalsIgnoreCase("roleMgmt")){
				NFAEEUserRoleUtil.getInstance().handleRoleMgmt(formParam,attriMap);
				return ;
			}else if("licChk".equalsIgnoreCase(chk)){
				if(formParam.containsKey("devicelist")){
					String[] infListStr = (String[])formParam.remove("devicelist");
					infListStr[0]=getSelectedInterface(infListStr[0],formParam.containsKey("isRequestFrom"));
					LOGGER.finer("CSConfUpdate - licChk infListStr "+infListStr[0]);
					if (infListStr[0] != null && !"-99".equalsIgnoreCase(infListStr[0])){
						formParam.put("devicelist",infListStr);
					}
					else{
						LOGGER.finer("CSConfUpdate - licChk infListStr retrning as null ");
						return;
					}
				}
			}
			else if(chk.equalsIgnoreCase("AcrossAP")){
				String apList = (String) attriMap.remove("selDev");
				LOGGER.finer("CSConfUpdate -  AcrossAP "+apList);
				if (apList == null){
					String[] selDev=(String[])formParam.remove("selDev");
					LOGGER.finer("CSConfUpdate -  AcrossAP  selDev "+selDev);
					if (selDev != null){
						int count=selDev.length;
						while(count > 0){
							LOGGER.log(Level.FINER, " Val count {0} val{1}", new Object[]{(count-1), selDev[--count]});
						}
						apList=selDev[0];	
					}
				}
				LOGGER.finer("CSConfUpdate -  AcrossAP   "+apList);
				if (apList != null){
					String toSet=getSelectedAP(apList);
					LOGGER.finer("CSConfUpdate -  AcrossInf  selDev toSet  "+toSet);
					if (toSet != null){
						attriMap.put("selDev",toSet);	
					}
				}
			}
			else if(chk.equalsIgnoreCase("AcrossWSG")){
				String wsgList = (String) attriMap.remove("selDev");
				LOGGER.finer("CSConfUpdate -  AcrossWSG "+wsgList);
				if (wsgList == null){
					String[] selDev=(String[])formParam.remove("selDev");
					LOGGER.finer("CSConfUpdate -  AcrossWSG  selDev "+selDev);
					if (selDev != null){
						int count=selDev.length;
						while(count > 0){
							LOGGER.log(Level.FINER, " Val count {0} val{1}", new Object[]{(count-1), selDev[--count]});
						}

						wsgList=selDev[0];	
					}
				}
				LOGGER.finer("CSConfUpdate -  AcrossWSG   "+wsgList);
				if (wsgList != null){
					String toSet=getSelectedWSG(wsgList);
					LOGGER.finer("CSConfUpdate -  AcrossWSG  selDev toSet  "+toSet);
					if (toSet != null){
						attriMap.put("selDev",toSet);	
					}
				}
			}
			else if("alarm".equalsIgnoreCase(chk)){
				String alarmEntity = (String) attriMap.remove("entity");
				alarmEntity = getSelectedAlarm(alarmEntity);
				if(alarmEntity==null){
					LOGGER.finer("CSConfUpdate - alarmEntity retrning as null ");
					return;
				}
				LOGGER.finer("CSConfUpdate - alarmEntity retrning as  "+alarmEntity + " attriMap :"+attriMap.keySet());
				attriMap.put("entity",alarmEntity);	
			}
		}
		// Every branch that did not return reaches here with its filtered maps.
		requestDataFromNewURL(url , formParam , method,attriMap);

	}

	/**
	 * Delegates with the login flag set to false.
	 */
	private void requestDataFromNewURL(String completeURL, HashMap formMap, String method, HashMap sessionMap) throws Exception {
		requestDataFromNewURL(completeURL, formMap, method, sessionMap, false);
	}
	
	/**
	 * Sends the form as a GET when the method is "GET" (any case) and as a POST for anything else,
	 * including null. A 200 response with isLoginPage "true" only has its stream closed; any other
	 * 200 body is logged line by line at INFO; other status codes just log the URL.
	 */
	private void requestDataFromNewURL(String completeURL, HashMap formMap, String method, HashMap sessionMap, boolean isFrmLogin) throws Exception {
		BufferedReader in = null;
		HTTPResponse rsp = null;

		String line="";
		Logger.getLogger(UpdateFormData.class.getName()).log(Level.FINER, " connecting to "+completeURL);
		NVPair header1 = new NVPair("reqFrm","CSConfUpdate");
		NVPair header2 = new NVPair("Referer",completeURL);
		NVPair header5 = new NVPair("apiKey",NFAEEConstants.collDetails.getApiKey());
		NVPair header3 = new NVPair("Accept-Language","en");
		NVPair header4 = new NVPair("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
		NVPair headers[] = {header1,header2,header3,header4,header5};
		// The API key travels both as a header and, when the maps are non-empty, as the first form
		// pair.
		NVPair[] formArr = getNVPairArrOfForm(formMap,sessionMap);
		if ("GET".equalsIgnoreCase(method)){
			rsp = HTTPUtil.getInstance().Get(null , completeURL , formArr , headers, contxt);
		}
		else {
			rsp = HTTPUtil.getInstance().Post(null , completeURL ,  formArr, headers, contxt);
		}

		int responseCode = rsp.getStatusCode();  
		if (responseCode == HttpURLConnection.HTTP_OK)
		{
			String isLoginPage = rsp.getHeader("isLoginPage");										
			if ("true".equals(isLoginPage)) {
				Logger.getLogger(UpdateFormData.class.getName()).log(Level.INFO, " isLoginPage and trying to loggin");
				closeResponseStream(rsp);
			} 

			else {
				in = new BufferedReader(new InputStreamReader(rsp.getInputStream(), "UTF-8"));
				while((line=in.readLine()) != null)
					LOGGER.info(line);
				in.close();

			}
		}
		else{
			LOGGER.severe("Error in processing the  URL "+completeURL);
		}

	}
	/**
	 * With both maps empty, the result is a single reqFrm pair. Otherwise it holds apiKey, then
	 * every value of every form array URL-decoded, falling back to the raw value if decoding
	 * fails, then the session attributes. Example: {"q": ["a%20b"]} yields apiKey plus q="a b".
	 */
	private NVPair[] getNVPairArrOfForm(HashMap paramMap, HashMap sessionMap) throws Exception
	{
        List formList = null;
        if(paramMap.size() == 0 && sessionMap.size() == 0){
			return  Codecs.query2nv("reqFrm=CSConfUpdate");
		}
       	formList = new ArrayList();
       	formList.add( new NVPair("apiKey",NFAEEConstants.collDetails.getApiKey()));
		for(Iterator paramItr = paramMap.keySet().iterator() ; paramItr.hasNext() ; )
		{
			String key = (String)paramItr.next();
			String val[] = (String[])paramMap.get(key);
			for(int i=0;i < val.length;i++)
			{
				String decryptVal=val[i];
				try{
					decryptVal = URLDecoder.decode(new String(val[i].getBytes("UTF-8")),"UTF-8");
					LOGGER.log(Level.FINE,"KEY utf-8 "+ val[i] +" decrypt val  new String(val[i].getBytes(UTF-8) "+ decryptVal+  " key "+key);
				}catch(Exception ex){
					LOGGER.log(Level.SEVERE, "Unable to DeCode for KEY {0} and its value is {1}", new Object[]{key, val[i]});
					ex.printStackTrace();
					decryptVal=val[i];
				}
		    	formList.add(new NVPair(key,decryptVal));
			}
		}
		if(sessionMap.size() > 0){
			for(Iterator paramItr = sessionMap.keySet().iterator() ; paramItr.hasNext() ; )
			{
				String key = (String)paramItr.next();
				Object obj = sessionMap.get(key);
				// Only null, Integer and String attributes are sent; others, such as the role-name
				// List, are skipped, and a null value becomes a pair with a null value.
				if( (obj == null) || (obj instanceof Integer) || (obj instanceof String) )
				{
					String val = "";
					if(obj instanceof Integer)
						val = ((Integer)obj).toString();
					else
						val = (String)obj;
					formList.add( new NVPair(key,val));
				}
			}
		}
        NVPair[] formArr = (NVPair[]) formList.toArray( new NVPair[formList.size()] );
        return formArr ;

	}

	/**
	 * Closes the body so it is released without being read; failures are printed and ignored.
	 */
	private void closeResponseStream(HTTPResponse rsp)
	{
		try
		{
			rsp.getInputStream().close();
		}
		catch(Exception e)
		{
            e.printStackTrace();
		}

	}
	/**
	 * Waits two minutes, then creates the csreporter account through handleUserAccount unless a
	 * user with that first name already exists. It then grants that login device access with the
	 * FullAccessAdmin role list. Errors are printed, and the result set, statement and connection
	 * are closed in finally.
	 */
	public void createUser()
	{
		LOGGER.info(" Create dummy User Account starts here :");
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			Thread.sleep(120000);
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery("Select * from AaaUser where FIRST_NAME='csreporter'");
			if(rs != null && rs.next()){
				// Logs the second column of the matching row before returning early.
				LOGGER.log(Level.INFO, " User already exists with name : {0}", rs.getString(2));
				return;
			}

			NFAEEUtil.getInstance().handleUserAccount();
			rs = stmt.executeQuery("Select LOGIN_ID from AaaLogin inner join AaaUser on (AaaUser.USER_ID = AaaLogin.USER_ID and FIRST_NAME='csreporter')");
			if(rs.next()){
				LOGGER.info("USER_ID ----------"+rs.getLong("LOGIN_ID"));
				RESTApiQueryUtil.getInstance().updateDevicesForUser(rs.getLong("LOGIN_ID"), false,null,null, Collections.singletonList("FullAccessAdmin"));
			}
			LOGGER.info("User account created successfully :");
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(rs != null)
					rs.close();
				if(stmt != null)
					stmt.close();
				if(conn != null)
					conn.close();
			}catch(Exception e){
				//Ignore
			}
		}
	}
	/**
	 * Posts the license file's XML to the local registerLicense endpoint through
	 * UpdateConfiguration. It does nothing until run has set isupdateStarted or when the license
	 * file is absent. "license" matches no doSubmit branch, so the form goes out unfiltered.
	 */
	public void applyLicense(){
		try{
			if(!isupdateStarted){
				Logger.getLogger(UpdateFormData.class.getName()).log(Level.INFO, " Tomcat Service is not started. We will apply only after Tomcat is started");
				return ;
			}
			if(!new File(NFAEEConstants.COLL_LICENSE_FILE).exists()){
				return ;
			}
			ConfigurationObject licMgmt = new ConfigurationObject();
			licMgmt.setURI("/api/json/admin/registerLicense");																																																		
			licMgmt.setMethod("POST");
			HashMap formParam = new HashMap();
			HashMap attParam = new HashMap();
			attParam.put("LicenceXML",sendLicenseXML(NFAEEConstants.COLL_LICENSE_FILE));
			attParam.put("sendConf","true");
			attParam.put("ApplyConfTo","license");
			licMgmt.setFormParams(formParam);
			licMgmt.setAttributeVal(attParam);
			UpdateConfiguration(licMgmt,-1L);
		}catch(Exception ex){
			Logger.getLogger(UpdateFormData.class.getName()).log(Level.SEVERE, " Unable to apply the license file", ex);
		}
	}
	/**
	 * Reads the whole file as UTF-8 in 1024-character chunks; on any failure it returns an empty
	 * string, so applyLicense still posts.
	 */
	private String sendLicenseXML(String fileName){
		FileInputStream is = null;
		try{
			is = new FileInputStream(fileName);
			byte[]  inbyte=new byte[is.available()];


			Writer writer = new StringWriter();
			char[] buffer = new char[1024];

			Reader reader = new BufferedReader(
				new InputStreamReader(is, "UTF-8"));

			int n;
			while ((n = reader.read(buffer)) != -1) 
			{
				writer.write(buffer, 0, n);
			}
			return writer.toString();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(is != null)
					is.close();
			}catch(Exception ec){
				ec.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Splits on the literal 9-character separator $###$###$ (quoted because $ is a regex
	 * metacharacter) and walks from the last ID to the first. It keeps IDs in the router range or
	 * known cloud region interfaces, then strips the trailing separator. Example: range 1-100,
	 * "5$###$###$900$###$###$12", 900 unknown, gives "12$###$###$5". No matches give "-99", a null
	 * list gives null, and a non-numeric ID throws NumberFormatException.
	 */
	public String getSelectedRouter(String infList)
	{
		LOGGER.fine("getSelectedRouter "+infList);
		if (infList != null)
		{
			String[] rightVal = infList.split(Pattern.quote("$###$###$"));
			StringBuilder newIDList = new StringBuilder();

			int count=rightVal.length;
			while(count > 0)
			{    
				int infID = Integer.parseInt(rightVal[--count]);
				LOGGER.finer(
					"NFAEEConstants.collDetails.getRouterStart() = " + NFAEEConstants.collDetails.getRouterStart()
					+"\n  NFAEEConstants.collDetails.getRouterEnd() ="
					+ NFAEEConstants.collDetails.getRouterEnd()
					+ " wait infID " + infID);
				if(infID >= NFAEEConstants.collDetails.getRouterStart() && infID <= NFAEEConstants.collDetails.getRouterEnd())
				{
					LOGGER.fine("getSelectedRouter selected infID "+infID);
					newIDList.append(infID).append("$###$###$");
				}else{
					if (CloudFlowUtil.getInstance().getRegionVsIntfList().containsKey(infID)) {
						newIDList.append(infID).append("$###$###$");
					}
				}
			}  

			if(newIDList.length() > 0)
			{
				LOGGER.fine("getSelectedRouter selected selInf "+newIDList.substring(0,newIDList.length()-9));
				return newIDList.substring(0,newIDList.length()-9);
			}
			LOGGER.fine("getSelectedRouter selected selInf -99");
			return  "-99";
		}
		LOGGER.fine("getSelectedRouter  returning null");
		return null;

	}

	/**
	 * Uses the interface-range rules rather than the router ones.
	 */
	public String getSelectedInterface(String infList)
	{
		return getSelectedInterface(infList,false);
	}
	/**
	 * Walks the comma list backwards, so the output order is reversed. Router mode keeps IDs in
	 * the router range or known cloud region interfaces. Otherwise it keeps IDs in the
	 * ID-generation range, the NWI range, or -1. Example: ID-gen 1-50 and "3,70,-1" give "-1,3". A
	 * blank list gives null, and no matches give "-99".
	 */
	public String getSelectedInterface(String infList,boolean isRequestFromRouter)
	{
		LOGGER.fine("getSelectedInterface "+infList);
		LOGGER.fine("isRequestFromRouter===== "+isRequestFromRouter);
		if (infList != null && !infList.trim().equals("")){
			String rightVal[] = infList.split(",");

			StringBuilder newIDList = new StringBuilder();
			int count=rightVal.length;
			while(count > 0)
			{
				int infID = Integer.parseInt(rightVal[--count]);
				LOGGER.fine("NFAEEConstants.collDetails.getRouterStart() = " 
					+ NFAEEConstants.collDetails.getRouterStart() 
					+ "\n  NFAEEConstants.collDetails.getRouterEnd() ="
					+ NFAEEConstants.collDetails.getRouterEnd()
					+ " wait infID " + infID );
				LOGGER.fine("NFAEEConstants.collDetails.getIdGenStart() = " 

					+ NFAEEConstants.collDetails.getIdGenStart()
					+ "\n  NFAEEConstants.collDetails.getIdGenEnd() ="
					+ NFAEEConstants.collDetails.getIdGenEnd()
					+ " wait infID " + infID );
				if(isRequestFromRouter){
					if (infID >= NFAEEConstants.collDetails.getRouterStart() && infID <= NFAEEConstants.collDetails.getRouterEnd()) {
						newIDList.append(infID).append(",");
					} else {
						if (CloudFlowUtil.getInstance().getRegionVsIntfList().containsKey(infID)) {
							newIDList.append(infID).append(",");
						}
					}
				}else{
					if((infID >= NFAEEConstants.collDetails.getIdGenStart() && infID <= NFAEEConstants.collDetails.getIdGenEnd()) || infID == -1 || (infID >= NFAEEConstants.collDetails.getNWIIdGenStart() && infID <= NFAEEConstants.collDetails.getNWIIdGenEnd()))
					{
						newIDList.append(infID).append(",");
					}
			}

		}

		if(newIDList.length() > 0)
		{
			LOGGER.fine("getSelectedInterface "+newIDList.substring(0,newIDList.length()-1));
			return newIDList.substring(0,newIDList.length()-1);

		}
		LOGGER.fine("getSelectedInterface -99");
		return  "-99";
	}
	LOGGER.fine("getSelectedInterface returns null");
	return null;
}

/**
 * Keeps access-point IDs in the ID-generation range, or -1, in reverse order; a blank list gives
 * null, no matches give "-99", and a non-numeric ID throws NumberFormatException.
 */
public String getSelectedAP(String apList)
{
	LOGGER.fine("getSelectedAP "+apList);
	if (apList != null && !apList.trim().equals("")){
		String rightVal[] = apList.split(",");

		StringBuilder newIDList = new StringBuilder();
		int count=rightVal.length;
		while(count > 0)
		{
			int apID = Integer.parseInt(rightVal[--count]);
			LOGGER.fine("NFAEEConstants.collDetails.getIdGenStart() = " 
				+ NFAEEConstants.collDetails.getIdGenStart()
				+ "\n  NFAEEConstants.collDetails.getIdGenEnd() ="
				+ NFAEEConstants.collDetails.getIdGenEnd()
				+ " wait apID " + apID );
		
			if((apID >= NFAEEConstants.collDetails.getIdGenStart() && apID <= NFAEEConstants.collDetails.getIdGenEnd()) || apID == -1)
			{
				newIDList.append(apID).append(",");
			}
			
		}

		if(newIDList.length() > 0)
		{
			LOGGER.fine("getSelectedAP "+newIDList.substring(0,newIDList.length()-1));
			return newIDList.substring(0,newIDList.length()-1);

		}
		LOGGER.fine("getSelectedAP -99");
		return  "-99";
	}
	LOGGER.fine("getSelectedAP returns null");
	return null;
}

/**
 * Any list whose text contains "-1" returns "-1" at once. With no SSID groups it returns "-99".
 * Otherwise it keeps available wireless groups in reverse order, so "4,7" with both available
 * gives "7,4".
 */
public String getSelectedWSG(String infList)
{
	LOGGER.fine("  getSelectedWSG "+infList);
	if(infList.contains("-1")){
		return "-1";
	}
	if (infList != null && !infList.trim().equals("")){
		if(!NetFlowUtil.getInstance().hasSSIDGrp()){
			LOGGER.fine("  getSelectedWSG  returns -99");
			return "-99"; 
		}
		String rightVal[] = infList.split(Pattern.quote(","));

		StringBuilder newIDList = new StringBuilder();
		int count=rightVal.length;
		while(count > 0)
		{
			String selVal = rightVal[--count];
			LOGGER.fine(" getSelectedWSG selVal "+selVal);
			if(NetFlowUtil.getInstance().isWSGAvailable(Integer.valueOf(selVal))){
				newIDList.append(selVal).append(",");
			}
		}
		if(newIDList.length() > 0){
			LOGGER.fine("  getSelectedWSG  returns -"+newIDList.substring(0,newIDList.length()-1));
			return newIDList.substring(0,newIDList.length()-1);

		}
		LOGGER.fine("  getSelectedWSG  returns -99");
		return  "-99";
	}
	LOGGER.fine("  getSelectedWSG  returns null");
	return null;
}
/**
 * Same rules as getSelectedWSG, with business views: "-1" anywhere short-circuits, no business
 * views gives "-99", and the available IDs come back reversed.
 */
public String getSelectedBussView(String infList)
{
	LOGGER.fine("  getSelectedBussView "+infList);
	if(infList.contains("-1")){
		return "-1";
	}
	if (infList != null && !infList.trim().equals("")){
		if(!NetFlowUtil.getInstance().hasBussnessView()){
			LOGGER.fine("  getSelectedBussView  returns -99");
			return "-99"; 
		}
		String rightVal[] = infList.split(Pattern.quote(","));

		StringBuilder newIDList = new StringBuilder();
		int count=rightVal.length;
		while(count > 0)
		{
			String selVal = rightVal[--count];
			LOGGER.fine(" getSelectedBussView selVal "+selVal);
			if(NetFlowUtil.getInstance().isBussViewAvailable(Integer.valueOf(selVal))){
				newIDList.append(selVal).append(",");
			}			
		}
		if(newIDList.length() > 0){
			LOGGER.fine("  getSelectedBussView  returns -"+newIDList.substring(0,newIDList.length()-1));
			return newIDList.substring(0,newIDList.length()-1);

		}
		LOGGER.fine("  getSelectedBussView  returns -99");
		return  "-99";
	}
	LOGGER.fine("  getSelectedBussView  returns null");
	return null;
}
/**
 * For each ID in BulIPList, taken last to first, it removes IPGSelInf_<id> and puts back the
 * filtered interface list, which may be "-99". An entry that was an empty string stays removed.
 * For example, "7,9" processes IPGSelInf_9 and then IPGSelInf_7.
 */
public void handleBulkUpload(HashMap attriMap){
	String ipList = (String)attriMap.get("BulIPList");
	if (ipList != null && !"".equals(ipList)){
		String idList[] = ipList.split(",");
		int count=idList.length;
		while(count > 0){
			String infid = (String) attriMap.remove("IPGSelInf_"+idList[--count]);
			if (infid != null && !"".equals(infid)){
				String availInf = getSelectedInterface(infid);
				attriMap.put("IPGSelInf_"+idList[count],availInf);
			}
		}
	}
}
/**
 * Builds the NOC\-prefixed login name from the domain, user name and authentication method, which
 * defaults to "local". Contact fields come from the first element of each form array, defaulting
 * to empty. The role names are checked before handleUserForColl creates or updates the user, and
 * failures are logged with the inputs.
 */
public void handleUserMgmt(HashMap formMap,HashMap attriMap){
	String uName = null;
	Properties contactProps = new Properties();
	List<String> roleList = null;
	try{
		String domainName = formMap.containsKey("domainName") ? ((String[])formMap.get("domainName"))[0] :null;
		String usName = formMap.containsKey("userName") ? ((String[])formMap.get("userName"))[0] :null;
		String authMethod = formMap.containsKey("authentication") ? ((String[])formMap.get("authentication"))[0] : "local";
		uName = "NOC\\"+NFAEEUtil.getInstance().getUserName(domainName,usName,authMethod);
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
		contactProps.put("reqFromCentral","true");
		roleList =(List<String>) attriMap.get("NFADECSRoleNamesList");
		NFAEEUserRoleUtil.getInstance().checkAndUpdateCustomRoleNames(roleList);
		NFAEEUtil.getInstance().handleUserForColl(uName,contactProps,roleList,null);
	}catch(Exception ex){
		LOGGER.log(Level.INFO, "Add/Update NOC CS user failed for {0}, {1}, {2} ", new Object[]{uName,contactProps,roleList});
		ex.printStackTrace();
	}
}

    /**
     * Works like handleUserMgmt, but reads phoneNumber and mobileNumber into landLine and mobileNo
     * and sets no SMS or Twitter fields. When newUserName is given, it builds the prefixed new
     * name so handleUserForColl can rename the user.
     */
    public void handleUpdateContactDetails(HashMap formMap,HashMap attriMap){
        String uName = null;
        String newUserName = null;
        Properties contactProps = new Properties();
        List<String> roleList = null;
        try{
            String domainName = formMap.containsKey("domainName") ? ((String[])formMap.get("domainName"))[0] :null;
            String usName = formMap.containsKey("userName") ? ((String[])formMap.get("userName"))[0] :null;
            String authMethod = formMap.containsKey("authentication") ? ((String[])formMap.get("authentication"))[0] : "local";
            uName = "NOC\\"+NFAEEUtil.getInstance().getUserName(domainName,usName,authMethod);
            if(formMap.containsKey("emailId")){
                contactProps.setProperty("emailId",((String[])formMap.get("emailId"))[0]);
            }else{
                contactProps.setProperty("emailId","");
            }
            if(formMap.containsKey("phoneNumber")){
                contactProps.setProperty("landLine",((String[])formMap.get("phoneNumber"))[0]);
            }else{
                contactProps.setProperty("landLine","");
            }
            if(formMap.containsKey("mobileNumber")){
                contactProps.setProperty("mobileNo",((String[])formMap.get("mobileNumber"))[0]);
            }else{
                contactProps.setProperty("mobileNo","");
            }
            contactProps.put("reqFromCentral","true");
            if(formMap.containsKey("newUserName")){
                newUserName = "NOC\\" + NFAEEUtil.getInstance().getUserName(domainName,((String[])formMap.get("newUserName"))[0],authMethod);
                LOGGER.log(Level.INFO, "Updating NewUserName {0} for {1}", new Object[]{newUserName, uName});
            }
            roleList = (List<String>) attriMap.get("NFADECSRoleNamesList");
            NFAEEUserRoleUtil.getInstance().checkAndUpdateCustomRoleNames(roleList);
            NFAEEUtil.getInstance().handleUserForColl(uName,contactProps,roleList,newUserName);
        }catch(Exception ex){
            LOGGER.log(Level.INFO, "handleUpdateContactDetails NOC CS user failed for {0}, {1}, {2} ", new Object[]{uName,contactProps,roleList});
            ex.printStackTrace();
        }
    }

	/**
	 * Queries Alert rows whose ENTITY is in the comma list and joins their ENTITY values in the
	 * order the DataObject returns them. A value appears once per matching row. It returns null
	 * for a blank list, no matching rows, or a query failure, and doSubmit treats null as drop.
	 */
	public String getSelectedAlarm(String entityList){
		StringBuilder selAlarmEntity = new StringBuilder();
		String tblName = "Alert";
		LOGGER.finer("getSelectedalarm "+entityList);	
		if (entityList != null && !entityList.trim().equals("")){
			String entityArr[] = entityList.split(",");
			SelectQuery sq = new SelectQueryImpl(new Table(tblName));
			sq.addSelectColumn(new Column(tblName, "*"));
			sq.setCriteria(new Criteria(new Column(tblName, "ENTITY"), entityArr, QueryConstants.IN));
			try{
				DataObject dObj = DataAccess.get(sq);
				Iterator itr = dObj.getRows(tblName);
	        	while (itr.hasNext())
	        	{
		        	Row row = (Row) itr.next();
		        	selAlarmEntity.append((String)row.get("ENTITY")).append(",");
	        	}
			}
			catch(Exception e){
				e.printStackTrace();
				return null;
			}
			if(selAlarmEntity.toString().isEmpty()){
				return null;
			}
			return selAlarmEntity.substring(0, selAlarmEntity.length() - 1);
		}
		return null;
	}

	/**
	 * Makes the next run pass perform the FOS check after its poll.
	 */
	public void setIsUpdateFosVip(boolean update){
		isUpdateFosVip = update;
	}

/**
 * Name of the NFA system property that gates the full user resync.
 */
private final String nfade_UpdateCentralUsersInCollector = "NFADE_UpdateCentralUsersInCollector";
/**
 * Acts only when the property is "true": it deletes every NOC_USERDetails user, fetches the users
 * again from the server, then sets the property to "false". If any step throws, the property is
 * not reset, so the resync runs again on the next process start.
 */
public void deleteAndAddUserInfo(){
	try{
		String userUpdateProperty = NetFlowUtil.getInstance().getNFASystemProperty("Application", nfade_UpdateCentralUsersInCollector);
		if(StringUtils.isBlank(userUpdateProperty) || !Boolean.parseBoolean(userUpdateProperty)){
			return;
		}
		LOGGER.log(Level.INFO, "Deleting all NFADE Central NOC user details");
		Criteria crit = new Criteria(new Column("AaaUser", "DESCRIPTION"), "NOC_USERDetails", QueryConstants.EQUAL);
        DataAccess.delete("AaaUser", crit);
        
        LOGGER.log(Level.INFO, "Adding all NFADE Central NOC user details");
        ConfRequestor.updateUserDetails();
        
        LOGGER.log(Level.INFO, "Updating Systemproperty : NFADE_UpdateCentralUsersInCollector with false");
        NetFlowUtil.getInstance().updateSystemProp(nfade_UpdateCentralUsersInCollector, "false");
	}catch(DataAccessException e){
		e.printStackTrace();
	}catch(Exception e){
		e.printStackTrace();
	}
}

    /**
     * Returns the USER_ID of the first AaaUser row with this first name, or -1 when the DataObject
     * is null or any exception occurs.
     */
    private long getUserIDForUserName(String centralUName)
	{
		try{
			SelectQueryImpl selQuery = new SelectQueryImpl(new Table("AaaUser"));
			selQuery.addSelectColumn(new Column("AaaUser", "*"));
	        selQuery.setCriteria(new Criteria(new Column("AaaUser", "FIRST_NAME"), centralUName, QueryConstants.EQUAL));
	        DataObject dObj = DataAccess.get(selQuery);
	        if(dObj == null){
	        	return -1;
	        }
	        Row userRow = dObj.getFirstRow("AaaUser");
	        return (long)userRow.get("USER_ID");
		}catch(Exception e){
        	e.printStackTrace();
		}
        return -1;
	}

    /**
     * Fetches central user details again after a user is created there; failures are printed and
     * ignored.
     */
    public void updateUserDetailsForNewlyCreatedUser(){
    	try{
			LOGGER.log(Level.INFO, "Adding newly created NOC user from NFADE Central");
            ConfRequestor.updateUserDetails();
		}catch(Exception e){
			e.printStackTrace();
		}	
    }
}
