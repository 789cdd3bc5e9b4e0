/*
 * Acts as the collector's HTTPS client to the central server: each request method opens a POST
 * connection, retries it once, and sends the collector identity as request headers. It then reads
 * the response headers and body and applies them locally. getBasicDetails registers the collector
 * and fills the shared static NFAEEConstants.collDetails, and every later request reads its
 * collector ID and unique ID from there, so those requests depend on it having run. Response
 * bodies are mostly streamed to a file and handed to BasicConfHandler, after which NetFlowUtil
 * reloads its configuration. The static isSyncupinProcess flag lets getDefaultDetails refuse a
 * second sync while one is running.
 */
package com.adventnet.nfaee.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nfaee.meta.URLCatalog;
import com.adventnet.nfaee.util.BasicConfHandler;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class ConfRequestor {

	private static final Logger LOGGER = Logger.getLogger(ConfRequestor.class.getName());
	/**
	 * Set while getDefaultDetails is syncing across-probe configuration and cleared in its finally
	 * block; it is a plain static field read and written without synchronization.
	 */
	public static boolean isSyncupinProcess = false;

	/**
	 * Registers this collector with the central server and stores the identity it returns. A
	 * non-empty collprops means the collector already has an ID and asks the server for its old
	 * configuration. The method returns silently on a non-200 response, exits the JVM with status
	 * 100 when the server reports incompatibility, and otherwise persists the collector
	 * properties, creates the API key and applies any configuration zip in the body. collprops is
	 * modified in place so the caller sees the identity the server settled on.
	 */
	public void getBasicDetails(final Properties collprops) throws Exception {

		InputStream confStream = null;
		FileOutputStream fout = null;
		URL url = null;
		HttpsURLConnection connection = null;

		try {
			NFAEEInitialize.getInstance().setHostNameVerifier();
			// Trace of the suffix: with no proxy and old properties it becomes
			// "&HAS_PROXY=false&DELTA_VAL=<millis>&GET_OLDCONF=true". With a proxy it becomes
			// "&HAS_PROXY=true&GET_OLDCONF=true", because the proxy branch replaces the whole
			// string and drops DELTA_VAL.
			String urltoApp = "&HAS_PROXY=false&DELTA_VAL=" + System.currentTimeMillis();
			if (ProxyUtil.getInstance().isProxyEnabled()) {
				urltoApp = "&HAS_PROXY=true";

			}

			if (collprops != null && collprops.size() > 0) {
				urltoApp = urltoApp + "&GET_OLDCONF=true";
			}

			url = new URL(URLCatalog.getInstance().getBasicConfURL() + urltoApp);

			LOGGER.log(Level.FINER, " ConfRequestor.getBasicDetails : URL for Connecting Reporting Server : {0}", url);

			int responseCode = -1;
			// The first failure retries once with a new connection because i is 0. A second
			// failure disconnects and rethrows to the outer catch. Any response, including a
			// non-200 one, leaves the loop through break.
			for (int i = 0;; i++) {
				try {
					connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
					if (collprops != null && collprops.size() > 0) {
						// The old collector ID and unique ID are trimmed and sent so the server
						// can match this collector to its earlier registration.
						connection.setRequestProperty("OLD_COLLID", collprops.getProperty("COLLECTOR_ID").trim());
						connection.setRequestProperty("UNIQUE_ID", collprops.getProperty("UNIQUE_ID").trim());
					}
					connection.setRequestProperty("authKey", NFAEEConstants.centralInstallationKey);
					connection.setRequestMethod("POST");
					connection.connect();
					responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						LOGGER.info("The request processed by server for sending initial conf");
					}
					LOGGER.log(Level.FINER, "the https response code is:{0}", responseCode);
					break;
				} catch (Exception exc) {
					if (i == 0) {
						continue;
					} else {
						connection.disconnect();
						throw exc;
					}
				}
			}
			LOGGER.log(Level.INFO, "ConfRequestor: response code == " + responseCode);
			if (responseCode != HttpURLConnection.HTTP_OK) {
				LOGGER.log(Level.INFO, "INVALID RESPONSE CODE ");
				return;
			}

			// Boolean.valueOf returns false for a missing header, so a response without
			// IS_COMPATIBLE also ends the process.
			Boolean is_Compatible = Boolean.valueOf(connection.getHeaderField("IS_COMPATIBLE"));
			if (!is_Compatible) {
				connection.getHeaderFieldInt("CS_Build_Number", -1);
				System.exit(100);
			}

			Boolean isAuthenticatedReq = Boolean.valueOf(connection.getHeaderField("IS_AUTHENTICATED_REQ"));
			if (!isAuthenticatedReq) {
				LOGGER.log(Level.INFO, "Incompatible collector request is orginated..!! ", url);
				throw new Exception("Incompatible collector request is orginated");
			}

			// getHeaderFieldInt returns -1 when the ID header is absent or not a number. -1 is
			// treated as a failed registration.
			int collID = connection.getHeaderFieldInt("ID", -1);
			LOGGER.log(Level.INFO, "Collector ID:{0}", collID);
			if (collID == -1) {
				LOGGER.log(Level.INFO, "Collector is not able to contact the Server at {0}", url);
				throw new Exception("Collector unable to get the Config details from Server");
			} else {
				// Marks the collector as connected and wakes every thread waiting on the
				// connectedtoCS monitor; notifyAll must be called while holding that monitor,
				// hence the synchronized block.
				NFAEEUtil.setIsConnected(true);
				try {
					synchronized (NFAEEConstants.connectedtoCS) {
						NFAEEConstants.connectedtoCS.notifyAll();
					}
				} catch (Exception e) {
				}
			}

			// Long.parseLong throws NumberFormatException if DELTA_TIME is missing; the outer
			// catch logs the URL and rethrows it.
			long deltaVal = Long.parseLong(connection.getHeaderField("DELTA_TIME"));
			LOGGER.log(Level.INFO, "Delta Value obtained is {0}", deltaVal);
			String uniqID = connection.getHeaderField("UNIQUE_ID");
			String collName = connection.getHeaderField("Collector_Name");
			// Each integer field falls back to -1 when its header is missing, and that -1 is
			// stored as is in both the shared details and the database row.
			int state = connection.getHeaderFieldInt("State", -1);
			int routStId = connection.getHeaderFieldInt("Router_start_id", -1);
			int routEdId = connection.getHeaderFieldInt("Router_end_id", -1);
			int idGenStId = connection.getHeaderFieldInt("IDGen_start_id", -1);
			int idGenEdId = connection.getHeaderFieldInt("IDGen_end_id", -1);
			String username = connection.getHeaderField("COLL_USER_NAME");
			String passwd = connection.getHeaderField("COLL_PASSWORD");
			String apiKey = connection.getHeaderField("APIKEY");

			LOGGER.log(Level.INFO, "New Collector added with collector details as " + NFAEEConstants.collDetails.toString());
			// The in-memory collector details are filled before the row is persisted, so they hold
			// the new identity even if the database add fails.
			NFAEEConstants.collDetails.setCollID(collID);
			NFAEEConstants.collDetails.setRouterStart(routStId);
			NFAEEConstants.collDetails.setRouterEnd(routEdId);
			NFAEEConstants.collDetails.setIdGenStart(idGenStId);
			NFAEEConstants.collDetails.setIdGenEnd(idGenEdId);
			NFAEEConstants.collDetails.setUniqueID(uniqID);
			NFAEEConstants.collDetails.setState(state);
			NFAEEConstants.collDetails.setUserName(username);
			NFAEEConstants.collDetails.setPassword(passwd);
			NFAEEConstants.collDetails.setApiKey(apiKey);

			DataObject dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();
			// A single Collector_Properties row carries the same values just put into collDetails,
			// so the stored and in-memory copies match.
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
			dataObject.addRow(collpropsrow);

			// The same delta value is applied both before and after the persistence add.
			NFAEEUtil.getInstance().updateDelta(deltaVal);

			dataObject = NetFlowPersistenceRemote.getPersistence().add(dataObject);

			NFAEEUtil.getInstance().updateDelta(deltaVal);

			LOGGER.log(Level.INFO, "New Collector added with collector details as " + NFAEEConstants.collDetails.toString());
			LOGGER.log(Level.INFO, "dataObject added  and the value " + dataObject);
			NFAEEUtil.getInstance().handleUserAccount();
			// getUserID returns 0 when no AaaUser row has this name as FIRST_NAME, and the key is
			// then added for user ID 0.
			new APIKeyGenerator().addAPIKey(getUserID(username), apiKey, -1);

			// A LAST_CONF_ID of -1 leaves the stored last configuration ID unchanged; any other
			// value updates both the persisted value and UpdateFormData.lastConfID.
			long confID = Long.parseLong(connection.getHeaderField("LAST_CONF_ID"));
			if (confID != -1) {
				NFAEEUtil.getInstance().updateLastConfID(confID);
				UpdateFormData.lastConfID = confID;
			}
			Boolean has_Config = Boolean.valueOf(connection.getHeaderField("HAS_CONFIGURATION"));

			String isoldconf = connection.getHeaderField("HAS_OLDCONFIGURATION");
			// When the server holds no old configuration, the new collector ID and unique ID are
			// written back into collprops so later runs present them as the old identity.
			if (!Boolean.valueOf(isoldconf)) {
				collprops.setProperty("COLLECTOR_ID", String.valueOf(collID));
				collprops.setProperty("UNIQUE_ID", uniqID);
				collprops.setProperty("HAS_OLDCONFIGURATION", "false");
			} else {
				collprops.setProperty("HAS_OLDCONFIGURATION", "true");
			}
			if (has_Config) {
				confStream = connection.getInputStream();
				String config_File = NFAEEConstants.RUN_TIME_CONF + File.separator + NFAEEUtil.getInstance().getDateFormat() + ".zip";
				fout = new FileOutputStream(config_File);
				// Copies the body in 512-byte chunks and writes only the count read. For example,
				// a 1300-byte zip is written as 512, 512 and 276 bytes.
				byte[] bytes = new byte[512];
				for (int i; (i = confStream.read(bytes)) != -1;) {
					fout.write(bytes, 0, i);
					fout.flush();
				}
				confStream.close();
				fout.close();
				LOGGER.log(Level.INFO, "Received basic configuration from Server as:{0}", config_File);
				// The true flag is passed only on this initial path; getDefaultDetails calls the
				// two-argument form.
				new BasicConfHandler().populateTable(config_File, collID, true);
				try {
					NetFlowUtil.getInstance().reloadAllAcrossConfig();
					// Caches, interface speeds and collector config are reloaded only when the
					// server reported an old configuration. Errors in any of these reloads are
					// logged and do not fail registration.
					if (Boolean.parseBoolean(collprops.getProperty("HAS_OLDCONFIGURATION"))) {
						NetFlowUtil.getInstance().populateCache();
						NetFlowUtil.populateIntOutSpeed();
						NetFlowUtil.getInstance().reloadCollectorConfig();
					}
				} catch (Exception rex) {
					rex.printStackTrace();
					LOGGER.severe(" Exception while handling Group Config");
				}
			}
			connection.disconnect();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The URL is:{0}", url);
			e.printStackTrace();
			throw e;
		} finally {
			// Closing twice is harmless: streams already closed in the try block are closed again
			// here, so those resources are released on the exception path too.
			try {
				if (fout != null) {
					fout.close();
				}
				if (confStream != null) {
					confStream.close();
				}
				connection.disconnect();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests the across probe configuration from the central server and
	 * applies it.
	 *
	 * @param isFromUpdate
	 *            true to skip the compatibility, connection and sync-in-progress
	 *            checks
	 * @return the audit message key describing the outcome
	 * @throws Exception
	 */
	public String getDefaultDetails(boolean isFromUpdate) throws Exception {

		// With isFromUpdate false, three checks in order decide the returned key: incompatible,
		// server unreachable, or a sync already in progress. Only when all three pass is the flag
		// set and the request made. With isFromUpdate true the flag is set without any check.
		if (!isFromUpdate) {
			if (!NFAEEConstants.isCompatible) {
				LOGGER.severe(" Collector is Not Compatible to Central Server : Across Probe Conf cannot be updaed ");
				return "nfade.audit.Collector.imcompatible";
			} else {
				if (!NFAEEUtil.isConnected()) {
					LOGGER.severe("Unable to connect to Central Server : Across Probe Conf cannot be updaed ");
					return "nfade.audit.Collector.centralServerDown";
				} else {
					if (isSyncupinProcess) {
						return "nfade.audit.Collector.collSyncProgress";
					} else {
						isSyncupinProcess = true;
					}
				}
			}
		}else{
			isSyncupinProcess = true;
		}

		InputStream confStream = null;
		FileOutputStream fout = null;
		URL url = null;
		HttpsURLConnection connection = null;

		try {
			// The request carries only the collector ID and unique ID taken from collDetails, so
			// getBasicDetails must already have filled them.
			url = new URL(URLCatalog.getInstance().getAcrossProbeConfURL());

			int responseCode = -1;
			for (int i = 0;; i++) {
				try {
					connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
					connection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
					connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
					connection.setRequestMethod("POST");
					connection.connect();
					responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						LOGGER.info("The request processed by server for sending initial conf");
					}
					LOGGER.log(Level.FINE, "the https response code is:{0}", responseCode);
					break;
				} catch (Exception exc) {
					if (i == 0) {
						continue;
					} else {
						connection.disconnect();
						throw exc;
					}
				}
			}
			// The response code is not examined; the HAS_CONFIGURATION header alone decides
			// whether the body is read. A missing header reads as false, and the method then still
			// returns the success key.
			Boolean has_Config = Boolean.valueOf(connection.getHeaderField("HAS_CONFIGURATION"));
			if (has_Config) {
				confStream = connection.getInputStream();
				// The file name is "CONF_" plus the formatted date, with no extension, unlike the
				// ".zip" name used by getBasicDetails.
				String config_File = NFAEEConstants.RUN_TIME_CONF + File.separator + "CONF_" + NFAEEUtil.getInstance().getDateFormat();
				fout = new FileOutputStream(config_File);
				byte[] bytes = new byte[256];
				for (int i; (i = confStream.read(bytes)) != -1;) {
					fout.write(bytes, 0, i);
					fout.flush();
				}
				confStream.close();
				fout.close();
				LOGGER.log(Level.INFO, "Received basic configuration from Server as:{0}", config_File);
				try {
					// Holding updateMonitor keeps table population, the last configuration ID
					// update and the reload together against any other code that synchronizes on
					// the same monitor.
					synchronized (UpdateFormData.updateMonitor) {
						new BasicConfHandler().populateTable(config_File, NFAEEConstants.collDetails.getCollID());
						long confID = Long.parseLong(connection.getHeaderField("LAST_CONF_ID"));
						if (confID != -1) {
							NFAEEUtil.getInstance().updateLastConfID(confID);
							UpdateFormData.lastConfID = confID;
						}
						NetFlowUtil.getInstance().reloadAllAcrossConfig();
					}
				} catch (Exception rex) {
					rex.printStackTrace();
					LOGGER.severe(" Exception while handling Group Config");
				}
				connection.disconnect();
			}
		} catch (Exception e) {
			LOGGER.severe("The URL is:" + url);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// Clearing the flag here covers the exception path. The early returns above happen
				// before the try block, so they never reach this finally and leave the flag as
				// they found it.
				isSyncupinProcess =  false;
				if (fout != null) {
					fout.close();
				}
				if (confStream != null) {
					confStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Returns the success key whenever no exception escaped, whether or not any configuration
		// was received.
		isSyncupinProcess = false;
		return "nfade.audit.Collector.syncSucess";
	}

	/**
	 * Downloads the license file from the central server.
	 *
	 * @return the path of the saved license file
	 * @throws Exception
	 */
	public String getLicense() throws Exception {

		InputStream confStream = null;
		FileOutputStream fout = null;
		URL url = null;
		HttpsURLConnection connection = null;

		try {
			// Retries once like the other requests; the response code is only logged and the body
			// is saved whatever its value.
			url = new URL(URLCatalog.getInstance().getLicenseURL());
			int responseCode = -1;
			for (int i = 0;; i++) {
				try {
					connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
					connection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
					connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
					connection.setRequestMethod("POST");
					connection.connect();
					responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						LOGGER.info("The request processed by server for sending initial conf");
					}
					LOGGER.log(Level.INFO, "the https response code is:{0}", responseCode);
					break;
				} catch (Exception exc) {
					if (i == 0) {
						continue;
					} else {
						connection.disconnect();
						throw exc;
					}
				}
			}
			confStream = connection.getInputStream();
			// The license is written under the server.home system property, in bin/license,
			// replacing any existing file of that name.
			String config_File = System.getProperty("server.home") + File.separator + "bin" + File.separator + "license" + File.separator
					+ "AdventnetLicense.xml";
			fout = new FileOutputStream(config_File);
			byte[] bytes = new byte[256];

			for (int i; (i = confStream.read(bytes)) != -1;) {
				fout.write(bytes, 0, i);
				fout.flush();
			}
			confStream.close();
			fout.close();
			LOGGER.log(Level.INFO, "Received basic configuration from Server as:{0}", config_File);
			connection.disconnect();
			return config_File;

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "The URL is:{0}", url);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (fout != null) {
					fout.close();
				}
				if (confStream != null) {
					confStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the USER_ID of the first AaaUser row whose FIRST_NAME equals uName. The result is 0
	 * when no row matches or when the query throws DataAccessException, which is only printed.
	 */
	private long getUserID(String uName) {
		long uID = 0;
		SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
		sq.addSelectColumn(new Column("AaaUser", "USER_ID"));
		sq.setCriteria(new Criteria(new Column("AaaUser", "FIRST_NAME"), uName, QueryConstants.EQUAL));
		try {
			DataObject dObj = DataAccess.get(sq);
			if (!dObj.isEmpty()) {
				Row row = dObj.getRow("AaaUser");
				// getOriginalValue is cast to Long and unboxed into the long result.
				uID = (Long) row.getOriginalValue("USER_ID");
			} else {
				uID = 0;
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return uID;
	}

	/**
	 * Looks up the user ID by FIRST_NAME, defaulting to 0 when no user matches, then reads that
	 * ID's API key row. Returns an empty string when no key exists or when any exception occurs,
	 * so callers test for "" rather than null.
	 */
	public String getApiKey(String name) {
		SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
		sq.addSelectColumn(new Column("AaaUser", "*"));
		sq.setCriteria(new Criteria(new Column("AaaUser", "FIRST_NAME"), name, QueryConstants.EQUAL));

		Long id = 0L;
		String apiKey = "";

		try {
			DataObject dObj = DataAccess.get(sq);
			if (!dObj.isEmpty()) {
				Row row = dObj.getRow("AaaUser");
				id = (Long) row.get("USER_ID");
			}
			dObj = APIDBUtil.getInstance().getAPIKeyDO(id);
			if (dObj.isEmpty()) {
				return apiKey;
			}
			Row apiKeyRow = dObj.getRow("ApiKey");
			apiKey = (String) apiKeyRow.get("APIKEY");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apiKey;
	}

	/**
	 * Asks the server for a new API key and then applies it in three places: the
	 * Collector_Properties row, the user's API key entry, and collDetails. It returns an
	 * explanatory message instead of failing on installations that are not collector servers, and
	 * it throws when the server does not answer 200.
	 */
	public String regenerateApiKey(boolean isUpdate) throws Exception {
		if (!NFAEEUtil.getInstance().isCollectorServer()) {
			String msg = "It's not a NFA DE Collector installation, can't generate csreporter apikey";
			LOGGER.info(msg);
			return msg;
		}
		URL url = null;
		HttpsURLConnection connection = null;
		String newApikey = null;
		String username = null;
		try {
			url = new URL(URLCatalog.getInstance().getCollectorApiKey());
			int responseCode = -1;
			for (int i = 0;; i++) {
				try {
					connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
					connection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
					connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
					connection.setRequestMethod("POST");
					connection.connect();
					responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						LOGGER.info("The request processed by server for regenerating ApiKey");
					}
					LOGGER.log(Level.INFO, "the https response code is:{0}", responseCode);
					break;
				} catch (Exception exc) {
					if (i == 0) {
						continue;
					} else {
						connection.disconnect();
						throw exc;
					}
				}
			}
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new Exception("Server could not regenerate csreporter ApiKey, response code: " + responseCode);
			}
			newApikey = connection.getHeaderField("NEWAPIKEY");
			username = connection.getHeaderField("COLL_USER_NAME");

			// The APIKEY column is updated only for the row whose COLLECTOR_ID matches the current
			// in-memory collector ID.
			UpdateQueryImpl upQry = new UpdateQueryImpl("Collector_Properties");
			upQry.setCriteria(new Criteria(new Column("Collector_Properties", "COLLECTOR_ID"), NFAEEConstants.collDetails.getCollID(), QueryConstants.EQUAL));
			upQry.setUpdateColumn("APIKEY", newApikey);
			NetFlowPersistenceRemote.getPersistence().update(upQry);

			APIKeyGenerator apiGen = new APIKeyGenerator();

			// A new key is added only when isUpdate is false and the user has no key yet; in every
			// other case the existing entry is updated. For example, isUpdate false with an empty
			// getApiKey result leads to addAPIKey.
			String apikey = getApiKey(username);
			if (!isUpdate && ((apikey == null) || "".equalsIgnoreCase(apikey))) {
				apiGen.addAPIKey(getUserID(username), newApikey, -1);
			} else {
				apiGen.updateAPIKey(getUserID(username), newApikey, -1);
			}
			// The in-memory key changes only after both database writes succeed, so an exception
			// before this point leaves collDetails with the old key.
			NFAEEConstants.collDetails.setApiKey(newApikey);
			connection.disconnect();
			NFAEEUtil.getInstance().changeAPIKEYProperty();
			return "csreporter ApiKey Generated Successfully";
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "The URL is:{0}", url);
			e.printStackTrace();
			throw e;
		} finally {
			try {

				connection.disconnect();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fetches NOC user details as a serialized map and passes them to addNOCUser. Unlike the other
	 * requests, its retry loop catches only FileNotFoundException, so any other connect failure
	 * propagates on the first attempt.
	 */
	public static void updateUserDetails() throws Exception {

		LOGGER.log(Level.INFO, " URL in getDetails is called ::{0}", URLCatalog.getInstance().getUserDetailURL());
		ITOMObjectInputStream confStream = null;
		URL url = null;
		HttpsURLConnection connection = null;

		try {
			url = new URL(URLCatalog.getInstance().getUserDetailURL());

			for (int i = 0;; i++) {

				try {

					LOGGER.log(Level.INFO, " URL in getDetails is  ::{0}", URLCatalog.getInstance().getUserDetailURL());
					connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
					// The request declares serialized Java content and enables output, but no
					// request body is written before connect.
					connection.setRequestProperty("Content-Type", "binary/x-java-serialized");

					connection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
					connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.connect();
					break;
				} catch (FileNotFoundException exc) {

					if (i == 0) {
						continue;
					} else {
						throw exc;
					}
				}
			}

			// A missing HAS_CONFIGURATION header reads as false, and the method then returns
			// without reading the body.
			Boolean has_Config = Boolean.valueOf(connection.getHeaderField("HAS_CONFIGURATION"));
			LOGGER.log(Level.FINE, "has_Config", has_Config);

			if (has_Config) {
				// only a HashMap may be deserialized from the response
				confStream = new ITOMObjectInputStream(connection.getInputStream());
				confStream.setClassName(HashMap.class.getName());

				LOGGER.log(Level.INFO, "has_Config and updating the data", has_Config);
				// The deserialized object is cast unchecked to a map of string keys to maps before
				// being handed to addNOCUser.
				NFAEEUtil.getInstance().addNOCUser((HashMap<String, HashMap>) confStream.readObject());
			}

		} catch (Exception e) {

			LOGGER.log(Level.INFO, "The URL is:{0}", url);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (confStream != null) {
					confStream.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Collects rebranding settings from the response headers, saves the body as a zip and applies
	 * it through handleRebrand. Failures never propagate: both a second connect failure and any
	 * later exception return null, and callers must handle that.
	 */
	public HashMap<String, String> getREBrandImage() {

		InputStream confStream = null;
		FileOutputStream fout = null;
		URL url = null;
		HttpsURLConnection connection = null;
		try {
			url = new URL(URLCatalog.getInstance().getRebrandURL());
			int responseCode = -1;
			for (int i = 0;; i++) {
				try {
					connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
					connection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
					connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
					connection.setRequestMethod("POST");
					connection.connect();
					responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						LOGGER.info("The request processed by server for sending image file");
					}
					LOGGER.log(Level.INFO, "the https response code is:{0}", responseCode);
					break;
				} catch (Exception exc) {
					if (i == 0) {
						continue;
					} else {
						connection.disconnect();
						return null;
					}
				}
			}
			HashMap<String, String> rebrandParams = new HashMap<>();
			rebrandParams.put("productName", connection.getHeaderField("productName"));
			// Only the value "on", in any case, becomes "true"; any other value or a missing
			// header becomes "false".
			rebrandParams.put("showCopyRight", "on".equalsIgnoreCase(connection.getHeaderField("showCopyRight")) ? "true" : "false");
			String loginBgCustomized = connection.getHeaderField("loginBgCustomized");
			rebrandParams.put("loginBgCustomized", loginBgCustomized);
			// The custom colour is stored only when loginBgCustomized equals "customColor",
			// ignoring case; otherwise the key is absent from the map.
			if ("customColor".equalsIgnoreCase(loginBgCustomized)) {
				rebrandParams.put("loginPageCustomColor", connection.getHeaderField("loginPageCustomColor"));
			}
			String showLoginBanner = connection.getHeaderField("showLoginBanner");
			// Both banner keys are added only when the showLoginBanner header exists. The message
			// is kept only when that header is "true". For example, showLoginBanner "false" with a
			// message present stores an empty message.
			if (showLoginBanner != null) {
				rebrandParams.put("showLoginBanner", showLoginBanner);
				String loginBannerMessage = connection.getHeaderField("loginBannerMessage");
				rebrandParams.put("loginBannerMessage", (loginBannerMessage != null && "true".equalsIgnoreCase(showLoginBanner)) ? loginBannerMessage : "");
			}

			confStream = connection.getInputStream();
			// The image zip reuses the date-formatted ".zip" naming of getBasicDetails in the same
			// directory, so two saves with the same formatted date write to the same file.
			String config_File = NFAEEConstants.RUN_TIME_CONF + File.separator + NFAEEUtil.getInstance().getDateFormat() + ".zip";
			fout = new FileOutputStream(config_File);
			byte[] bytes = new byte[256];
			for (int i; (i = confStream.read(bytes)) != -1;) {
				fout.write(bytes, 0, i);
				fout.flush();
			}
			confStream.close();
			fout.close();
			LOGGER.log(Level.INFO, "Received rebrand image from Server as:{0}", config_File);
			// handleRebrand runs before the map is returned, so if it throws, the outer catch
			// returns null instead of the collected parameters.
			new BasicConfHandler().handleRebrand(config_File, NFAEEConstants.collDetails.getCollID());

			connection.disconnect();
			return rebrandParams;

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "The URL is:{0}", url);
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (fout != null) {
					fout.close();
				}
				if (confStream != null) {
					confStream.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
