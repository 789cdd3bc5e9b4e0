/*
 * Registers this collector with a central server over HTTPS, then pulls its configuration,
 * license, API key, user roles and group settings from that server. getBasicDetails stores the
 * collector ID and unique ID in the shared NFAEEConstants.collDetails and marks the collector
 * connected. The other request methods send those two values back as COLLECTOR_ID and UNIQUE_ID
 * headers. Each method opens a connection through NFAEEUtil and retries the connect once on
 * failure, then hands headers or body to persistence, BasicConfHandler, NetFlowUtil and the user
 * and API key utilities. The static isSyncupinProcess flag stops a second across-probe sync from
 * starting while one is running.
 */
package com.adventnet.nfaee.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nfaee.meta.URLCatalog;
import com.adventnet.nfaee.util.BasicConfHandler;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUserRoleUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class ConfRequestor {

    private static final Logger LOGGER = Logger.getLogger(ConfRequestor.class.getName());
	/**
	 * Set to true by getDefaultDetails for the length of an across-probe sync and cleared in its
	 * finally block. While it is true, a sync not started from an update is turned away with the
	 * collSyncProgress message key.
	 */
	public static boolean isSyncupinProcess =  false;
    
	/**
	 * This method will send the request to central server for initial configuration details. 
	 * @throws Exception
	 */
    public void getBasicDetails(Properties collprops) throws Exception {
        // The streams and the connection are declared outside the try so that the finally block
        // can close them on every exit path.
        InputStream confStream = null;
        FileOutputStream fout = null;
        URL url =null;
        HttpsURLConnection connection = null;
		try {
			//			set custom hostname verifier
			NFAEEInitialize.getInstance().setHostNameVerifier();
			// Builds the query suffix for the basic-conf URL. DELTA_VAL carries the local clock in
			// milliseconds, and HAS_PROXY starts false and is flipped by a string replace when a
			// proxy is enabled, giving for example &HAS_PROXY=true&DELTA_VAL=<millis>.
			String urltoApp = "&HAS_PROXY=false&DELTA_VAL="+ System.currentTimeMillis();
			if(ProxyUtil.getInstance().isProxyEnabled()) {
				urltoApp = urltoApp.replace("HAS_PROXY=false", "HAS_PROXY=true");
			}
			// A non-empty collprops means this collector was registered before, so the server is
			// asked for the old configuration, and the same check inside the loop sends the old
			// collector ID and unique ID as headers.
			if (collprops != null && collprops.size()>0) {
				urltoApp = urltoApp + "&GET_OLDCONF=true";
			}
            url =new URL(URLCatalog.getInstance().getBasicConfURL()+urltoApp);
            LOGGER.log(Level.FINER," ConfRequestor.getBasicDetails : URL for Connecting Reporting Server : {0}", url);
            int responseCode = -1;
            // Makes at most two attempts. The first exception bumps i to 1 and loops again, a
            // second exception disconnects and rethrows, and any attempt that gets a response code
            // breaks out. A non-200 code is not retried; it is handled after the loop.
            for(int i=0;;) {
                try {
                    connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
					if (collprops != null && collprops.size()>0) {
		                // Once collprops is non-empty, both COLLECTOR_ID and UNIQUE_ID must be
		                // present in it, since trim is called directly on the getProperty results.
		                connection.setRequestProperty("OLD_COLLID", collprops.getProperty("COLLECTOR_ID").trim());
		                connection.setRequestProperty("UNIQUE_ID", collprops.getProperty("UNIQUE_ID").trim());
					}
                    connection.setRequestProperty("authKey", NFAEEConstants.centralInstallationKey);//Collector Key
                    connection.setRequestMethod("POST");
                    connection.connect();
                    responseCode = connection.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        LOGGER.info("The request processed by server for sending initial conf");
                    }
                    LOGGER.log(Level.FINER, "the https response code is:{0}", responseCode);
                }
                catch(Exception exc) {
                    if(i == 0) {
                        i++;
                    }
                    else {
                        connection.disconnect();
                        throw exc;
                    }
                    continue;
                }
                break;
            }
            LOGGER.log(Level.INFO, "ConfRequestor: response code == "+responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Boolean.valueOf returns false for a missing header, so an absent IS_COMPATIBLE
                // counts as incompatible and the JVM exits with status 100. The build number is
                // fetched only for the log line.
                boolean is_Compatible = Boolean.valueOf(connection.getHeaderField("IS_COMPATIBLE")).booleanValue();
                if (!is_Compatible) {
                    int buildNumber = connection.getHeaderFieldInt("CS_Build_Number",-1);
                    LOGGER.log(Level.INFO, "Central build number is {0}. The Collector build number is not equal to Central build number, Hence existing the collector installation", buildNumber);
					System.exit(100);
                }
            	
            	// As with compatibility, a missing IS_AUTHENTICATED_REQ header counts as false and
            	// aborts registration with an exception.
            	boolean isAuthenticatedReq = Boolean.valueOf(connection.getHeaderField("IS_AUTHENTICATED_REQ")).booleanValue();
            	if (!isAuthenticatedReq) {
            		LOGGER.log(Level.INFO, "Incompatible collector request is orginated..!! ", url);
            		throw new Exception("Incompatible collector request is orginated");
            	}
                
                // getHeaderFieldInt falls back to -1 when the ID header is missing or not a
                // number, and -1 is taken as a failed registration.
                int collID = connection.getHeaderFieldInt("ID",-1);
                LOGGER.log(Level.INFO, "Collector ID:{0}", collID);
                
                if(collID == -1) {
                    LOGGER.log(Level.INFO, "Collector is not able to contact the Server at {0}", url);
                    throw new Exception("Collector unable to get the Config details from Server");
                }
                NFAEEUtil.setIsConnected(true);//will make the connected to server as true
                //it will notify all the threads which are waiting for this notification.
                try{
                    // Threads waiting on NFAEEConstants.connectedtoCS are woken only after the
                    // compatibility, authentication and ID checks pass. Any exception from the
                    // notify is ignored.
                    synchronized (NFAEEConstants.connectedtoCS) {
                        NFAEEConstants.connectedtoCS.notifyAll();
                    }
                }
                catch(Exception e){}
                
                //adding delta value to collector properties so that it can be applied further
                long deltaVal = Long.parseLong(connection.getHeaderField("DELTA_TIME"));
				// Long.parseLong above throws NumberFormatException when DELTA_TIME is absent.
				// That ends the method through the outer catch after the collector has already
				// been marked connected.
				LOGGER.log(Level.INFO, "Delta Value obtained is {0}",deltaVal);

                //Add entry to persistence with collector details
                
                //Collector details
                String uniqID = connection.getHeaderField("UNIQUE_ID");
                // Numeric headers below default to -1 when missing, while string headers such as
                // the name, user name, password and API key come back null.
                String collName = connection.getHeaderField("Collector_Name");
				int state = connection.getHeaderFieldInt("State",-1);
				int routStId = connection.getHeaderFieldInt("Router_start_id",-1);
				int routEdId = connection.getHeaderFieldInt("Router_end_id",-1);
				int idGenStId = connection.getHeaderFieldInt("IDGen_start_id",-1);
				int idGenEdId = connection.getHeaderFieldInt("IDGen_end_id",-1);
                String username = connection.getHeaderField("COLL_USER_NAME");
                String passwd = connection.getHeaderField("COLL_PASSWORD");
				int nwiIdGenStId = connection.getHeaderFieldInt("NWI_IDGen_start_id", -1);
				int nwiIdGenEdId = connection.getHeaderFieldInt("NWI_IDGen_end_id", -1);
				String apiKey = connection.getHeaderField("APIKEY");                
				LOGGER.log(Level.INFO, "New Collector added with collector details as "+NFAEEConstants.collDetails.toString());

                //updating the collector details with obtained values from the HTTPS connection
                NFAEEConstants.collDetails.setCollID(collID);
                // collDetails is the shared in-memory copy that the other request methods read
                // their COLLECTOR_ID and UNIQUE_ID headers from, so it is filled before anything
                // is persisted.
                NFAEEConstants.collDetails.setRouterStart(routStId);
                NFAEEConstants.collDetails.setRouterEnd(routEdId);
                NFAEEConstants.collDetails.setIdGenStart(idGenStId);
                NFAEEConstants.collDetails.setIdGenEnd(idGenEdId);
                NFAEEConstants.collDetails.setUniqueID(uniqID);
				NFAEEConstants.collDetails.setState(state);
                NFAEEConstants.collDetails.setUserName(username);
                NFAEEConstants.collDetails.setPassword(passwd);
				NFAEEConstants.collDetails.setApiKey(apiKey);
				NFAEEConstants.collDetails.setNWIIdGenStart(nwiIdGenStId);
				NFAEEConstants.collDetails.setNWIIdGenEnd(nwiIdGenEdId);
                // A fresh DataObject carries a single Collector_Properties row that mirrors the
                // header values. The collector name is persisted here but not kept in collDetails.
                DataObject dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();
                
                Row collpropsrow = new Row("Collector_Properties");
                collpropsrow.set("COLLECTOR_ID", collID);
                collpropsrow.set("UNIQUE_ID", uniqID);
		        collpropsrow.set("COLLECTOR_NAME", collName);
		        collpropsrow.set("STATE", state);
		        collpropsrow.set("ROUTER_START_ID", routStId);
		        collpropsrow.set("ROUTER_END_ID", routEdId);
		        collpropsrow.set("IDGEN_START_ID", idGenStId);
		        collpropsrow.set("IDGEN_END_ID", idGenEdId);
                collpropsrow.set("USER_NAME", username);
                collpropsrow.set("PASSWORD", passwd);
                collpropsrow.set("APIKEY", apiKey);
				collpropsrow.set("NWI_IDGEN_START_ID", nwiIdGenStId);
				collpropsrow.set("NWI_IDGEN_END_ID", nwiIdGenEdId);
                dataObject.addRow(collpropsrow);
                
                //Updating the delta value with collector properties object
                NFAEEUtil.getInstance().updateDelta(deltaVal);
                
                //adding the data object to the persistence
                dataObject = NetFlowPersistenceRemote.getPersistence().add(dataObject);
                
                //calling the update delta here so that for cases like collector restarts delta will be updated correctly
                NFAEEUtil.getInstance().updateDelta(deltaVal);
                LOGGER.log(Level.INFO, "New Collector added with collector details as "+NFAEEConstants.collDetails.toString());
                LOGGER.log(Level.FINEST, "dataObject added  and the value "+dataObject);
                
				//creating the user accounts
				NFAEEUtil.getInstance().handleUserAccount();

				// Runs after handleUserAccount. getUserID maps an unknown user name to 0, so in
				// that case the key is registered against user ID 0.
				new APIKeyGenerator().addAPIKey(getUserID(username) , apiKey, -1);
                
                // LAST_CONF_ID is parsed with Long.parseLong, so a missing header throws. A value
                // of -1 means there is no configuration ID to record; any other value updates both
                // the persisted ID and UpdateFormData.lastConfID.
                long confID = Long.parseLong(connection.getHeaderField("LAST_CONF_ID"));
                if (confID != -1)
                {
                    NFAEEUtil.getInstance().updateLastConfID(confID);
                    UpdateFormData.lastConfID=confID;
                }
                
                boolean has_Config = Boolean.valueOf(connection.getHeaderField("HAS_CONFIGURATION")).booleanValue();
                boolean has_OldConfig = Boolean.valueOf(connection.getHeaderField("HAS_OLDCONFIGURATION")).booleanValue();
                // When the caller passed null, the new Properties is local to this call, so the
                // flags written below only steer the reload branch further down. A caller-supplied
                // object is updated in place.
                if (collprops == null) {
                	collprops = new Properties();
                }
                // With no old configuration on the server, the new IDs are stored under the same
                // keys this method reads when it sends OLD_COLLID and UNIQUE_ID.
                if(!has_OldConfig) {
                	collprops.setProperty("COLLECTOR_ID",String.valueOf(collID));
                	collprops.setProperty("UNIQUE_ID",uniqID);
                	collprops.setProperty("HAS_OLDCONFIGURATION","false");
                }
                else
                	collprops.setProperty("HAS_OLDCONFIGURATION", "true");
                if(has_Config) {
                    // The response body is the configuration archive. It is copied 512 bytes at a
                    // time into a .zip under RUN_TIME_CONF named by getDateFormat, and both
                    // streams are closed before BasicConfHandler reads the file.
                    confStream = connection.getInputStream();
					String config_File = NFAEEConstants.RUN_TIME_CONF + File.separator +NFAEEUtil.getInstance().getDateFormat() + ".zip";
                    fout = new FileOutputStream(config_File);
                    byte[] bytes = new byte[512];
                    int i;
                    while((i=confStream.read(bytes)) != -1)
                    {
                        fout.write(bytes,0,i);
                        fout.flush();
                    }
                    //closing the streams
                    confStream.close();
                    fout.close();
                    LOGGER.log(Level.INFO, "Received basic configuration from Server as:{0}", config_File);
                    //Populate Flow settings
                    new BasicConfHandler().populateTable(config_File, collID, true);
                    
                    //Handling Group Conf
                    try{
                        // Reload failures are logged and swallowed, so a registration that already
                        // stored its row and configuration still returns normally. The cache,
                        // interface speed and collector config reloads run only when the server
                        // reported old configuration.
                        NetFlowUtil.getInstance().reloadAllAcrossConfig();
                        if(Boolean.parseBoolean(collprops.getProperty("HAS_OLDCONFIGURATION"))) {
                        	NetFlowUtil.getInstance().populateCache();
                        	NetFlowUtil.populateIntOutSpeed();
                        	NetFlowUtil.getInstance().reloadCollectorConfig();
                        }
                    }
                    catch(Exception rex) {
                        rex.printStackTrace();
                        LOGGER.severe(" Exception while handling Group Config");
                    }
                }
                connection.disconnect();
            }
            else {
                LOGGER.log(Level.INFO, "INVALID RESPONSE CODE ");
                // A non-200 answer is turned into an exception, which the outer catch logs with
                // the URL and rethrows unchanged.
                throw new Exception("Central Server answered the registration with response code " + responseCode);
            }
        }
		catch(Exception e) {
            LOGGER.log(Level.SEVERE, "The URL is:{0}",url);
			e.printStackTrace();
			throw e;
		}
		finally{
			try{
				if(fout!= null) fout.close();
				if(confStream != null) confStream.close();
                connection.disconnect();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Pulls the across-probe configuration from the central server and returns a message key for
	 * the outcome. With isFromUpdate false it first checks compatibility, connection and a running
	 * sync, and returns the matching key instead of syncing. Calls from an update skip those
	 * checks and only raise the flag.
	 */
	public String getDefaultDetails(boolean isFromUpdate) throws Exception
	{
		if(!isFromUpdate) {
	    	if(!NFAEEConstants.isCompatible)
	    	{
	    	    LOGGER.severe(" Collector is Not Compatible to Central Server : Across Probe Conf cannot be updaed ");
	    	    return "nfade.audit.Collector.imcompatible";
	    	}
	    	if(!NFAEEUtil.isConnected())
	    	{
	    		LOGGER.severe("Unable to connect to Central Server : Across Probe Conf cannot be updaed ");
	    		return "nfade.audit.Collector.centralServerDown";
	    	}
	    	if(isSyncupinProcess)
	    	{
	    		return "nfade.audit.Collector.collSyncProgress";
	    	}
			// The flag is raised before the request. The finally block clears it as well as the
			// line before the return, so an exception does not leave later syncs blocked.
			isSyncupinProcess = true;
		}
		else {
			isSyncupinProcess =  true;
		}
        InputStream confStream = null;
        FileOutputStream fout = null;
        URL url =null;
		try {
            url =new URL(URLCatalog.getInstance().getAcrossProbeConfURL());
            HttpsURLConnection connection = null;
            // Uses the same two-attempt loop as registration, but the response code check comes
            // after the inner try, so a non-200 answer fails at once without a retry.
            for(int i=0;;) {
                try {
                    connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
                    connection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
                    connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
                    connection.setRequestMethod("POST");
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        LOGGER.info("The request processed by server for sending initial conf");
                    }
                    LOGGER.log(Level.FINE, "the https response code is:{0}", responseCode);
                }
                catch(Exception exc) {
                    if(i == 0) {
                        i++;
                    }
                    else {
                        connection.disconnect();
                        throw exc;
                    }
                    continue;
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new Exception("Central Server answered the across probe conf request with response code " + connection.getResponseCode());
                }
                boolean has_Config = Boolean.valueOf(connection.getHeaderField("HAS_CONFIGURATION")).booleanValue();
                if(has_Config) {
                    confStream = connection.getInputStream();
                    // Unlike the registration file, this one gets a CONF_ prefix and no extension,
                    // and the body is copied in 256-byte chunks.
                    String config_File = NFAEEConstants.RUN_TIME_CONF+ File.separator +"CONF_"+NFAEEUtil.getInstance().getDateFormat();
                    fout = new FileOutputStream(config_File);
                    byte[] bytes = new byte[256];
                    int i1;
                    while((i1=confStream.read(bytes)) != -1) {
                        fout.write(bytes,0,i1);
                        fout.flush();
                    }
                    //closing the streams
                    confStream.close();
                    fout.close();
                    LOGGER.log(Level.INFO, "Received basic configuration from Server as:{0}", config_File);
                    try {
                    	// Holding UpdateFormData.updateMonitor keeps the table populate, the
                    	// LAST_CONF_ID update and the reload together as one step against other
                    	// code that locks the same monitor.
                    	synchronized (UpdateFormData.updateMonitor) {
                    		new BasicConfHandler().populateTable(config_File, NFAEEConstants.collDetails.getCollID());
                            // This parse runs inside the guarded try, so a missing LAST_CONF_ID is
                            // logged as a group config error and the method still returns the
                            // success key.
                            long confID = Long.parseLong(connection.getHeaderField("LAST_CONF_ID"));
                            if (confID != -1)
                            {
                                NFAEEUtil.getInstance().updateLastConfID(confID);
                                UpdateFormData.lastConfID=confID;
                            }
                    		NetFlowUtil.getInstance().reloadAllAcrossConfig();
                    	}
                    }
                    catch(Exception rex) {
                        rex.printStackTrace();
                        LOGGER.severe(" Exception while handling Group Config");
                    }
                    connection.disconnect();
                }
                // Without HAS_CONFIGURATION nothing is downloaded, the loop ends, and the success
                // key is still returned.
                break;
            }
        }
		catch(Exception e)
		{
            LOGGER.severe("The URL is:"+url);
			e.printStackTrace();
			throw e;
		}
		finally   {
			try{
				// Clearing the flag here covers the exception path; the assignment after this
				// block repeats it for the normal path.
				isSyncupinProcess =  false;
				if(fout!= null)  fout.close();
				if(confStream != null) confStream.close();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		isSyncupinProcess =  false;
		return "nfade.audit.Collector.syncSucess";		
	}

	/**
	 * Downloads the license from the central server, overwrites AdventnetLicense.xml with it, and
	 * returns that file's path. The response code is only logged; for an error status
	 * HttpURLConnection's getInputStream throws an IOException, which the outer catch logs and
	 * rethrows.
	 */
	public String getLicense() throws Exception
	{
        InputStream confStream = null;
        FileOutputStream fout = null;
        URL url =null;
		try {
            url =new URL(URLCatalog.getInstance().getLicenseURL());
            HttpsURLConnection connection = null;
            // Only the connect is retried. A failure while copying the body goes straight to the
            // outer catch.
            for(int i=0;;) {
                try {
                    connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
                    connection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
                    connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
                    connection.setRequestMethod("POST");
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        LOGGER.info("The request processed by server for sending initial conf");
                    }
                    LOGGER.log(Level.INFO, "the https response code is:{0}", responseCode);
                }
                catch(Exception exc) {
                    if(i == 0) {
                        i++;
                    }
                    else {
                        connection.disconnect();
                        throw exc;
                    }
                    continue;
                }
                confStream = connection.getInputStream();
                // The path is built from the server.home system property; for example /opt/app
                // gives /opt/app/bin/license/AdventnetLicense.xml when the separator is a slash.
                String config_File = System.getProperty("server.home") + File.separator + "bin" + File.separator + "license"  + File.separator + "AdventnetLicense.xml";
                fout = new FileOutputStream(config_File);
                byte[] bytes = new byte[256];
                int i1;
                while((i1=confStream.read(bytes)) != -1) {
                    fout.write(bytes,0,i1);
                    fout.flush();
                }
             //closing the streams
                    confStream.close();
                    fout.close();
                    LOGGER.log(Level.INFO, "Received basic configuration from Server as:{0}", config_File);
                    connection.disconnect();
                    return config_File;
            }
        }
		catch(Exception e)
		{
            LOGGER.log(Level.INFO, "The URL is:{0}",url);
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try{
				if(fout!= null) {
					fout.close();
				}
				if(confStream != null) {
					confStream.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns 0 instead of null when no user ID is known for the name, so the result can go
	 * straight to APIKeyGenerator as a primitive long.
	 */
	private  long getUserID(String uName){
		Long userId = MickeyLiteUtil.getUserId(uName);
		return userId==null?0L:userId;
	}
	/**
	 * Reads the user's current API key from the userIdcache entry keyed by user ID and returns an
	 * empty string when there is no entry. regenerateApiKey relies on that empty string to choose
	 * between adding and updating a key.
	 */
	public String getApiKey(String name){
		String apiKey="";
		long userId = MickeyLiteUtil.getUserId(name);
		OpManagerAPICache apicache=(OpManagerAPICache)(ITOMCacheUtil.getInstance().get("userIdcache", userId));  	
		if(apicache!=null){
			apiKey=apicache.getAPIKey();
		}
		return apiKey;
	}
	/**
	 * Asks the central server for a new API key and unique ID, stores both in
	 * Collector_Properties, the API key store and collDetails, and returns a status message. On a
	 * non-collector installation it returns an explanatory message without contacting the server.
	 */
	public String regenerateApiKey(boolean isUpdate) throws Exception
	{
		 if(!NFAEEUtil.getInstance().isCollectorServer()){
			 String msg = "It's not a NFA DE Collector installation, can't generate csreporter apikey";
				LOGGER.info(msg);
				return msg;
		 }
	     URL url =null;
	     HttpsURLConnection connection = null;
		 String newApikey = null;
		 String username = null;

		 try {
		  url =new URL(URLCatalog.getInstance().getCollectorApiKey());
		  for(int i=0;;) {
	         try {
	           connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
	           connection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
	           connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
	           connection.setRequestMethod("POST");
	           connection.connect();
	           int responseCode = connection.getResponseCode();
	           if(responseCode == HttpURLConnection.HTTP_OK) {
	                LOGGER.info("The request processed by server for regenerating ApiKey");
	           }
	           LOGGER.log(Level.INFO, "the https response code is:{0}", responseCode);
	         }
	         catch(Exception exc) {
	           if(i == 0) {
	             i++;
	           }
	           else {
	             connection.disconnect();
	             throw exc;
	           }
	           continue;
	         }
	         // A non-200 answer is not retried. It throws from outside the inner try, and the
	         // finally block disconnects.
	         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	           throw new Exception("Central Server answered the ApiKey request with response code " + connection.getResponseCode());
	         }
	         // Missing headers come back null and are written as they are to the table and to
	         // collDetails.
	         newApikey = connection.getHeaderField("NEWAPIKEY");
	         String newUniqueID = connection.getHeaderField("NEWUNIQUE_ID");
             username = connection.getHeaderField("COLL_USER_NAME");
             // updating collectorproperties table
		      UpdateQueryImpl upQry = new UpdateQueryImpl("Collector_Properties");
			  upQry.setCriteria(new Criteria(new Column("Collector_Properties", "COLLECTOR_ID"),
			    		NFAEEConstants.collDetails.getCollID(), QueryConstants.EQUAL));
			  upQry.setUpdateColumn("APIKEY", newApikey);
			  upQry.setUpdateColumn("UNIQUE_ID", newUniqueID);
			  NetFlowPersistenceRemote.getPersistence().update(upQry);
			  APIKeyGenerator apiGen = new APIKeyGenerator();
			  String apikey = getApiKey(username);
			  // An explicit isUpdate or an existing cached key means the key is updated in place.
			  // It is added as new only when neither holds, which is the case where getApiKey
			  // returned an empty string.
			  if(isUpdate || !"".equalsIgnoreCase(apikey)){
				  apiGen.updateAPIKey(getUserID(username) , newApikey, -1);
			  }
			  else {
				  apiGen.addAPIKey(getUserID(username) , newApikey, -1);
			  }
			  // The in-memory copy changes only after the table and key store calls succeed. A
			  // failure above leaves collDetails holding the old key and unique ID, which later
			  // requests keep sending.
			  NFAEEConstants.collDetails.setApiKey(newApikey);
			  NFAEEConstants.collDetails.setUniqueID(newUniqueID);

              connection.disconnect();
			  NFAEEUtil.getInstance().changeAPIKEYProperty();
			  return "csreporter ApiKey Generated Successfully";
         }
	   }
	   catch(Exception e) {
		   LOGGER.log(Level.INFO, "The URL is:{0}",url);
	       e.printStackTrace();
	       throw e;
	   }
	   finally{
	     try{
	         connection.disconnect();
	      }
		  catch(Exception e) {
	        e.printStackTrace();
		  }
	   }
	}

	/**
	 * Fetches custom role definitions and NOC user details from the central server as serialized
	 * Java objects and applies them. Failures are logged with the URL and rethrown.
	 */
	public static void updateUserDetails() throws Exception
	{
        LOGGER.log(Level.INFO, " URL in getDetails is called ::{0}",URLCatalog.getInstance().getUserDetailURL());
        ITOMObjectInputStream confStream = null;
        URL url =null;
        HttpsURLConnection connection = null;
        try{
            url = new URL(URLCatalog.getInstance().getUserDetailURL());
            for(int i=0;;) {
                try {
                    LOGGER.log(Level.INFO, " URL in getDetails is  ::{0}",URLCatalog.getInstance().getUserDetailURL());
                    connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
                    connection.setRequestProperty("Content-Type", "binary/x-java-serialized");
                    connection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
                    connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.connect();
                }
                catch(FileNotFoundException exc) {
                    if(i == 0) {
                        i++;
                    }
                    else {
                        throw exc;
                    }
                    continue;
                }
                // Adds CS_ROLE_UPDATE and USERNAME csreporter to the thread-local Properties
                // before the payload is handled, reusing any Properties already set on this
                // thread.
                Properties prop = (Properties) APIThreadLocal.get();
               	if (prop==null){
               		prop = new Properties();
               	}
                prop.put("CS_ROLE_UPDATE","CSRoleUpdate");
                prop.put("USERNAME","csreporter");
                APIThreadLocal.set(prop);
                confStream = new ITOMObjectInputStream(connection.getInputStream());
                confStream.setClassName(new String[] {java.util.ArrayList.class.getName(),Long.class.getName(),Number.class.getName(),Boolean.class.getName(),java.util.HashMap.class.getName(),String.class.getName(),Properties.class.getName()});
                // The stream holds two objects read in this order: first the custom role
                // definition list, then a map of String keys to Properties passed to addNOCUser.
                List<Map<String,Object>> customRoleDefinitionList = (List<Map<String,Object>>) confStream.readObject();//Custom Role
				NFAEEUserRoleUtil.getInstance().handleCustomRoleList(customRoleDefinitionList);
				NFAEEUtil.getInstance().addNOCUser((HashMap<String,Properties>) confStream.readObject());
                break;
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.INFO, "The URL is:{0}",url);
            e.printStackTrace();
            throw e;
        }
        finally{
            try{
                if(confStream != null) {
                	confStream.close();
                }
                if(connection != null) {
                	connection.disconnect();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
	}
	/**
	 * Pulls group configuration from the central server only when checkGrpConfStatus(false)
	 * returns false, and passes the single HashMap in the response to addGroupConf. Unlike
	 * updateUserDetails it declares no exceptions: every failure is logged with the URL and
	 * swallowed.
	 */
	public static void updateGroupConf() {
        LOGGER.log(Level.INFO, " URL in getDetails is called ::{0}",URLCatalog.getInstance().getGroupConfUrl());
        ITOMObjectInputStream confStream = null;
        URL url =null;
        HttpsURLConnection connection = null;
        try{
            if(!NetFlowExtendedUtil.getInstance().checkGrpConfStatus(false)) {
            	url = new URL(URLCatalog.getInstance().getGroupConfUrl());
	            for(int i=0;;) {
	                try {
	                    LOGGER.log(Level.INFO, " URL in getDetails is  ::{0}",URLCatalog.getInstance().getGroupConfUrl());
	                    connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
	                    connection.setRequestProperty("Content-Type", "binary/x-java-serialized");
	                    connection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
	                    connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
	                    connection.setDoInput(true);
	                    connection.setDoOutput(true);
	                    connection.setRequestMethod("POST");
	                    connection.connect();
	                }
	                catch(FileNotFoundException exc) {
	                    if(i == 0) {
	                        i++;
	                    }
	                    else {
	                        throw exc;
	                    }
	                    continue;
	                }
	                // A missing HAS_CONFIGURATION header counts as false, so nothing is read and
	                // the loop ends.
	                boolean has_Config = Boolean.valueOf(connection.getHeaderField("HAS_CONFIGURATION")).booleanValue();	             
	                LOGGER.log(Level.INFO, "has_Config",has_Config);
	                if(has_Config) {
	                    confStream = new ITOMObjectInputStream(connection.getInputStream());
	                    confStream.setClassName(new String[] {java.util.HashMap.class.getName(),Integer.class.getName(),Number.class.getName(),String.class.getName(),java.util.ArrayList.class.getName(),String[].class.getName()});
	                    LOGGER.log(Level.INFO, "has_Config and updating the data",has_Config);
	                    NFAEEUtil.getInstance().addGroupConf((HashMap<String,Object>) confStream.readObject());
	                }
	                break;
	            }
            }
          }
          catch(Exception e) {
              LOGGER.log(Level.INFO, "The URL is:{0}",url);
              e.printStackTrace();
          }
          finally{
              // Both the stream and the connection are null-checked, since the status check can
              // skip the request entirely.
              try{
                  if(confStream != null) {
                  	confStream.close();
                  }
                  if(connection != null) {
                  	connection.disconnect();
                  }
              }
              catch(Exception e) {
                  e.printStackTrace();
              }
         }
    }		
}
