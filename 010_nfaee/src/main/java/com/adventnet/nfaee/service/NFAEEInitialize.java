/*
 * Starts enterprise-edition flow collection in one of two roles, a central reporting server or a
 * collector, and takes a cold-start or warm-start path depending on a flag. initialize first loads
 * the parameter catalogs, creates the working directories and reads the proxy settings. The server
 * path seeds the ID sequence, restores or resets the per-collector counts and starts the
 * data-loader pool, the status thread and the filler. The collector path contacts the central
 * server, trusts its certificate and sets up the trust-store and hostname verifier, then starts
 * form updates, file sending and a timer aligned to the probe interval. The steps share state
 * through static fields of NFAEEConstants, such as serverIP, httpsPort and collDetails, which
 * later steps read. stopAllProcess stops what the start-up launched.
 */
package com.adventnet.nfaee.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.nfaee.cs.NFAEEMigration;
import com.adventnet.nfaee.meta.NFAEEParameterCatalog;
import com.adventnet.nfaee.meta.Parameter;
import com.adventnet.nfaee.meta.URLCatalog;
import com.adventnet.nfaee.servlet.CollectorConfInfoServlet;
import com.adventnet.nfaee.topdashboard.service.TopDashConfHandler;
import com.adventnet.nfaee.util.CollectorConfHandler;
import com.adventnet.nfaee.util.CollectorStatusUtil;
import com.adventnet.nfaee.util.Filler;
import com.adventnet.nfaee.util.NFAEECSRequestList;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton that holds the collector-side workers and timer so that the shutdown methods can reach
 * them later.
 */
public class NFAEEInitialize {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    /**
     * Captured when the class loads, before setHostNameVerifier replaces the JVM default, so the
     * replacement can hand any host other than the central server back to the default check.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NFAEEInitialize initializer = null;
    /**
     * Built only by coldInitColl or warmInitColl when this is not an internal collector; initColl
     * calls start on it.
     */
    private UpdateFormData updateForm = null;
    /**
     * Set on the same collector paths as updateForm; started by initColl after the conf sender
     * timer.
     */
    private SendFiles sndFile = null;
    private Filler filler = null;
    /**
     * Created by startConfSender and cancelled by stopAllTask, so it stays null on the central
     * server.
     */
    private Timer collTimer = null;
    /**
     * Set by stopAllProcess before any task is stopped.
     */
    public boolean isshuDownCalled = false;
    /**
     * Becomes true only after getAndTrustCSCertificate installs the certificate without throwing.
     */
    private boolean trustedCSCertificate = false;

    public static NFAEEInitialize getInstance() {
        if (initializer == null) {
            initializer = new NFAEEInitialize();
        }
        return initializer;
    }

    /**
     * Returns null until one of the collector init paths has built the form updater.
     */
    public UpdateFormData getUpdateFormInst() {
        return updateForm;

    }

    /**
     * Initializes the Central Server or the Collector, depending on the edition and role of this installation.
     *
     * @throws Exception
     */
    public void initialize(boolean isColdStart) throws Exception {

        // Outside the enterprise edition nothing is initialized at all: no catalogs, directories
        // or proxy data.
        if (!NFAEEUtil.getInstance().isEnterpriseEdition()) {
            return;
        }
        // Catalogs come first because loadCatalogs sets probeTimerInterval, which startConfSender
        // later uses on the collector path.
        loadNFAEECatalogs(isColdStart);
        createDirs();
        // Proxy data is loaded before any contact with the central server; coldInitColl later
        // checks whether the proxy is enabled.
        NFAEEUtil.getInstance().loadProxyInformation(ProxyUtil.getInstance().getProxyProps());
        if (NFAEEUtil.getInstance().isReportingServer()) {
            initCS(isColdStart);
            if (NFAEEMigration.getInstance().isInternalColl()) //Collector initialized in Central Server' USS. While migrating this will exist.
            {
                initInternalColl(isColdStart);
            }
        }
        else {
            initColl(isColdStart);
        }
        // Runs after either role has finished initializing.
        NFAEEUtil.getInstance().loadPPMInfo();
    }

    /**
     * On a cold start, SSL with a self-signed certificate is enabled before the installation key
     * and HTTPS port are set up. The pool, status thread and filler are started only after the
     * cold or warm data setup is done.
     */
    public void initCS(boolean isColdStart) throws Exception {
        if (isColdStart) {
            LOGGER.info("Cold Start - enabling SSL with self signed certificate");
            OPMCertificateManager.getInstance().enableSSLWithSelfSignedCerts(false);
        }
        NFAEEUtil.getInstance().populateCentralInstallationKey(isColdStart);
        NFAEEUtil.getInstance().setHttpsPortReportingSer();
        if (isColdStart) {
            coldInitCS();
        }
        else {
            warmInitCS();
        }
        // Kept in a static field so that shutDownFiller can shut the pool down and wait for it.
        NFAEEConstants.dataLoader = new ScheduledThreadPoolExecutor(NFAEEConstants.dataLoadingThreads);
        getNFADataSourceID();
        CollectorStatusUtil csUtil = new CollectorStatusUtil();
        csUtil.start();
        filler = new Filler();
        filler.start();
        NFAEECSRequestList.getInstance();
    }

    /**
     * Looks up the WidgetDataSource row by its name and copies its DATASOURCEID into
     * NFAEEConstants.dataSrcID. If no row matches, the earlier value stays. Query errors are
     * printed and ignored, so start-up goes on.
     */
    private void getNFADataSourceID()
    {
        SelectQuery sq =new SelectQueryImpl(new Table("WidgetDataSource"));
        sq.addSelectColumn(new Column("WidgetDataSource","*"));
        sq.setCriteria(new Criteria(new  Column("WidgetDataSource","DATASOURCENAME"),"NFA Widgets",QueryConstants.EQUAL));
        try
        {
            DataObject dObj = DataAccess.get(sq);
            if(dObj.isEmpty() == false)
            {
                NFAEEConstants.dataSrcID=(Long)dObj.getRow("WidgetDataSource").get("DATASOURCEID");
            }
            LOGGER.info("NFAEEConstants.dataSrcID "+NFAEEConstants.dataSrcID+" and DOB "+dObj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    

    /**
     * Inserts a SeqGenState row whose first column names the long-ID range and whose second column
     * holds its start value. Any failure is printed and swallowed, so initialization continues
     * without the row.
     */
    private void addSequenceStartID(long stID) {
        try {
            String seqState = "SeqGenState";
            Row r = new Row(seqState);
            r.set(1, "server.startLongidrange");
            r.set(2, Long.valueOf(stID));
            DataObject dobj = new WritableDataObject();
            dobj.addRow(r);
            dobj = DataAccess.add(dobj);
            LOGGER.log(Level.INFO, " setting the Long sequence range value {0} ", dobj);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean coldInitCS() {
        
        // The server starts long IDs at longIDGenPerColl, while each collector starts at
        // longIDGenPerColl times (11 + collID). For example, with 1000 per collector, collector 3
        // starts at 14000 and the server starts at 1000.
        addSequenceStartID(NFAEEConstants.longIDGenPerColl);

        NFAEEUtil.getInstance().updateBuildNumber(NFAEEConstants.buildNumber);
        
        NFAEEUtil.getInstance().dropUniqeIP();

        // Seeds each per-collector count map with a zero entry under the key "-1".
        NFAEEConstants.collIPSLACount.put("-1", 0);
        NFAEEConstants.collInfCount.put("-1", 0);
        NFAEEConstants.collIPSLACount.put("-1", 0);
        NFAEEConstants.collNCMDeviceCount.put("-1", 0);
        NFAEEConstants.collIPAMIPsCount.put("-1", 0);
        NFAEEConstants.collSPMPortsCount.put("-1", 0);
        NFAEEConstants.collDPICount.put("-1", 0);

        TopDashConfHandler.getInstance().addTopDashCleaner();  //Adding the cleaner task to collect the IDs and perform cleaning.
        TopDashConfHandler.getInstance().initCSdboardProperties();
        return true;
    }

    /**
     * On a warm start, cached conf objects stored under ID -1 are reloaded, up to confCache_Count
     * of them. A null result leaves the cache unchanged. Collector details and the conf file are
     * rebuilt before every per-collector count is reset.
     */
    private void warmInitCS() {
        LOGGER.log(Level.INFO, " NFAEE WARM START OF CENTRAL SERVER");
        TreeMap confObj = NFAEEUtil.getInstance().getConfObj(-1L, NFAEEConstants.confCache_Count);
        if (confObj != null) {
            NFAEEConstants.confFileCache.putAll(confObj);
        }
        NFAEEUtil.getInstance().populateAllCollDetails();

        NFAEEUtil.getInstance().setNextCollInfo();
        NFAEEUtil.getInstance().populateConfFile();

        //Reset the count of all the collectors

        NFAEEUtil.getInstance().resetInterfaceCount();
        NFAEEUtil.getInstance().resetIPSLACount();
        NFAEEUtil.getInstance().resetNcmDeviceCount();
        NFAEEUtil.getInstance().resetIPAMCount();
        NFAEEUtil.getInstance().resetSPMCount();
        NFAEEUtil.getInstance().resetDPICount();
    }

    /**
     * Makes the same cold or warm choice as initColl. It does not start the form updater, the
     * conf-sender timer or the file sender; it only loads the backup conf ID and lets migration
     * process pending conf files.
     */
    public void initInternalColl(boolean isColdStart)
            throws Exception {

        if (isColdStart) {
            coldInitColl();
        }
        else {
            warmInitColl();
        }

        CollectorConfHandler.getInstance().loadCollBackupConfID();
        NFAEEMigration.getInstance().populateConfig();  //To process the unprocessed conf file during a migration.
    }

    /**
     * Depends on coldInitColl or warmInitColl having built updateForm and sndFile first. The
     * backup conf ID is loaded before the form updater, the timer and the file sender start.
     */
    public void initColl(boolean isColdStart)
            throws Exception {

        if (isColdStart) {
            coldInitColl();
        }
        else {
            warmInitColl();
        }
        
        LOGGER.info("Loading Collector conf send by ID");
        CollectorConfHandler.getInstance().loadCollBackupConfID();
        LOGGER.log(Level.INFO, " NFAEEInitialize coll ID after geting basic Details :{0}", NFAEEConstants.collDetails.getCollID());
        updateForm.start();
        startConfSender();
        sndFile.start();
    }

    
    /**
     * An internal collector skips the whole handshake and only schedules the dashboard tasks. A
     * standalone collector does the following in order: trust the central server certificate, set
     * up HTTPS, build its workers, loop until the server answers, then move its ID sequence range.
     */
    private boolean coldInitColl() throws Exception {
        LOGGER.info(" NFAEEInitialize : Cold Init for Collector");
        NFAEEUtil.getInstance().loadServerInfo();
        NFAEEUtil.getInstance().addNoDevEntry();
        NFAEEUtil.getInstance().populateCollBackupConfig();
        if (!NFAEEMigration.getInstance().isInternalColl()) {
            NFAEEConstants.centralInstallationKey = NFAEEUtil.getInstance().getInstallationKey();
            NFAEEUtil.getInstance().setDefaultCollValue();
            // The certificate is trusted before registerHttps, so the trust-store already holds
            // the central server certificate when later HTTPS calls run.
            checkAndTrustCSCertificate();
            registerHttps();
            updateForm = new UpdateFormData(true);
            sndFile = SendFiles.getInstance();
            NFAEEUtil.getInstance().updateBuildNumber(NFAEEConstants.buildNumber);
            boolean contacted = false;
            try {
                if (ProxyUtil.getInstance().isProxyEnabled()) {
                    NFAEEConstants.sendCSReqThroughProxy = true;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            Properties collprops = new Properties();
            boolean startAsSameColl = false;
            File collectorPropFile = new File(NFAEEConstants.COLLECTOR_FILE);

            // If an earlier collector file exists, the user is asked whether to reuse it;
            // chKStartASSameCollector deletes the file. On a no, the loaded properties are cleared
            // so the handshake treats this as a fresh collector.
            if (collectorPropFile.exists()) {
                startAsSameColl = chKStartASSameCollector(collprops);   //Ask whether to start as the same collector as before.
                if (!startAsSameColl) {
                    collprops.clear();
                }
            }

            ConfRequestor confreq = new ConfRequestor();
            // Repeats until getBasicDetails succeeds. Each failure asks for new server values
            // through getNewValues, which ends the JVM with status 100 if the user refuses, and
            // then rebuilds the URL catalog from the new values.
            while (!contacted) {
                try {
                    confreq.getBasicDetails(collprops);
                    // Once the handshake succeeds, serverIP and httpsPort hold the confirmed
                    // server address, so the URL catalog is rebuilt from them.
                    NFAEEUtil.getInstance().updateReportingServerInfo(NFAEEConstants.serverIP, NFAEEConstants.httpsPort);
                    // Update the URLCatalog with Reporting Server Info
                    // NOW WE HAVE SERVER IP AND PORT  
                    URLCatalog.getInstance().reinit();

                    try {
                        // A failure to update user details is printed but still counts as contact,
                        // so the loop does not repeat for it.
                        ConfRequestor.updateUserDetails();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    contacted = true;

                    // Only reports which start mode applied; no properties are written here.
                    writeConf(collprops, startAsSameColl);
                    NFAEEUtil.getInstance().removeInstallationKeyFromCollProperty(); // Product Installation key should not exist in Collector after CS has been notified about reporting server.

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    getNewValues();
                    LOGGER.info(" NFAEEInitialize coldInitColl call for URL Catalog ");
                    URLCatalog.getInstance().reinit();
                }
            }
           // AFTER getting the CollID, we will edit the longID in the seqGenState table.
            addSequenceStartID(NFAEEConstants.longIDGenPerColl * (11 + NFAEEConstants.collDetails.getCollID()));
        }

        TopDashConfHandler.getInstance().addTopDashSchedulers();  // schedules fetching of the QualifiedDashboardIDs
        return true;
    }

    /**
     * To check and download the Central Server certificate and to install the Same into the Java Keystore.
     *
     * @return true once the certificate has been fetched from the Central Server
     * @throws Exception
     */
    public boolean checkAndTrustCSCertificate() throws Exception {
        // Repeats until a fetch without install returns a map that has a CertificateName key. A
        // map without that key simply loops again, with no prompt. Exceptions prompt for new
        // server values. The second call then installs the certificate. When the method returns,
        // the result is always true.
        boolean contacted = false;
        while (!contacted) {
            try {
                Map<String, String> certInfo = OPMCertificateManager.getInstance().trustCertificateFromURL(URLCatalog.getInstance().getCSURL(), false);
                if (certInfo.containsKey("CertificateName")) {
                    contacted = true;
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.INFO, "Unable to download trust-store from CS :" + e.getMessage());
                e.printStackTrace();
                getNewValues();
            }
        }
        getAndTrustCSCertificate();
        return contacted;
    }

    /*Tries to trust the Central Server certificate, retrying once before rethrowing the failure.*/
    public void trustCSCertificate() throws Exception {
        // Makes at most two attempts. After the first failure, i becomes 1 and the install is
        // retried at once. A second failure is logged and rethrown to the caller.
        int i = 0;
        while (true) {
            try {
                getAndTrustCSCertificate();
                return;
            }
            catch (Exception exc) {
                if (i == 0) {

                    i++;
                }
                else {
                    LOGGER.log(Level.INFO, "Unable to update trust-store from CS :" + exc.getMessage());
                    throw exc;
                }
            }
        }
    }

    /**
     * The flag is set only when the install call did not throw.
     */
    private void getAndTrustCSCertificate() throws Exception {
        OPMCertificateManager.getInstance().trustCertificateFromURL(URLCatalog.getInstance().getCSURL(), true);
        setTrustedCSCertificate(true);
        LOGGER.info("trust-store downloaded and trusted successfully from CS");
    }

    /**
     * The message depends on HAS_OLDCONFIGURATION in the properties after the handshake. If it is
     * true, the collector resumes. Otherwise, if the user asked to resume, a line saying that was
     * impossible comes first, then the fresh-start line. In service mode only a fixed log line is
     * written.
     */
    private void writeConf(Properties prop, boolean startAsSameColl) {
        try {
            StringBuilder message = new StringBuilder();

            if ("true".equalsIgnoreCase(prop.getProperty("HAS_OLDCONFIGURATION"))) {
                message.append("Starting as Same Collector");
            }
            else {
                if (startAsSameColl) {
                    message.append("Unable to start as the same collector as the Central Reporting Server is reinitialized.");
                    message.append(System.getProperty("line.separator"));
                }
                message.append("Starting as a fresh collector.");
            }

            String startAsService = System.getProperty("startingAsService");
            if (!"true".equalsIgnoreCase(startAsService)) {
                ConsoleOut.println(message.toString());
            }
            else {
                LOGGER.log(Level.INFO, "Starting  as Same Collector ");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * This method is to update the ApiKey from the CentralServer if it is missing or not same as the "csreporter" key.
     *
     */
    private void updateCollApiKey() {
        // Compares the collector's key with the key returned for "csreporter", ignoring case. A
        // match returns early. A null or different key triggers a regeneration, and a failed
        // regeneration is only printed.
        ConfRequestor confreq = new ConfRequestor();
        String apikey = confreq.getApiKey("csreporter");
        if(NFAEEConstants.collDetails.getApiKey()!=null &&  NFAEEConstants.collDetails.getApiKey().equalsIgnoreCase(apikey) )
        {
         return;
        }
        LOGGER.info("ApiKey is null or changed, Going to update from CentralServer");
        try {
            confreq.regenerateApiKey(false);
        }   catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the collector state from what is stored instead of contacting the server. The
     * internal-collector branch handles conf through the servlet class directly. Old conf data is
     * cleaned on both branches.
     */
    private boolean warmInitColl() {
        LOGGER.info(" NFAEEInitialize : Warm Init for Collector");
        NFAEEUtil.getInstance().setReportingServer();
        NFAEEUtil.getInstance().populateCollDetails();
        if (!NFAEEMigration.getInstance().isInternalColl()) {
            // Default values are put in place when no stored collector details exist.
            if (NFAEEConstants.collDetails == null) {    // if the instatlation process is copied after installation
                NFAEEUtil.getInstance().setDefaultCollValue();
            }
            registerHttps();
            updateCollApiKey();
            updateForm = new UpdateFormData(false);
            NFAEEUtil.getInstance().getCSTZone();
            // Restores the static last conf ID, which the form updater relies on for its next
            // request.
            UpdateFormData.lastConfID = NFAEEUtil.getInstance().getLastConfID();
            sndFile = SendFiles.getInstance();
            NFAEEUtil.getInstance().getManagedCSInfo();
        }
        else {
            CollectorConfInfoServlet confInfo = new CollectorConfInfoServlet();
            confInfo.handleInternalCollConf();
            NFAEEMigration.getInstance().populateInterCollRID();
        }

        CollectorConfSender.cleanOldConfig();
        return true;
    }

    /**
     * NFAEE properties are filled in only on a cold start, but the catalogs are reloaded on every
     * start. Exceptions are printed, so start-up goes on.
     */
    public void loadNFAEECatalogs(boolean isColdStart) {
        try {
            if (isColdStart) {
                NFAEEUtil.getInstance().populateNFAEEProperties();
            }
            loadCatalogs();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method is to create the Directories which are used to store the flow info.
     */
    private void createDirs() {
        File tempF = new File(NFAEEConstants.TEMP_DIRECTORY);
        if (tempF.exists() == false) {
            tempF.mkdirs();
        }
        File runtimeF = new File(NFAEEConstants.RUN_TIME_CONF);
        if (!runtimeF.exists()) {
            runtimeF.mkdirs();
        }
        File unloadedF = new File(NFAEEConstants.UNLOADED_FILE_CONF);
        if (!unloadedF.exists()) {
            unloadedF.mkdirs();
        }
        File collConfF = new File(NFAEEConstants.CONF_DIRECTORY);
        if (!collConfF.exists()) {
            collConfF.mkdirs();
        }
    }

    /**
     * Reloads both catalogs, then reads two intervals in milliseconds from them. Each falls back
     * to a default when the parameter or its value is missing.
     */
    private boolean loadCatalogs() {
        try {
            NFAEEParameterCatalog.getInstance().reinit();
            CollectorConfHandler.getInstance().reinit();
            Parameter pConfIntvl=NFAEEParameterCatalog.getInstance().get("PROBE_TIMER_INTERVAL");
            // Defaults to 600000 ms, which is ten minutes. A non-numeric value throws, the catch
            // returns false, and the runtime conf interval below is then left unchanged.
            NFAEEConstants.probeTimerInterval = pConfIntvl != null && pConfIntvl.getValue() != null ? Long.parseLong(pConfIntvl.getValue()) : 600000;
            LOGGER.log(Level.INFO, " NFAEEInitialize probe interval :{0}", NFAEEConstants.probeTimerInterval);
            Parameter rtConfIntvl = NFAEEParameterCatalog.getInstance().get("RUNTIME_CONF_FETCH_INTERVAL");
            // Defaults to 60000 ms, which is one minute.
            NFAEEConstants.runTimeConfFetchInterval = rtConfIntvl != null && rtConfIntvl.getValue() != null ? Long.parseLong(rtConfIntvl.getValue()) : 60000;
            LOGGER.log(Level.INFO, " NFAEEInitialize RUNTIME_CONF_FETCH_INTERVAL :{0}", NFAEEConstants.runTimeConfFetchInterval);
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /*
     * Such case will arise only when user wants to start the same coll.
     */
    private boolean chKStartASSameCollector(Properties collprops) throws Exception {

        File collectorPropFile = null;
        BufferedReader in = null;
        FileInputStream fis = null;
        try {
            collectorPropFile = new File(NFAEEConstants.COLLECTOR_FILE);
            fis = new FileInputStream(collectorPropFile); 
            collprops.load(fis);
            String collectorID = collprops.getProperty("COLLECTOR_ID").trim();
            String uniqueID = collprops.getProperty("UNIQUE_ID").trim();
            if (StringUtils.isBlank(collectorID) || StringUtils.isBlank(uniqueID)) {
                LOGGER.log(Level.INFO, "{0} has {1}:{2} {3}:{4}", new Object[]{NFAEEConstants.COLLECTOR_FILE, "COLLECTOR_ID", StringUtils.isNotBlank(collectorID), "UNIQUE_ID", StringUtils.isNotBlank(uniqueID)});
                return false;
            }
            in = new BufferedReader(new InputStreamReader(System.in));
            StringBuilder text = new StringBuilder("This collector has been identified by the Server earlier.");
            text.append(System.getProperty("line.separator"));
            text.append("Do you want to start it as the Same Collector(y/n)?");

            String startAsService = System.getProperty("startingAsService");
            // In console mode only an answer of "Y" (any case) returns true; any other input falls
            // through to false. In service mode a Swing yes/no dialog decides instead.
            if (!"true".equalsIgnoreCase(startAsService)) {
                ConsoleOut.print(text.toString());
                String ch = in.readLine();
                if ("Y".equalsIgnoreCase(ch.trim())) {
                    return true;
                }
            }
            else {
                new JOptionPane();
                int i = JOptionPane.showConfirmDialog(new JFrame(), text.toString(), "NetFlow Analyzer EE Collector", JOptionPane.YES_NO_OPTION);
                if (i != JOptionPane.YES_OPTION) {
                    return false;
                }
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (collectorPropFile != null && collectorPropFile.exists()) {
                    collectorPropFile.delete();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Builds a prompt that shows the current server, port and installation key. Service mode is
     * chosen when startingAsService is set to any value, whereas writeConf and
     * chKStartASSameCollector check for "true".
     */
    public boolean getNewValues() {

        boolean contacted = false;
        String startingAsService = System.getProperty("startingAsService");
        String msg = "Unable to contact CentralServer at https://"
                + NFAEEConstants.serverIP + ":" + NFAEEConstants.httpsPort + "\nPlease ensure that CentralServer is up and running. "
                + "\nIf the CentralServer is running then ensure the values provided are correct.\n"
                + "CentralServer:" + NFAEEConstants.serverIP + "\nHttps port:" + NFAEEConstants.httpsPort + "\n Collector Installation Key: " + NFAEEConstants.centralInstallationKey
                + "\nDo you want to change the values provided (Y/N)?";

        if (startingAsService != null) {
            LOGGER.log(Level.INFO, " NFAEEInitialize Starting as Service  ");
            return getRepServerInfoService(msg);
        }
        else {
            LOGGER.log(Level.INFO, " NFAEEInitialize Starting as Application  ");
            return getRepServerInfoAppli(msg);
        }
    }

    /**
     * Choosing No ends the JVM with status 100; closing the dialog goes on to the prompts. Blank
     * input asks again, Cancel keeps the current value, and the port is asked again until it
     * parses as an integer. The method returns true unless a dialog throws.
     */
    private boolean getRepServerInfoService(String msg) {
        boolean contacted = false;
        try {
            int option = JOptionPane.showConfirmDialog(null, msg, "NetFlow Analyzer EE Collector", JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.NO_OPTION) {
                LOGGER.severe("Unable to communicate Collector. Going to shutdown");
                System.exit(100);
            }
            String server = "";
            while (server.trim().length() == 0) {
                server = JOptionPane.showInputDialog(null, "Please Provide The CentralServer name :", NFAEEConstants.serverIP);
                LOGGER.info("new serverName is " + server);
                if (server == null) {
                    break;
                }
            }
            if (server != null) {
                NFAEEConstants.serverIP = server;
            }
            int port = -1;
            String portStr = null;
            while (port == -1) {
                portStr = JOptionPane.showInputDialog(null, "Please Provide The HTTPS PORT :", NFAEEConstants.httpsPort);
                LOGGER.info("new serverName is " + server);
                if (portStr == null) {
                    break;
                }
                try {
                    port = Integer.parseInt(portStr);
                }
                catch (Exception ex) {
                    port = -1;
                }
            }
            if (portStr != null) {
                NFAEEConstants.httpsPort = port;
            }

            String intallKey = "";
            while (intallKey.trim().length() == 0){
                intallKey = JOptionPane.showInputDialog(null, "Please provide Collector installation key : ", NFAEEConstants.centralInstallationKey);
                LOGGER.info("New Collector Installation Key provided: " + (intallKey != null));
                if(intallKey == null){
                    break;
                }
            }
            if (intallKey != null) {
                NFAEEConstants.centralInstallationKey = intallKey;
            }
            return (contacted = true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return contacted;
    }

    /**
     * An answer of "n" ends the JVM with status 100. Any other answer leads to prompts where an
     * empty line keeps the value shown in brackets. A non-numeric port repeats the port prompt.
     * End of input makes readLine return null, and the resulting exception makes the method return
     * false.
     */
    private boolean getRepServerInfoAppli(String msg) {

        boolean contacted = false;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(System.in));
            ConsoleOut.print(msg);
            String ch = in.readLine();
            if (ch.trim().equalsIgnoreCase("n")) {
                LOGGER.severe("Unable to communicate Collector. Going to shutdown");
                ConsoleOut.println("Unable to communicate the Central Server. Going to shutdown.");
                System.exit(100);
            }
            else {
                ConsoleOut.println("Please Press Enter to take the value entered in paranthesis:");
                ConsoleOut.print("Enter new CentralServer name(" + NFAEEConstants.serverIP + "):");
                String server = in.readLine();
                if (server.trim().length() != 0) {
                    NFAEEConstants.serverIP = server;
                }
                boolean intvalue = false;
                while (!intvalue) {
                    try {
                        ConsoleOut.print("Enter new Https Port(" + NFAEEConstants.httpsPort + "):");
                        String port = in.readLine();
                        if (port.trim().length() != 0) {
                            NFAEEConstants.httpsPort = Integer.parseInt(port);
                        }
                        intvalue = true;
                    }
                    catch (Exception ex) {


                    }
                }
                ConsoleOut.print("Enter Product Installation Key (" + NFAEEConstants.centralInstallationKey + "):");
                String installKey = in.readLine();
                if (installKey.trim().length() != 0) {
                    NFAEEConstants.centralInstallationKey = installKey;
                }
            }
            return (contacted = true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return contacted;
    }

    /**
     * If a trust-store is already configured, only the hostname verifier is installed. Otherwise
     * client.keystore is taken from the server conf directory, or from a relative conf directory
     * when it is not there, and that path is set as the JVM trust-store.
     */
    public void registerHttps() {
        try {
            if (System.getProperty("javax.net.ssl.trustStore") != null) {
                LOGGER.log(Level.FINER, "javax.net.ssl.trustStore set already as" + System.getProperty("javax.net.ssl.trustStore"));
                LOGGER.log(Level.FINER, "javax.net.ssl.trustStorePassword is set already");
                setHostNameVerifier();  // For setting the Verifier at the time of restarting
            }
            else {
                File keyFile = new File(NFAEEConstants.SERVER_CONF_DIR + "client.keystore");
                if (keyFile.exists() == false) {
                    keyFile = new File("conf" + File.separator + "client.keystore");
                }
                String actualVal = keyFile.getAbsolutePath();
                // Backslashes become forward slashes, so C:\a\conf\client.keystore is stored as
                // C:/a/conf/client.keystore.
                String keystoreVal = actualVal.replaceAll("\\\\", "/");
                LOGGER.log(Level.FINER, " keystore value " + keystoreVal + " actual Value " + actualVal);
                System.setProperty("javax.net.ssl.trustStore", keystoreVal);
                System.setProperty("javax.net.ssl.trustStorePassword", "passwd");
                setHostNameVerifier();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped when noSSLMatchHost is "false" or no server IP is known yet. The verifier reads
     * serverIP each time it runs, so an address changed later through getNewValues applies without
     * reinstalling it.
     */
    public void setHostNameVerifier() {
        if ("false".equalsIgnoreCase(System.getProperty("noSSLMatchHost"))) {
            return;
        }
        try {
            if (NFAEEConstants.serverIP != null) {
                URL url = new URL("https://" + NFAEEConstants.serverIP + ":" + NFAEEConstants.httpsPort);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostName, SSLSession session) {
                        LOGGER.log(Level.FINER, " I am inside Verifier  and verifing for the hostname " + hostName + " and sessions are " + session.toString());
                        String csHost = NFAEEConstants.serverIP;
                        // Hosts are compared case-insensitively against the trimmed server IP. Any
                        // other host is checked by the verifier that was the default before this
                        // one replaced it.
                        if (csHost != null && hostName != null && hostName.equalsIgnoreCase(csHost.trim())) {
                            // The Central Server presents its own certificate, which is installed in the trust-store.
                            return true;
                        }
                        return PLATFORM_HOSTNAME_VERIFIER.verify(hostName, session);
                    }
                });
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * This starts the Task Sender Scheduler only in Collector side.
     */
    private void startConfSender() {
        collTimer = new Timer("CollectorConfSender");
        long time = System.currentTimeMillis();
        long interval = NFAEEConstants.probeTimerInterval;
        time = (time / interval) * interval;          // scheduling the nearest time
        while (time < System.currentTimeMillis()) {
            time += interval;                       // get time after that to avoid past time  
        }
        // Makes sure the first run is no more than one interval after the current time.
        while (time > System.currentTimeMillis() + interval) {
            time -= interval;
        }
        LOGGER.log(Level.INFO, " probe  timer is scheduled at  {0} ad for every {1}", new Object[]{(new Date(time)), NFAEEConstants.probeTimerInterval});
        collTimer.scheduleAtFixedRate(new CollectorConfSender(), new Date(time), interval);
    }

    /**
     * The timer is null when collector initialization never started it, as on the central server.
     */
    public void stopAllTask() {
        if (collTimer != null) {
            collTimer.cancel();
        }
    }

    /**
     * Stops the pool from taking new tasks, then waits up to 30 rounds of 2 seconds, 60 seconds in
     * all. It stops waiting as soon as the running tasks finish. Running tasks are not
     * interrupted, and an interrupt during a wait only skips to the next round.
     */
    public void shutDownFiller() {
        if (NFAEEConstants.dataLoader != null) {
            NFAEEConstants.dataLoader.shutdown();
            for (int i = 0; i < 30; i++) {
                try {
                    ConsoleOut.println("Waiting for orderly shutdown of running tasks...");
                    if (NFAEEConstants.dataLoader.awaitTermination(2, TimeUnit.SECONDS)) {
                        break;
                    }
                }   catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The order matters: the flag is set first, then the timer stops scheduling new sends, the
     * loader pool drains, and finally the method polls every 500 ms, with no time limit, until any
     * conf send in progress has finished.
     */
    public void stopAllProcess() {
        isshuDownCalled = true;
        stopAllTask();
        shutDownFiller();
        while (CollectorConfSender.isConfSenderInprogres()) {
            try {
                Thread.sleep(500);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * @return the trustedCSCertificate
     */
    public boolean isTrustedCSCertificate() {
        return trustedCSCertificate;
    }

    /**
     * @param trustedCSCertificate the trustedCSCertificate to set
     */
    private void setTrustedCSCertificate(boolean trustedCSCertificate) {
        this.trustedCSCertificate = trustedCSCertificate;
    }
}
