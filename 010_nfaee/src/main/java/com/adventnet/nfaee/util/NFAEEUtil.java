/*
 * Holds the shared helpers for a server that runs standalone, as a reporting server or as a
 * collector server, all keyed off the static working mode in NFAEEConstants. An eager singleton
 * reads that mode and the build number from property files when the class loads. Most other
 * methods read or write configuration tables through the persistence layer and copy the results
 * into static fields of NFAEEConstants, NetFlowUtil and CollectorDetails, which serve as
 * process-wide caches. Per-collector license counts are kept in maps whose "-1" key holds the
 * total. Outbound alert and message maps are posted to the critical-data URL with a DATA_REG tag,
 * and companion methods here take such maps as Object and apply them.
 */
package com.adventnet.nfaee.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMConstants;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.SystemPerformanceDetails;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.PatchVersionChecker;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.server.util.UserContactInfoUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.compliance.PCIReviewUtil;
import com.adventnet.netflow.credential.NFACredentialHandler;
import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowParamsHandler;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.help.HelpUtil;
import com.adventnet.netflow.help.MessagingUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.nfaee.cs.NFAEEMigration;
import com.adventnet.nfaee.meta.URLCatalog;
import com.adventnet.nfaee.persistence.CollectorDataTable;
import com.adventnet.nfaee.service.CollectorConfSender;
import com.adventnet.nfaee.service.ConfRequestor;
import com.adventnet.nfaee.topdashboard.service.TopDashConfHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NFAEEUtil {
    /**
     * Eager singleton returned by getInstance. Building it runs loadAboutusProperty, so the
     * working mode is read from disk as soon as this class is initialised. It is declared before
     * NFAEELOGGER, so that logger is still null while the constructor runs; loadAboutusProperty
     * gets its logger directly for this reason.
     */
    private static NFAEEUtil nfaeeUtilOne = new NFAEEUtil();
    private static final Logger NFAEELOGGER = Logger.getLogger(NFAEEUtil.class.getName());
    /**
     * Module names that getModuleMapJSONForCSReporter marks as true when it builds the module map
     * for the account made in handleUserAccount. Every module not in this list is marked false.
     * The list is unmodifiable.
     */
    private static final List<String> NFA_MODULE_LIST = Collections.unmodifiableList(Arrays.asList("NFA",
        "NCM", "IPAM", "DPI"));

    /**
     * Public, so further instances can be created, but loadAboutusProperty returns at once once
     * the working mode is no longer -1. Only the first construction in a process reads the files.
     */
    public NFAEEUtil() {
        loadAboutusProperty();
    }

    /**
     * True for every working mode other than STANDALONE, so both the reporting and the collector
     * modes count as enterprise.
     */
    public boolean isEnterpriseEdition() {
        return (NFAEEConstants.workingMode != NFAEEConstants.STANDALONE);
    }

    public boolean isReportingServer() {
        return (NFAEEConstants.workingMode == NFAEEConstants.REPORTING_SERVER);
    }

    public boolean isCollectorServer() {
        return (NFAEEConstants.workingMode == NFAEEConstants.COLLECTOR_SERVER);
    }

    /**
     * Needs both the NetFlow product flag from NmsUtil and STANDALONE mode. A standalone install
     * that is not running as NetFlow returns false.
     */
    public boolean isEssentialEdition() {
        return (NmsUtil.isNetFlow
                && (NFAEEConstants.workingMode == NFAEEConstants.STANDALONE));
    }

    /**
     * True only on a reporting server whose NFAEEMigration state says it does not host an internal
     * collector.
     */
    public boolean allowForInternalColl() {
        return (getInstance().isReportingServer() && !NFAEEMigration
                .getInstance().isInternalColl());
    }

    /**
     * Writes the static mode that every is*Server check reads. It is never persisted here, so it
     * lasts only for the life of the process. The log line prints the stored value and the
     * argument, which are the same after the assignment.
     */
    public void setWorkingMode(int workMode) {
        NFAEEConstants.workingMode = workMode;
        Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO,
                "workMode is set to {0} val{1}",
                new Object[]{NFAEEConstants.workingMode, workMode});
    }

    /**
     * Returns an empty string rather than null when this is not a collector server or collDetails
     * is not loaded yet, so callers can concatenate the result directly.
     */
    public String getCollectorName() {
        return (getInstance().isCollectorServer()
                && NFAEEConstants.collDetails != null)
                ? NFAEEConstants.collDetails.getCollectorName() : "";
    }

    /**
     * Serialises obj into a new ConfMetaTable row, saves it, and then caches obj under the ID read
     * back from that row. The cache is trimmed first when it has reached confCache_Count entries.
     * A failure while writing is printed by the inner catch and execution continues to the caching
     * step. A failure there is logged at SEVERE by the outer catch together with obj's text.
     */
    public void loadToConfCache(ConfigurationObject obj) {
        try {
            DataObject dobj = NetFlowPersistenceRemote.getPersistence()
                    .constructDataObject();
            Row confRow = new Row("ConfMetaTable");
            ByteArrayInputStream toSet = null;
            try {
                // toByteArray returns null when serialisation fails. The ByteArrayInputStream
                // constructor then throws, and the inner catch absorbs that error.
                toSet = new ByteArrayInputStream(toByteArray(obj));
                // column 2 holds the serialized configuration object
                confRow.set(2, toSet);
                dobj.addRow(confRow);
                NetFlowPersistenceRemote.getPersistence().update(dobj);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The in-memory stream is closed whatever happened. Closing a ByteArrayInputStream
                // releases nothing, so any error here is ignored.
                try {
                    if (toSet != null) {
                        toSet.close();
                    }
                } catch (Exception ex) {
                }
            }
            // The ID is read from the same Row object that was added to the DataObject, so it is
            // whatever value the persistence call left on that row.
            Long confID = (Long) confRow.get("ID");
            // Keeps the cache bounded. When it is full, resetConfCache removes 25 entries before
            // the new one goes in. Example: with a limit of 100 and 100 cached entries, 25 are
            // removed and the new entry brings the size to 76.
            if (NFAEEConstants.confFileCache
                    .size() >= NFAEEConstants.confCache_Count) {
                resetConfCache();
            }
            NFAEEConstants.confFileCache.put(confID, obj);
        } catch (Exception e) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.SEVERE,
                    "error while writing configuration :{0}", obj.toString());
            e.printStackTrace();
        }
    }

    /**
     * Java-serialises obj into a byte array in memory. Returns null, after printing the trace,
     * when obj or anything it references cannot be serialised.
     */
    private byte[] toByteArray(ConfigurationObject obj) {
        ByteArrayOutputStream bStream = null;
        ObjectOutputStream oStream = null;
        try {
            bStream = new ByteArrayOutputStream();
            oStream = new ObjectOutputStream(bStream);
            oStream.writeObject(obj);
            return bStream.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Both streams are closed in the finally, after the return value has been taken. Close
            // errors are ignored because the bytes are already held in memory.
            try {
                if (oStream != null) {
                    oStream.close();
                }
                if (bStream != null) {
                    bStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Checks the size again under the instance lock. If two callers in loadToConfCache both saw a
     * full cache, the second finds it already trimmed and returns without removing a second batch.
     * The trim removes the 25 lowest keys; the map is sorted, so these are the oldest
     * configuration IDs.
     */
    public synchronized void resetConfCache() {
        if (NFAEEConstants.confFileCache
                .size() < NFAEEConstants.confCache_Count) {
            return;
        }
        // Also holds the map's own monitor while removing, so other code that locks on
        // confFileCache does not interleave with the 25 removals.
        synchronized (NFAEEConstants.confFileCache) {
            for (int i = 0; i < 25; i++) {
                NFAEEConstants.confFileCache
                        .remove(NFAEEConstants.confFileCache.firstKey());
            }
        }
    }

    /**
     * Gives the highest cached configuration ID, or -1 when the cache is empty. The guard is
     * needed because lastKey throws on an empty sorted map.
     */
    public synchronized Long getLastConfIDFromCache() {
        if (NFAEEConstants.confFileCache.size() == 0) {
            return new Long(-1);
        }
        return (Long) NFAEEConstants.confFileCache.lastKey();
    }

    /**
     * Loads configuration objects with IDs above startID from ConfMetaTable. Each CONF_OBJECT blob
     * is deserialised with ITOMObjectInputStream, which is given ConfigurationObject as the
     * expected class through setClassName. A startID of -1 means no lower bound and a cacheSize of
     * -1 means no row limit. Returns null when no row matches or the query fails. If a row fails
     * to deserialise, the objects read before it are returned.
     */
    public TreeMap getConfObj(Long startID, int cacheSize) {
        TreeMap toRet = null;
        ITOMObjectInputStream objectIn = null;
        try {
            String confTable = "ConfMetaTable";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(confTable));
            confSel.addSelectColumn(new Column(confTable, "*"));
            if (startID != -1) {
                Criteria criteria = new Criteria(
                        new Column(confTable, "ID"), startID,
                        QueryConstants.GREATER_THAN);
                confSel.setCriteria(criteria);
            }
            // The false flag asks for descending ID order, so with a row limit the query keeps the
            // newest rows after startID. The TreeMap then orders them by ascending ID. Example:
            // startID 10, cacheSize 5, stored IDs 11 to 30 → the rows 30 down to 26 are fetched
            // and returned under the keys 26 to 30.
            confSel.addSortColumn(new SortColumn(
                    new Column(confTable, "ID"), false));
            if (cacheSize != -1) {
                confSel.setRange(new Range(0, cacheSize));
            }
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(confTable);

            // The first row is handled outside the loop but in the same way as the others. The map
            // is created just before it, so any matching row gives a non-null result, even if that
            // row then fails to deserialise.
            if (confIter.hasNext()) {
                toRet = new TreeMap();
                Row confRow = (Row) confIter.next();
                objectIn = new ITOMObjectInputStream(
                        (InputStream) confRow.get("CONF_OBJECT"));
                objectIn.setClassName(ConfigurationObject.class.getName());
                Long id = (Long) confRow.get("ID");
                ConfigurationObject confObj = (ConfigurationObject) objectIn
                        .readObject();
                Logger.getLogger(NFAEEUtil.class.getName()).log(Level.FINE,
                        "CONF OBJECT IS :{0}", confObj.toString());
                toRet.put(id, confObj);
                // Each stream is closed as soon as its row is read. The finally closes the most
                // recent stream again in case readObject threw before this call.
                objectIn.close();

                while (confIter.hasNext()) {
                    confRow = (Row) confIter.next();
                    id = (Long) confRow.get("ID");
                    objectIn = new ITOMObjectInputStream(
                            (InputStream) confRow
                                    .get("CONF_OBJECT"));
                    objectIn.setClassName(ConfigurationObject.class.getName());
                    confObj = (ConfigurationObject) objectIn.readObject();
                    Logger.getLogger(NFAEEUtil.class.getName()).log(Level.FINE,
                            " CONF ONJECT :{0}", confObj.toString());
                    toRet.put(id, confObj);
                    objectIn.close();
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (Exception ex) {
                }
            }
        }
        return toRet;
    }

    /**
     * The update has no criteria, so LAST_BUILD_NUMBER is set on every row of NFAEE_Properties.
     * The readers of this table in this class use only the first row, so the table is treated as a
     * single row.
     */
    public void updateBuildNumber(int buildNumber) {
        try {
            String tTable = "NFAEE_Properties";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            updateQ.setUpdateColumn("LAST_BUILD_NUMBER",
                    buildNumber);
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same unfiltered NFAEE_Properties update as updateBuildNumber. The in-memory
     * NetFlowUtil.cumulativeCount changes only after the write succeeds, so the cache and the
     * table stay in step. getManagedCSInfo reloads the same column at startup.
     */
    public void updateInfCount(int count) {
        try {
            String tTable = "NFAEE_Properties";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            updateQ.setUpdateColumn("INTERFACE_COUNT", count);
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
            NetFlowUtil.cumulativeCount = count;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the IPSLA total in the single-row properties table and mirrors it into
     * NetFlowUtil.ipslaCumulativeCount. This overload takes only a count; the two-argument
     * overload further down updates one collector's row instead.
     */
    public void updateIPSLACount(int count) {
        try {
            String tTable = "NFAEE_Properties";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            updateQ.setUpdateColumn("IPSLA_COUNT", count);
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
            NetFlowUtil.ipslaCumulativeCount = count;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Persists the NCM device total and updates NetFlowUtil.ncmDeviceCumulativeCount only when the
     * update did not throw.
     */
    public void updateNCMDeviceCount(int count) {
        try {
            String tTable = "NFAEE_Properties";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            updateQ.setUpdateColumn("NCM_DEVICE_COUNT", count);
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
            NetFlowUtil.ncmDeviceCumulativeCount = count;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Persists the IPAM total and mirrors it into NetFlowUtil.ipamCumulativeCount after a
     * successful write. Not to be confused with the per-collector updateIPAMCount(int, int), which
     * upserts into Collector_IPAM_Count.
     */
    public void updateIPAMCount(int count) {
        try {
            String tTable = "NFAEE_Properties";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            updateQ.setUpdateColumn("IPAM_COUNT", count);
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
            NetFlowUtil.ipamCumulativeCount = count;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Persists the SPM total and mirrors it into NetFlowUtil.spmCumulativeCount after a successful
     * write. The per-collector overload below handles Collector_SPM_Count.
     */
    public void updateSPMCount(int count) {
        try {
            String tTable = "NFAEE_Properties";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            updateQ.setUpdateColumn("SPM_COUNT", count);
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
            NetFlowUtil.spmCumulativeCount = count;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Persists the DPI total and mirrors it into NetFlowUtil.dpiCumulativeCount after a successful
     * write.
     */
    public void updateDPICount(int count) {
        try {
            String tTable = "NFAEE_Properties";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            updateQ.setUpdateColumn("DPI_COUNT", count);
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
            NetFlowUtil.dpiCumulativeCount = count;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The static serverIP and httpsPort are assigned before the database write, so they hold the
     * new values even when the update throws. The update has no criteria, so every
     * Reporting_Server_Info row gets this IP and port, including a row marked as the secondary
     * server.
     */
    public void updateReportingServerInfo(String serverIP, int serverHttps) {
        try {
            String tTable = "Reporting_Server_Info";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            NFAEEConstants.serverIP = serverIP;
            NFAEEConstants.httpsPort = serverHttps;
            updateQ.setUpdateColumn("SERVER_IP",
                    NFAEEConstants.serverIP);
            updateQ.setUpdateColumn("HTTPS_PORT",
                    NFAEEConstants.httpsPort);
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateLastConfID(Long lastId) {
        try {
            String tTable = "NFAEE_Properties";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            updateQ.setUpdateColumn("LAST_CONF_ID", lastId);
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads LAST_CONF_ID from the first NFAEE_Properties row. Returns -1 when the table is empty
     * or the query fails; -1 is also the value getConfObj accepts as "no lower bound".
     */
    public Long getLastConfID() {
        try {
            String confTable = "NFAEE_Properties";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(confTable));
            confSel.addSelectColumn(new Column(confTable, "ID"));
            confSel.addSelectColumn(
                    new Column(confTable, "LAST_CONF_ID"));
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(confTable);

            if (confIter.hasNext()) {
                Row confRow = (Row) confIter.next();

                return (Long) confRow.get("LAST_CONF_ID");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new Long(-1);
    }

    /**
     * Returns -1 in every case. The useful work is refreshing NetFlowUtil's license figures:
     * ncmDeviceCount from the license framework and the six cumulative counts from the first
     * NFAEE_Properties row. When the table has no row, the cumulative fields keep their earlier
     * values. A null column value would fail the unboxing cast and leave the remaining fields
     * unchanged.
     */
    public Long getManagedCSInfo() {
        try {
            NetFlowUtil.ncmDeviceCount = LicenseFrameWorkAPI.getInstance()
                    .getAvailableModuleCount(11);
            String confTable = "NFAEE_Properties";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(confTable));
            confSel.addSelectColumn(new Column(confTable, "ID"));
            confSel.addSelectColumn(
                    new Column(confTable, "IPSLA_COUNT"));
            confSel.addSelectColumn(
                    new Column(confTable, "INTERFACE_COUNT"));
            confSel.addSelectColumn(
                    new Column(confTable, "NCM_DEVICE_COUNT"));
            confSel.addSelectColumn(
                    new Column(confTable, "IPAM_COUNT"));
            confSel.addSelectColumn(
                    new Column(confTable, "SPM_COUNT"));
            confSel.addSelectColumn(
                    new Column(confTable, "DPI_COUNT"));
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(confTable);

            if (confIter.hasNext()) {
                Row confRow = (Row) confIter.next();
                // The casts expect these columns to come back as Integer. The fields are assigned
                // one by one, so an exception part-way leaves the earlier ones updated.
                NetFlowUtil.ipslaCumulativeCount = (Integer) confRow
                        .get("IPSLA_COUNT");
                NetFlowUtil.cumulativeCount = (Integer) confRow
                        .get("INTERFACE_COUNT");
                NetFlowUtil.ncmDeviceCumulativeCount = (Integer) confRow
                        .get("NCM_DEVICE_COUNT");
                NetFlowUtil.ipamCumulativeCount = (Integer) confRow
                        .get("IPAM_COUNT");
                NetFlowUtil.spmCumulativeCount = (Integer) confRow
                        .get("SPM_COUNT");
                NetFlowUtil.dpiCumulativeCount = (Integer) confRow
                        .get("DPI_COUNT");
                Logger.getLogger(NFAEEUtil.class.getName())
                        .log(Level.INFO,
                                " Cumulative Interface Count is {0} and IPSLA count is {1} and NCM Devcount is {2} and NCMCumulative DevCnt is {3} and DPI count is {4}",
                                new Object[]{NetFlowUtil.cumulativeCount,
                                        NetFlowUtil.ipslaCumulativeCount,
                                        NetFlowUtil.ncmDeviceCount,
                                        NetFlowUtil.ncmDeviceCumulativeCount,
                                        NetFlowUtil.dpiCumulativeCount});
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new Long(-1);
    }

    /**
     * Runs only while the working mode is still -1, which means not yet set. It reads WORKING_MODE
     * from netflow/nfa.properties under the server conf directory, then BUILD_NUMBER from
     * html/About.properties under server.home, loading both into one Properties object. If the
     * first file or its value fails, the mode falls back to STANDALONE. If only the second file
     * fails, the mode from the first is kept and buildNumber is left unchanged.
     */
    private void loadAboutusProperty() {
        if (NFAEEConstants.workingMode != -1) {
            return;
        }
        FileInputStream datafile = null;
        try {
            datafile = new FileInputStream(
                    NFAEEConstants.SERVER_CONF_DIR + "netflow"
                            + File.separator + "nfa.properties");
            Properties props = new Properties();
            props.load(datafile);
            // Closed here so the variable can be reused for the second file. The finally then only
            // needs to close the stream that is open when an error occurs.
            datafile.close();
            // setWorkingMode is called before About.properties is read, so the mode is already set
            // even if the build number cannot be loaded.
            setWorkingMode(Integer.parseInt(props.getProperty("WORKING_MODE")));
            datafile = new FileInputStream(System.getProperty("server.home")
                    + File.separator + "html" + File.separator
                    + "About.properties");
            props.load(datafile);
            datafile.close();
            NFAEEConstants.buildNumber = Integer
                    .parseInt(props.getProperty("BUILD_NUMBER"));
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO,
                    "the working mode is {0}  and tre  working buildNumber is {1}",
                    new Object[]{NFAEEConstants.workingMode,
                            NFAEEConstants.buildNumber});
        } catch (Exception exe) {
            exe.printStackTrace();
            if (NFAEEConstants.workingMode == -1) {
                NFAEEConstants.workingMode = NFAEEConstants.STANDALONE;
            }
        } finally {
            if (datafile != null) {
                try {
                    datafile.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Loads every Reporting_Server_Info row into static fields. The row whose FAIL_OVER_INFO
     * equals SECONDARY_SERVER fills the hot-standby IP and port; any other row fills the primary
     * serverIP and httpsPort. If several rows of one kind exist, the last one read wins.
     */
    public void setReportingServer() {
        try {
            String serTable = "Reporting_Server_Info";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(serTable));
            confSel.addSelectColumn(new Column(serTable, "*"));
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(serTable);

            while (confIter.hasNext()) {
                Row serRow = (Row) confIter.next();
                // Unboxes FAIL_OVER_INFO directly, so a row with a null value throws and stops the
                // loop in the catch.
                if (((Integer) serRow.get("FAIL_OVER_INFO")) == NFAEEConstants.SECONDARY_SERVER) {
                    NFAEEConstants.hotStandIP = (String) serRow
                            .get("SERVER_IP");
                    NFAEEConstants.hotStandHttpsPort = (Integer) serRow
                            .get("HTTPS_PORT");
                } else {
                    NFAEEConstants.serverIP = (String) serRow
                            .get("SERVER_IP");
                    NFAEEConstants.httpsPort = (Integer) serRow
                            .get("HTTPS_PORT");
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds NFAEEConstants.collDetails for this server from Collector_Properties. When
     * NFAEEMigration says the server acts as CS, only the internal-collector row is read. A new
     * CollectorDetails is created for each row, so with several rows the last one remains. The
     * protocol and port come from server.xml through getPortProtocol, and the collector IP and
     * name come from the collector properties file. The name from the file replaces the one stored
     * in the table.
     */
    public void populateCollDetails() {
        try {
            String collProp = "Collector_Properties";
            String collID = "COLLECTOR_ID";
            String[] collIDs = {collID};
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(collProp));
            confSel.addSelectColumn(new Column(collProp, "*"));
            // Without the act-as-CS flag no criteria is set, so every row in Collector_Properties
            // is read, including the row with COLLECTOR_ID -1 if there is one.
            if (NFAEEMigration.getInstance().isActAsCS()) {
                confSel.setCriteria(new Criteria(
                        new Column(collProp, "IS_INTERNAL_COLL"),
                        Boolean.TRUE, QueryConstants.EQUAL));
            }
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(collProp);
            while (confIter.hasNext()) {
                Row colPropRow = (Row) confIter.next();
                Integer collId = (Integer) (colPropRow.get(collID));
                String uniqueID = (String) colPropRow
                        .get("UNIQUE_ID");
                String collName = (String) colPropRow
                        .get("COLLECTOR_NAME");
                Integer state = (Integer) colPropRow.get("STATE");
                Integer routStID = (Integer) colPropRow
                        .get("ROUTER_START_ID");
                Integer routEdID = (Integer) colPropRow.get("ROUTER_END_ID");
                Integer idGenStID = (Integer) colPropRow.get("IDGEN_START_ID");
                Integer idgenEdID = (Integer) colPropRow.get("IDGEN_END_ID");
                String uName = (String) colPropRow
                        .get("USER_NAME");
                String passwd = (String) colPropRow
                        .get("PASSWORD");
                String key = (String) colPropRow
                        .get("APIKEY");
                boolean isInternalColl = (Boolean) (colPropRow
                        .get("IS_INTERNAL_COLL"));
                Integer nwiidGenStID = (Integer) colPropRow
                        .get("NWI_IDGEN_START_ID");
                Integer nwiidgenEdID = (Integer) colPropRow
                        .get("NWI_IDGEN_END_ID");
                NFAEEConstants.collDetails = new CollectorDetails();
                NFAEEConstants.collDetails.setCollectorProperties(collId,
                        uniqueID, collName, state, routStID, routEdID,
                        idGenStID, idgenEdID, uName, passwd, false, key,
                        nwiidGenStID, nwiidgenEdID);
                NFAEEConstants.collDetails.setInternalColl(isInternalColl);
                // getPortProtocol and loadCollProperty return null on failure. The resulting
                // NullPointerException ends the loop in the catch, leaving collDetails with the
                // table values but no primary server details or file name.
                String[] portProto = getPortProtocol();
                Properties prop = loadCollProperty();
                NFAEEConstants.collDetails.setPrimaryServerDetails(
                        portProto[0].equalsIgnoreCase("http"),
                        Integer.parseInt(portProto[1]),
                        prop.getProperty("COLLECTOR_IP"));
                NFAEEConstants.collDetails.setCollectorName(
                        prop.getProperty("COLLECTOR_NAME"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads every collector whose STATE equals CollectorDetails.collEnabled together with its
     * Collector_Server_Info rows, in ascending COLLECTOR_ID order, and registers each through
     * CollectorDetails.addCollDetails. The inner join drops collectors that have no server-info
     * row. Finding an internal collector also switches NFAEEMigration into internal-collector and
     * act-as-CS mode.
     */
    public void populateAllCollDetails() {
        try {
            String collProp = "Collector_Properties";
            String collServer = "Collector_Server_Info";
            String collID = "COLLECTOR_ID";
            String[] collIDs = {collID};
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(collProp));
            confSel.addSelectColumn(new Column(collProp, "*"));
            confSel.addSelectColumn(new Column(collServer, "*"));
            confSel.addJoin(new Join(collProp, collServer, collIDs, collIDs,
                    Join.INNER_JOIN));
            confSel.addSortColumn(
                    new SortColumn(new Column(collProp, collID), true));
            confSel.setCriteria(new Criteria(new Column(
                                                 collProp, "STATE"),
                                             new Integer(
                                                     CollectorDetails.collEnabled),
                                             QueryConstants.EQUAL));
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(collProp);
            CollectorDetails collDet = null;
            while (confIter.hasNext()) {
                Row colPropRow = (Row) confIter.next();
                Integer collId = (Integer) (colPropRow.get(collID));
                String uniqueID = (String) colPropRow
                        .get("UNIQUE_ID");
                String collName = (String) colPropRow
                        .get("COLLECTOR_NAME");
                Integer state = (Integer) colPropRow.get("STATE");
                Integer routStID = (Integer) colPropRow
                        .get("ROUTER_START_ID");
                Integer routEdID = (Integer) colPropRow.get("ROUTER_END_ID");
                Integer idGenStID = (Integer) colPropRow.get("IDGEN_START_ID");
                Integer idgenEdID = (Integer) colPropRow.get("IDGEN_END_ID");
                String uName = (String) colPropRow
                        .get("USER_NAME");
                String passwd = (String) colPropRow
                        .get("PASSWORD");
                String key = (String) colPropRow
                        .get("APIKEY");
                boolean isInternalColl = (Boolean) (colPropRow
                        .get("IS_INTERNAL_COLL"));
                Integer nwiidGenStID = (Integer) colPropRow
                        .get("NWI_IDGEN_START_ID");
                Integer nwiidgenEdID = (Integer) colPropRow
                        .get("NWI_IDGEN_END_ID");
                collDet = new CollectorDetails();
                collDet.setCollectorProperties(collId, uniqueID, collName,
                        state, routStID, routEdID, idGenStID, idgenEdID, uName,
                        passwd, false, key, nwiidGenStID, nwiidgenEdID);
                collDet.setInternalColl(isInternalColl);
                // These flags are only ever switched on here. A run that finds no internal
                // collector leaves any earlier true values unchanged.
                if (isInternalColl) {
                    NFAEEMigration.getInstance().setInternalColl(isInternalColl);
                    NFAEEMigration.getInstance().setActAsCS(true);
                }
                Row serverDet = null;
                // Filters the DataObject already fetched in memory instead of querying again. A
                // collector can have a primary and a secondary row, and FAIL_OVER_INFO decides
                // which slot each fills.
                Iterator serverDetail = confDataObj.getRows(collServer,
                        new Criteria(new Column(collServer, collID), collId,
                                QueryConstants.EQUAL));
                while (serverDetail.hasNext()) {
                    serverDet = (Row) serverDetail.next();
                    Integer faiInfo = (Integer) (serverDet.get("FAIL_OVER_INFO"));
                    Integer webPort = (Integer) (serverDet.get("WEB_PORT"));
                    String collIP = (String) (serverDet.get("COLLECTOR_IP"));
                	Boolean isHttp = (Boolean) (serverDet.get("IS_HTTP"));
                	Boolean hasProxy = (Boolean) (serverDet.get("HAS_PROXY"));
                    if (faiInfo.intValue() == NFAEEConstants.SECONDARY_SERVER) {
						collDet.setSecondaryDetails(isHttp, webPort, collIP);
                    } else {
						collDet.setPrimaryServerDetails(isHttp, webPort,
								collIP);
                    }
					// hasProxy is set from each server row in turn, so the last row decides. A
					// collector marked as not using a proxy has its IP added to ProxyUtil's
					// exclusion list while a proxy is enabled. A null HAS_PROXY throws when it is
					// unboxed here.
					collDet.setHasProxy(hasProxy);
					if(!hasProxy 
						&& ProxyUtil.getInstance().isProxyEnabled()){
						ProxyUtil.getInstance().addToDontProxyFor(
							collIP);
					}
                }
                CollectorDetails.addCollDetails(collDet);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds the collector row with the highest COLLECTOR_ID other than -1. It sets the next
     * collector ID, and the start of each next ID block, to one past that row's values. Example: a
     * top row with COLLECTOR_ID 3, ROUTER_END_ID 3000 and IDGEN_END_ID 50000 gives maxCollectorId
     * 4, routerMaxID 3001 and idGenMaxID 50001. When no row is found, all four statics keep their
     * values.
     */
    public void setNextCollInfo() {
        try {
            String collProp = "Collector_Properties";
            String collID = "COLLECTOR_ID";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(collProp));
            confSel.addSelectColumn(new Column(collProp, "*"));
            confSel.setCriteria(new Criteria(new Column(collProp, collID), "-1",
                            QueryConstants.NOT_EQUAL));
            // Descending order on COLLECTOR_ID together with a one-row range is what makes the
            // fetched row the highest collector.
            confSel.addSortColumn(new SortColumn(new Column(collProp, collID),
                            false));
            confSel.setRange(new Range(1, 1));
            confSel.setCriteria(new Criteria(new Column(collProp, collID), "-1",
                            QueryConstants.NOT_EQUAL));
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(collProp);
            if (confIter.hasNext()) {
                Row colPropRow = (Row) confIter.next();
                Integer collId = (Integer) (colPropRow.get(collID));
                Integer routerEndID = (Integer) (colPropRow
                        .get("ROUTER_END_ID"));
                Integer idGenEndID = (Integer) (colPropRow.get("IDGEN_END_ID"));
                Integer nwiIdGenEndID = (Integer) (colPropRow
                        .get("NWI_IDGEN_END_ID"));
                // Each end column is unboxed, so a null ROUTER_END_ID, IDGEN_END_ID or
                // NWI_IDGEN_END_ID throws. In that case none of the later fields is set for this
                // call.
                NFAEEConstants.maxCollectorId = (collId.intValue() + 1);
                NFAEEConstants.routerMaxID = (routerEndID.intValue() + 1);
                NFAEEConstants.idGenMaxID = (idGenEndID.intValue() + 1);
                NFAEEConstants.nwiIdGenMaxID = (nwiIdGenEndID.intValue() + 1);
                Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO,
                        "maxCollectorId is set to {0}",
                        NFAEEConstants.maxCollectorId);
                Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO,
                        "routerMaxID is set to {0}",
                        NFAEEConstants.routerMaxID);
                Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO,
                        "idGenMaxID  is set to {0}",
                        NFAEEConstants.idGenMaxID);
                Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO,
                        "idGenMaxID  is set to {0}",
                        NFAEEConstants.nwiIdGenMaxID);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String validChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

    /**
     * Returns the eager singleton created at class load; the static methods in this class use it
     * when they need instance checks such as isReportingServer.
     */
    public static NFAEEUtil getInstance() {
        return nfaeeUtilOne;
    }

    /**
     * Creates a local account in the Administrator role from the user name and password in
     * collDetails. The account gets the default time zone, a LOGIN_ALLOWED property of false and
     * module access limited to NFA_MODULE_LIST. After creation it is given device access and a
     * reviewer entry, and its status is set to EXPIRED. collDetails must be loaded first. Any
     * failure is only printed, and it may happen after the account already exists.
     */
    public void handleUserAccount() {
        try {
            String passWord = NFAEEConstants.collDetails.getPassword();
            Properties prop = new Properties();
            prop.put("userName",
                    NFAEEConstants.collDetails.getUserName());
            prop.put("password", passWord);
            prop.put("group", AuthUtil.getRoleId("Administrator"));
            DataObject db = MickeyLiteUtil.constructAddUserDO(prop, false);
            // The USER_ID read from the unsaved DataObject links the time-zone, property and
            // module rows to the new user before createUserAccount writes them all together.
            Object userIDObj = db.getFirstRow("AaaUser")
                    .get("USER_ID");
            Row userTZRow = new Row("User_TZone");
            // The zone is the JVM default time zone at the moment of creation, not one received
            // from elsewhere.
            userTZRow.set("ZONE_ID", TimeZone.getDefault().getID());
            userTZRow.set("USER_ID", userIDObj);
            db.addRow(userTZRow);
            Row loginDisableProp = new Row("AaaUserProperty");
            loginDisableProp.set("USER_ID", userIDObj);
            loginDisableProp.set("PROP_NAME", "LOGIN_ALLOWED");
            loginDisableProp.set("PROP_VALUE", "false");
            db.addRow(loginDisableProp);
            Map moduleMap = UserUtil.getInstance()
                    .getModuleMap(getModuleMapJSONForCSReporter());
            db.append(UserUtil.getInstance().updateUserModuleMap(userIDObj,
                    moduleMap));
            AuthUtil.createUserAccount(db);
            // After creation, USER_ID is read from AaaLogin and used for the device, reviewer and
            // status calls that follow.
            long userID = (Long) db.getFirstRow("AaaLogin")
                    .get("USER_ID");
            RESTApiQueryUtil.getInstance().updateDevicesForUser(userID, false,
                    null, null, Collections.singletonList("Administrator"));
            PCIReviewUtil.getInstance().addPCIReviewer(
                    (Long) db.getFirstRow("AaaLogin")
                            .get("USER_ID"),
                    "csreporter@reporter.example");
            // Marking the account EXPIRED is the last step, after the device and reviewer entries,
            // so those entries are in place before the status changes.
            UserUtil.getInstance().updateUserStatus(userID, "EXPIRED");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records the connection state. When it comes up, every thread waiting on connectedtoCS is
     * woken, and the new status is pushed to connected sessions. The flag is set before the try,
     * so it changes even when the notify or the push throws; those errors are dropped.
     */
    public static void setIsConnected(boolean isconnected) {
        NFAEEConstants.connected = isconnected;
        try {
            if (isconnected) {
                synchronized (NFAEEConstants.connectedtoCS) {
                    NFAEEConstants.connectedtoCS.notifyAll();
                }
            }
            sendDEStatusToClient();
        } catch (Exception exe) {
        }
    }

    public static boolean isConnected() {
        return NFAEEConstants.connected;
    }

    /**
     * Returns the current local time as a fourteen-digit string, year first. Values from the same
     * zone therefore sort in time order when compared as text.
     */
    public String getDateFormat() {
        SimpleDateFormat simp = new SimpleDateFormat("yyyyMMddHHmmss");
        return simp.format(new Date());
    }

    /**
     * Takes HTTPS_PORT from the web server settings, or -1 when none is defined. A non-numeric
     * value throws NumberFormatException out of this method, because there is no catch.
     */
    public void setHttpsPortReportingSer() {
        NetFlowParamsHandler nfpUtil = NetFlowParamsHandler.getInstance();
        HashMap ports = nfpUtil.getWebServerPort();
        if (ports.containsKey("HTTPS_PORT")) {
            NFAEEConstants.httpsPort = Integer
                    .parseInt((String) ports.get("HTTPS_PORT"));
        } else {
            NFAEEConstants.httpsPort = -1;
        }
    }

    /**
     * Parses server.xml and returns {protocol, port}. HTTPS is chosen whenever an HTTPS port
     * exists; otherwise HTTP is returned with HTTP_PORT, which can be null if that key is also
     * absent. Returns null when parsing fails. Callers index the array directly, so they throw in
     * that case.
     */
    public static String[] getPortProtocol() {
        try {
            PortCheckerUtil pCheck = new PortCheckerUtil();
            pCheck.parseXml(NFAEEConstants.SERVER_CONF_DIR + "server.xml");
            HashMap pCheckVal = pCheck.getWebServerPort();
            if (pCheckVal.containsKey("HTTPS_PORT")) {
                return new String[]{"https",
                            (String) pCheckVal.get("HTTPS_PORT")};
            } else {
                return new String[]{"http",
                            (String) pCheckVal.get("HTTP_PORT")};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the collector properties file again on every call and returns null when it cannot be
     * read. Changes to the returned object reach the file only through storeCollProperty.
     */
    public static Properties loadCollProperty() {
        FileInputStream datafile = null;
        try {
            datafile = new FileInputStream(
                    NFAEEConstants.COLLECTOR_PROPERTIES);
            Properties props = new Properties();
            props.load(datafile);

            return props;
        } catch (Exception exe) {
            exe.printStackTrace();
        } finally {
            if (datafile != null) {
                try {
                    datafile.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Replaces the whole collector properties file with props, adding a header comment that
     * contains the current time. Keys not in props are lost, which is why callers start from
     * loadCollProperty. Errors are printed, not thrown.
     */
    public void storeCollProperty(Properties props) {
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(NFAEEConstants.COLLECTOR_PROPERTIES);
            props.store(fs, "Collector Properties Info for "
                            + new Date().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fs != null) {
                    fs.close();
                }
            } catch (Exception exe) {
                exe.printStackTrace();
            }
        }

    }

    /**
     * Reads, edits and writes back the collector properties file. The file is left alone when the
     * key is absent or the file cannot be read.
     */
    public void removeInstallationKeyFromCollProperty() {
        Properties props = loadCollProperty();

        if (props != null && props.containsKey("CENTRAL_INSTALLATION_KEY")) {
            props.remove("CENTRAL_INSTALLATION_KEY");
            storeCollProperty(props);
        }
    }

    /**
     * Returns the text "-1" as the marker for "no key" when the file or the key is missing.
     */
    public String getInstallationKey() {
        Properties prop = loadCollProperty();
        if (prop != null && prop.containsKey("CENTRAL_INSTALLATION_KEY")) {
            return (String) prop.get("CENTRAL_INSTALLATION_KEY");
        }
        return "-1";
    }

    /**
     * Builds a bare collDetails that holds only this server's protocol, port, collector IP and
     * name, with none of the table values. There is no catch, so a null from getPortProtocol or
     * loadCollProperty surfaces as a NullPointerException to the caller.
     */
    public static void setDefaultCollValue() {
        NFAEEConstants.collDetails = new CollectorDetails();
        String[] portProto = NFAEEUtil.getPortProtocol();
        Properties prop = NFAEEUtil.loadCollProperty();
        NFAEEConstants.collDetails.setPrimaryServerDetails(
                portProto[0].equalsIgnoreCase("http"),
                Integer.parseInt(portProto[1]),
                prop.getProperty("COLLECTOR_IP"));
        NFAEEConstants.collDetails.setCollectorName(
                prop.getProperty("COLLECTOR_NAME"));
    }

    /**
     * Turns the NFAEE/NFAEEProperties.xml seed file into a DataObject and inserts all its rows in
     * one add. Any exception from the conversion or the insert goes to the caller.
     */
    public void populateNFAEEProperties() throws Exception {
        String NFAEEProps = NFAEEConstants.SERVER_CONF_DIR + "NFAEE"
                + File.separator + "NFAEEProperties.xml";
        DataObject NFAEEPropObj = Xml2DoConverter.transform(NFAEEProps);
        NetFlowPersistenceRemote.getPersistence().add(NFAEEPropObj);
    }

    /**
     * Inserts one CollectorBackUpConfig row per collector data table, each with SENT_ID 0, in a
     * single add. Does nothing when CollectorConfHandler has no table list. If the add fails, no
     * rows are written.
     */
    public void populateCollBackupConfig() {
        CollectorDataTable[] collDataTableList = CollectorConfHandler
                .getInstance().getCollDataTableList();
        if (collDataTableList == null) {
            return;
        }
        String collBackupConfTable = "CollectorBackUpConfig";
        String tablenameCol = "TABLE_NAME";
        String sendIDCol = "SENT_ID";
        try {
            DataObject dataObject = NetFlowPersistenceRemote.getPersistence()
                    .constructDataObject();
            int j = collDataTableList.length;
            for (int i = 0; i < j; i++) {
                Row confRow = new Row(collBackupConfTable);
                confRow.set(tablenameCol, collDataTableList[i].getConfTableName());
                confRow.set(sendIDCol, Integer.valueOf(0));
                dataObject.addRow(confRow);
            }
            dataObject = NetFlowPersistenceRemote.getPersistence()
                    .add(dataObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts the Reporting_Server_Info seed rows from XML, then copies the first row's SERVER_IP
     * and HTTPS_PORT into NFAEEConstants. It reads them from the in-memory DataObject rather than
     * querying again. Exceptions go to the caller, and the statics are set only after the add
     * succeeds.
     */
    public void loadServerInfo() throws Exception {
        String NFAEEProps = NFAEEConstants.SERVER_CONF_DIR + "NFAEE"
                + File.separator + "ReportingServerInfo.xml";
        DataObject NFAEEPropObj = Xml2DoConverter.transform(NFAEEProps);
        NetFlowPersistenceRemote.getPersistence().add(NFAEEPropObj);
        Iterator confIter = NFAEEPropObj.getRows("Reporting_Server_Info");
        if (confIter.hasNext()) {
            Row serRow = (Row) confIter.next();
            NFAEEConstants.serverIP = (String) serRow
                    .get("SERVER_IP");
            NFAEEConstants.httpsPort = (Integer) serRow
                    .get("HTTPS_PORT");
        }
    }

    /**
     * Maps dashboard name to DASHBOARD_ID for the three built-in dashboards matched by name.
     * Returns null rather than an empty map when none exists or the query fails. If two rows share
     * a name, the ID read last is kept.
     */
    public HashMap getDefaultDBoard() {
        HashMap toRet = null;
        try {
            String confTable = "NFADashboard";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(confTable));
            confSel.addSelectColumn(new Column(confTable, "*"));
            Criteria criteria = new Criteria(
                    new Column(confTable, "DASHBOARD_NAME"),
                    new String("NetworkSnapShot"), QueryConstants.EQUAL)
                    .or(
                            new Criteria(
                                    new Column(confTable, "DASHBOARD_NAME"),
                                    new String("Top Stats"), QueryConstants.EQUAL))
                    .or(
                            new Criteria(
                                    new Column(confTable, "DASHBOARD_NAME"),
                                    new String("PRO PLUS"), QueryConstants.EQUAL));
            confSel.setCriteria(criteria);
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(confTable);

            if (confIter.hasNext()) {
                toRet = new HashMap();
                do {
                    Row confRow = (Row) confIter.next();
                    Long id = (Long) confRow.get("DASHBOARD_ID");
                    String name = (String) confRow.get("DASHBOARD_NAME");
                    toRet.put(name, id);
                } while (confIter.hasNext());

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toRet;
    }

    /**
     * Returns nothing despite the getter-style name: it loads CS_TZONE and DELTA_TIME from the
     * first NFAEE_Properties row into NFAEEConstants. Both stay unchanged when the table is empty
     * or the query fails.
     */
    public void getCSTZone() {
        try {
            String confTable = "NFAEE_Properties";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(confTable));
            confSel.addSelectColumn(new Column(confTable, "ID"));
            confSel.addSelectColumn(
                    new Column(confTable, "CS_TZONE"));
            confSel.addSelectColumn(
                    new Column(confTable, "DELTA_TIME"));
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(confTable);

            if (confIter.hasNext()) {
                Row confRow = (Row) confIter.next();
                NFAEEConstants.csTZone = (String) confRow
                        .get("CS_TZONE");
                NFAEEConstants.deltaTime = (Long) confRow
                        .get("DELTA_TIME");

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the zone to every NFAEE_Properties row and changes the static copy only after the
     * write succeeds.
     */
    public void updateCSTZone(String csTzone) {
        try {
            String tTable = "NFAEE_Properties";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            updateQ.setUpdateColumn("CS_TZONE", csTzone);
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
            NFAEEConstants.csTZone = csTzone;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the time delta, updates the static copy, and then reschedules all top-dashboard tasks
     * so they pick up the new offset. If the write throws, neither the static value nor the
     * schedules change.
     */
    public void updateDelta(long time) {
        try {
            String tTable = "NFAEE_Properties";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            updateQ.setUpdateColumn("DELTA_TIME", time);
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
            NFAEEConstants.deltaTime = time;
            TopDashConfHandler.getInstance().rescheduleAllToCSTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For each known collector, records in collector_Zips the names of the files already in its
     * Collector<ID> folder under CONF_DIRECTORY. A missing folder is created and mapped to an
     * empty list. hasZips is set to true when any folder has files and is never cleared here.
     * Example: collector 5 with a.zip and b.zip gives key "5" mapped to [a.zip, b.zip].
     */
    public void populateConfFile() {
        LinkedHashMap collDet = CollectorDetails.getAllCollDetails();
        if (collDet != null && collDet.size() > 0) {
            Iterator iter = collDet.keySet().iterator();
            while (iter.hasNext()) {
                Integer collID = (Integer) iter.next();
                File fileDet = new File(NFAEEConstants.CONF_DIRECTORY
                        + File.separator + "Collector"
                        + collID.toString());
                // An existing folder that is empty, or that cannot be listed, still gets an entry
                // with an empty Vector, so every collector in the cache has a key afterwards.
                if (fileDet.exists()) {
                    File[] fleLst = fileDet.listFiles();
                    Vector flList = new Vector();
                    if (fleLst != null && fleLst.length > 0) {
                        for (int count = 0; count < fleLst.length; count++) {
                            flList.add(fleLst[count].getName());
                        }
                        NFAEEConstants.hasZips = true;
                    }
                    NFAEEConstants.collector_Zips.put(collID.toString(),
                            flList);
                } else {
                    fileDet.mkdirs();
                    NFAEEConstants.collector_Zips.put(collID.toString(),
                            new Vector());
                }
            }
        }
    }

    /**
     * Drops four named constraints through AlterTableQuery: NetFlow_Router_UK0 on NetFlow_Router,
     * and NetFlow_NetworkInterface_FK, FK2 and FK3 on NetFlow_NetworkInterface. They run in that
     * order inside one try, so if one drop fails the later ones are not attempted.
     */
    public void dropUniqeIP() {
        try {

            AlterTableQuery atq = new AlterTableQueryImpl(
                    "NetFlow_Router", 5);
            atq.setConstraintName("NetFlow_Router_UK0");
            DataAccess.alterTable(atq);
            atq = new AlterTableQueryImpl("NetFlow_NetworkInterface",
                    7);
            atq.setConstraintName("NetFlow_NetworkInterface_FK");
            DataAccess.alterTable(atq);
            atq = new AlterTableQueryImpl("NetFlow_NetworkInterface",
                    7);
            atq.setConstraintName("NetFlow_NetworkInterface_FK2");
            DataAccess.alterTable(atq);
            atq = new AlterTableQueryImpl("NetFlow_NetworkInterface",
                    7);
            atq.setConstraintName("NetFlow_NetworkInterface_FK3");
            DataAccess.alterTable(atq);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts a single IDGen row whose UNQ_ID is fixed at -99. An error, for example a rejected
     * insert, is only printed.
     */
    public void addNoDevEntry() {
        try {
            DataObject dataObject = NetFlowPersistenceRemote.getPersistence()
                    .constructDataObject();
            Row idGenRecord = new Row("IDGen");
            idGenRecord.set("UNQ_ID", Integer.valueOf(-99));
            dataObject.addRow(idGenRecord);
            NetFlowPersistenceRemote.getPersistence().add(dataObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On a reporting server only, rebuilds collInfCount. Each collector's count is its managed
     * interfaces plus its APMAC count from calcWlcApCount, and the total is stored under "-1".
     * Each cached CollectorDetails is told whether its count is above zero, and the global flag
     * whether the total is.
     */
    public void resetInterfaceCount() {
        if (!isReportingServer()) {
            return;
        }
        // Saved and removed so the count queries run without the caller's thread-local value; it
        // is put back as the last step.
        Object toSet = NFAEEThreadLocal.get();
        NFAEEThreadLocal.remove();
        HashMap Infcount = calcRouterInterfaceCount();
        HashMap wlcApcount = calcWlcApCount();
        ConcurrentHashMap collCount = new ConcurrentHashMap();
        Iterator hashIter = Infcount.keySet().iterator();
        String collID = null;
        String[] val = null;
        int infCount = 0;
        int totalCount = 0;
        while (hashIter.hasNext()) {
            collID = (String) hashIter.next();
            val = (String[]) Infcount.get(collID);
            infCount = Integer.parseInt(val[0]);
            // Uses remove, not get, so the second loop only sees collectors that have APMAC rows
            // but no managed interfaces. The length check accepts the two-element arrays that
            // calcWlcApCount builds. Example: interfaces {"2": 10} and APs {"2": 4, "3": 6} give
            // "2" → 14, "3" → 6 and "-1" → 20.
            String[] wlcVal = (String[]) wlcApcount.remove(collID);
            if (wlcVal != null && wlcVal.length > 1) {
                infCount += Integer.parseInt(wlcVal[0]);
            }
            totalCount += infCount;
            // getCollDetails must return a cached entry for every collector ID in the query
            // results. There is no catch in this method, so a missing entry throws out of it.
            CollectorDetails.getCollDetails(Integer.parseInt(collID)).addcolIntf((infCount > 0));
            collCount.put(collID, infCount);
        }
        hashIter = wlcApcount.keySet().iterator();
        while (hashIter.hasNext()) {
            collID = (String) hashIter.next();
            val = (String[]) wlcApcount.get(collID);
            infCount = Integer.parseInt(val[0]);
            totalCount += infCount;
            CollectorDetails.getCollDetails(Integer.parseInt(collID)).addcolIntf((infCount > 0));
            collCount.put(collID, infCount);
        }

        // The total under "-1" sits next to the per-collector keys. Code that walks the map has to
        // skip that key to avoid counting everything twice.
        collCount.put("-1", totalCount);
        CollectorDetails.addtotalIntf((totalCount > 0));
        // The fresh map is published with a single assignment, so readers see either the old
        // counts or the new ones, never a half-built map.
        NFAEEConstants.collInfCount = collCount;
        NFAEEThreadLocal.set((HashMap) toSet);
    }

    /**
     * Refreshes the counts from the database before returning the "-1" total. If calcIPSLACount
     * failed before adding that key, get returns null and intValue throws.
     */
    public int getManagedIPSLACount() {
        resetIPSLACount();

        return NFAEEConstants.collIPSLACount.get("-1").intValue();
    }

    /* Below function resets the NFAEEConstants.collIPSLACount variable which
     * tells the count of IPSLA monitors of each collector
     */
    public void resetIPSLACount() {
        // Uses the same save, clear and restore of NFAEEThreadLocal as resetInterfaceCount, but
        // unlike it runs in every working mode.
        Object toSet = NFAEEThreadLocal.get();
        NFAEEThreadLocal.remove();
        NFAEEConstants.collIPSLACount = calcIPSLACount();
        NFAEEThreadLocal.set((HashMap) toSet);
    }

    /**
     * Builds a map from collector-ID string to IPSLA_COUNT using Collector_IPSLA_Count, and stores
     * the sum under "-1". Example: rows (1, 5) and (2, 7) give {"1": 5, "2": 7, "-1": 12}. When
     * the query fails, the map is returned without the "-1" key and with whatever rows were read
     * before the error.
     */
    private ConcurrentHashMap calcIPSLACount() {
        ConcurrentHashMap toRet = new ConcurrentHashMap();
        int count = 0;
        try {
            String confTable = "Collector_IPSLA_Count";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(confTable));
            confSel.addSelectColumn(
                    new Column(confTable, "COLLECTOR_ID"));
            confSel.addSelectColumn(
                    new Column(confTable, "IPSLA_COUNT"));
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(confTable);
            while (confIter.hasNext()) {
                Row confRow = (Row) confIter.next();
                toRet.put(
                        String.valueOf(
                                (Integer) confRow.get("COLLECTOR_ID")),
                        (Integer) confRow.get("IPSLA_COUNT"));
                // Adds to the running total after the per-collector entry is stored. A null count
                // would throw when unboxed here and stop the loop before "-1" is written.
                count += ((Integer) confRow
                        .get("IPSLA_COUNT")).intValue();
            }
            toRet.put("-1", count);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toRet;
    }

    /**
     * Skips the write when the cached count for that collector already equals count. Otherwise it
     * updates only that collector's row and then reloads the whole cache. It never inserts, so a
     * collector with no Collector_IPSLA_Count row stays unrecorded.
     */
    public void updateIPSLACount(int collID, int count) {
        String collId = String.valueOf(collID);
        if (NFAEEConstants.collIPSLACount.containsKey(collId) && NFAEEConstants.collIPSLACount.get(collId).intValue() == count) {
            return;
        }
        try {
            String tTable = "Collector_IPSLA_Count";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            updateQ.setUpdateColumn("IPSLA_COUNT", count);
            updateQ.setCriteria(new Criteria(new Column("Collector_IPSLA_Count", "COLLECTOR_ID"), collID, QueryConstants.EQUAL));
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
            resetIPSLACount();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On a reporting server only, rebuilds collDPICount from calcDPIEngCount with the total under
     * "-1". It flags each collector, and the global total, as having DPI rows when the count is
     * above zero. NFAEEThreadLocal is cleared and restored around the work.
     */
    public void resetDPICount() {
        if (!isReportingServer()) {
            return;
        }
        Object toSet = NFAEEThreadLocal.get();
        NFAEEThreadLocal.remove();
        HashMap dpiCount = calcDPIEngCount();
        ConcurrentHashMap collCount = new ConcurrentHashMap();
        Iterator hashIter = dpiCount.keySet().iterator();
        String collID = null;
        String val = null;
        int count = 0;
        int totalCount = 0;
        while (hashIter.hasNext()) {
            collID = (String) hashIter.next();
            // calcDPIEngCount returns counts as strings. Example: {"1": "3", "4": "0"} gives "1" →
            // 3, "4" → 0 and "-1" → 3, and collector 4 is flagged as having none.
            val = (String) dpiCount.get(collID);
            count = Integer.parseInt(val);
            totalCount += count;
            CollectorDetails.getCollDetails(Integer.parseInt(collID)).addcolDPI((count > 0));
            collCount.put(collID, count);
        }
        collCount.put("-1", totalCount);
        CollectorDetails.addtotalDPI((totalCount > 0));
        NFAEEConstants.collDPICount = collCount;
        NFAEEThreadLocal.set((HashMap) toSet);
    }

    /* Get Managed NCM Device Count in CS */
    public int getManagedNcmDeviceCount() {
        //always get updated info from persistence.
        resetNcmDeviceCount();

        // resetNcmDeviceCount has just replaced the map, so this is the current total. The same
        // missing-key case as in getManagedIPSLACount applies if the query failed.
        return NFAEEConstants.collNCMDeviceCount.get("-1").intValue();
    }

    /* Below function resets the NFAEEConstants.collNCMDeviceCount variable which
     * tells the count of NCM Devices managed in each collector
     */
    public void resetNcmDeviceCount() {
        Object toSet = NFAEEThreadLocal.get();
        NFAEEThreadLocal.remove();
        // A single assignment publishes the rebuilt map, so concurrent readers never see a partly
        // filled one.
        NFAEEConstants.collNCMDeviceCount = calcNcmDevCount();
        NFAEEThreadLocal.set((HashMap) toSet);
    }

    /**
     * Same shape as calcIPSLACount, summing DEVICE_COUNT from Collector_NCMDevice_Count into "-1".
     * Example: device counts 3 and 4 for collectors 1 and 2 give {"1": 3, "2": 4, "-1": 7}.
     */
    private ConcurrentHashMap calcNcmDevCount() {
        ConcurrentHashMap toRet = new ConcurrentHashMap();
        int count = 0;
        try {
            String confTable = "Collector_NCMDevice_Count";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(confTable));
            confSel.addSelectColumn(
                    new Column(confTable, "COLLECTOR_ID"));
            confSel.addSelectColumn(
                    new Column(confTable, "DEVICE_COUNT"));
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(confTable);
            while (confIter.hasNext()) {
                Row confRow = (Row) confIter.next();
                toRet.put(
                        String.valueOf(
                                (Integer) confRow.get("COLLECTOR_ID")),
                        (Integer) confRow.get("DEVICE_COUNT"));
                count += ((Integer) confRow
                        .get("DEVICE_COUNT")).intValue();
            }
            toRet.put("-1", count);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toRet;
    }

    /**
     * Update-only counterpart of updateIPSLACount for DEVICE_COUNT. Comparing with the last loaded
     * value means an unchanged count costs no database call. A collector without a row is not
     * inserted.
     */
    public void updateNcmDevCount(int collID, int count) {
        String collId = String.valueOf(collID);
        if (NFAEEConstants.collNCMDeviceCount.containsKey(collId) && NFAEEConstants.collNCMDeviceCount.get(collId).intValue() == count) {
            return;
        }
        try {
            String tTable = "Collector_NCMDevice_Count";
            UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
            updateQ.setUpdateColumn("DEVICE_COUNT", count);
            updateQ.setCriteria(new Criteria(new Column("Collector_NCMDevice_Count", "COLLECTOR_ID"), collID, QueryConstants.EQUAL));
            NetFlowPersistenceRemote.getPersistence().update(updateQ);
            resetNcmDeviceCount();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method is used to get cumulative count of IPAM IP's managed in all
     * the Collectors and the count of IPAM IP's in each collectors
     *
     * @return int Count of IP's managed in IPAM module
     */
    public int getManagedIPAMCount() {
        //always get updated info from persistence.
        resetIPAMCount();
        // resetIPAMCount has just replaced the map, so this total reflects the table as read now.
        return NFAEEConstants.collIPAMIPsCount.get("-1").intValue();
    }

    /**
     * This method is used to reset the NFAEEConstants.collIPAMIPsCount variable
     * which tells the count of IP's managed in IPAM module in each collector
     */
    public void resetIPAMCount() {
        Object toSet = NFAEEThreadLocal.get();
        NFAEEThreadLocal.remove();
        // Published with one assignment, like the other count caches.
        NFAEEConstants.collIPAMIPsCount = calcIPAMCount();
        NFAEEThreadLocal.set((HashMap) toSet);
    }

    /**
     * Same pattern as calcIPSLACount over Collector_IPAM_Count. A collector that has no row is
     * simply absent from the map and adds nothing to the "-1" sum.
     */
    private ConcurrentHashMap calcIPAMCount() {
        ConcurrentHashMap toRet = new ConcurrentHashMap();
        int count = 0;
        try {
            String confTable = "Collector_IPAM_Count";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(confTable));
            confSel.addSelectColumn(
                    new Column(confTable, "COLLECTOR_ID"));
            confSel.addSelectColumn(
                    new Column(confTable, "IPAM_COUNT"));
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(confTable);
            while (confIter.hasNext()) {
                Row confRow = (Row) confIter.next();
                toRet.put(
                        String.valueOf(
                                (Integer) confRow.get("COLLECTOR_ID")),
                        (Integer) confRow.get("IPAM_COUNT"));
                count += ((Integer) confRow
                        .get("IPAM_COUNT")).intValue();
            }
            toRet.put("-1", count);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toRet;
    }

    /**
     * Unlike the IPSLA and NCM variants, this one upserts. It looks up the collector's row through
     * DataAccess; if found, IPAM_COUNT is updated, otherwise a new row is inserted. The cache is
     * reloaded afterwards. An unchanged cached value skips all database work.
     */
    public void updateIPAMCount(int collID, int count) {
        String collId = String.valueOf(collID);
        if (NFAEEConstants.collIPAMIPsCount.containsKey(collId) && NFAEEConstants.collIPAMIPsCount.get(collId) != null && NFAEEConstants.collIPAMIPsCount.get(collId).intValue() == count) {
            return;
        }
        try {
            String tTable = "Collector_IPAM_Count";
            Criteria criteria = new Criteria(new Column(tTable, "COLLECTOR_ID"), collID, QueryConstants.EQUAL);
            DataObject dataObj = DataAccess.get(tTable, criteria);
            // A row count of zero, or a null DataObject, leads to the insert branch. This is how a
            // collector's first IPAM count gets a row.
            if (dataObj != null && dataObj.size(tTable) > 0) {
                UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
                updateQ.setUpdateColumn("IPAM_COUNT", count);
                updateQ.setCriteria(criteria);
                NetFlowPersistenceRemote.getPersistence().update(updateQ);
            } else {
                dataObj = NetFlowPersistenceRemote.getPersistence().constructDataObject();
                Row row = new Row(tTable);
                row.set("COLLECTOR_ID", Integer.valueOf(collID));
                row.set("IPAM_COUNT", Integer.valueOf(count));
                dataObj.addRow(row);
                dataObj = NetFlowPersistenceRemote.getPersistence().add(dataObj);
            }

            // The reload runs only after the write succeeded, so a failed write leaves the old
            // cached count in place.
            resetIPAMCount();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method is used to get cumulative count of SPM Ports managed in all
     * the Collectors and the count of SPM Ports in each collectors
     *
     * @return int Count of Ports managed in SPM module
     */
    public int getManagedSPMCount() {
        //always get updated info from persistence.
        resetSPMCount();
        return NFAEEConstants.collSPMPortsCount.get("-1").intValue();
    }

    /**
     * This method is used to reset the NFAEEConstants.collSPMPortsCount variable
     * which tells the count of SPM Ports managed in SPM module in each
     * collector
     */
    public void resetSPMCount() {
        Object toSet = NFAEEThreadLocal.get();
        NFAEEThreadLocal.remove();
        NFAEEConstants.collSPMPortsCount = calcSPMCount();
        NFAEEThreadLocal.set((HashMap) toSet);
    }

    /**
     * Same pattern over Collector_SPM_Count. On failure the map lacks "-1", which
     * getManagedSPMCount then reads as null.
     */
    private ConcurrentHashMap calcSPMCount() {
        ConcurrentHashMap toRet = new ConcurrentHashMap();
        int count = 0;
        try {
            String confTable = "Collector_SPM_Count";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(confTable));
            confSel.addSelectColumn(
                    new Column(confTable, "COLLECTOR_ID"));
            confSel.addSelectColumn(
                    new Column(confTable, "SPM_COUNT"));
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(confTable);
            while (confIter.hasNext()) {
                Row confRow = (Row) confIter.next();
                toRet.put(
                        String.valueOf(
                                (Integer) confRow.get("COLLECTOR_ID")),
                        (Integer) confRow.get("SPM_COUNT"));
                count += ((Integer) confRow
                        .get("SPM_COUNT")).intValue();
            }
            toRet.put("-1", count);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toRet;
    }

    /**
     * Upsert for SPM counts, structured like updateIPAMCount: update when the collector already
     * has a row, insert otherwise, then reload the cache. An unchanged cached count skips the
     * database.
     */
    public void updateSPMCount(int collID, int count) {
        String collId = String.valueOf(collID);
        if (NFAEEConstants.collSPMPortsCount.containsKey(collId) && NFAEEConstants.collSPMPortsCount.get(collId) != null && NFAEEConstants.collSPMPortsCount.get(collId).intValue() == count) {
            return;
        }
        try {
            String tTable = "Collector_SPM_Count";
            //check if this record is already present
            Criteria criteria = new Criteria(new Column(tTable, "COLLECTOR_ID"), collID, QueryConstants.EQUAL);
            DataObject dataObj = DataAccess.get(tTable, criteria);
            if (dataObj != null && dataObj.size(tTable) > 0) {
                UpdateQueryImpl updateQ = new UpdateQueryImpl(tTable);
                updateQ.setUpdateColumn("SPM_COUNT", count);
                updateQ.setCriteria(new Criteria(new Column(tTable, "COLLECTOR_ID"), collID, QueryConstants.EQUAL));
                NetFlowPersistenceRemote.getPersistence().update(updateQ);
            } else {
                dataObj = NetFlowPersistenceRemote.getPersistence().constructDataObject();
                Row row = new Row(tTable);
                row.set("COLLECTOR_ID", Integer.valueOf(collID));
                row.set("SPM_COUNT", Integer.valueOf(count));
                dataObj.addRow(row);
                dataObj = NetFlowPersistenceRemote.getPersistence().add(dataObj);
            }
            resetSPMCount();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a map from collector-ID string to {interface count, distinct router count}, both as
     * strings. It first counts managed NetFlow_Interface rows (STATE 0 plus an INTERFACE_INDEX
     * condition) per collector through Router_CollectorMap. It then adds managed
     * NetFlow_NetworkInterface rows per collector through NetWorkInterface_CollectorMap. The SQL
     * is generated by RelationalAPI and run on a plain JDBC connection, with NFAEEThreadLocal
     * cleared meanwhile.
     */
    public HashMap calcRouterInterfaceCount() {
        Object toSet = NFAEEThreadLocal.get();
        NFAEEThreadLocal.remove();
        HashMap collDet = new HashMap();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String ifTable = "NetFlow_Interface",
                    RouterTable = "Router_CollectorMap";
            String[] routerID = {"ROUTER_ID"};
            SelectQueryImpl ifRtrCnt = new SelectQueryImpl(
                    new Table(ifTable));
            Column infCol = new Column(ifTable, "INTERFACE_ID");
            Column rtrCol = new Column(RouterTable, "ROUTER_ID");
            Column groupByCollID = new Column(RouterTable,
                    "COLLECTOR_ID");
            // count() and distinct().count() turn the query into an aggregate. With the GROUP BY
            // on COLLECTOR_ID, each result row is (interface count, router count, collector ID),
            // and the loops below read those by position.
            infCol = infCol.count();
            infCol.setColumnAlias("countD");
            rtrCol = rtrCol.distinct().count();
            rtrCol.setColumnAlias("countR");
            ifRtrCnt.addSelectColumn(infCol);
            ifRtrCnt.addSelectColumn(rtrCol);
            ifRtrCnt.addSelectColumn(groupByCollID);
            ifRtrCnt.addJoin(new Join(ifTable, RouterTable, routerID,
                    routerID, Join.INNER_JOIN));
            List groupList = new ArrayList();
            groupList.add(new Column(RouterTable, "COLLECTOR_ID"));
            GroupByClause gr = new GroupByClause(groupList);
            ifRtrCnt.setGroupByClause(gr);
            Criteria manageIF = new Criteria(new Column(
                    "NetFlow_Interface", "STATE"),
                            0,
                            QueryConstants.EQUAL).and(new Column(
                    "NetFlow_Interface", "INTERFACE_INDEX"),
                            new Integer(0),
                            1);
            ifRtrCnt.setCriteria(manageIF);
            String sql = RelationalAPI.getInstance().getSelectSQL(ifRtrCnt);
            // The first query's resources are closed in this inner finally so the same variables
            // can be reused for the second query. The outer finally then closes what the second
            // query opened.
            try {
                conn = RelationalAPI.getInstance().getConnection();
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    String[] val = new String[2];
                    val[0] = rs.getString(1);
                    val[1] = String.valueOf(rs.getString(2));
                    collDet.put(String.valueOf(rs.getString(3)), val);
                }
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ex) {
                }
            }
            // This second query counts network interfaces per collector through their own mapping
            // table, since they are not reached through Router_CollectorMap.
            SelectQuery sq = new SelectQueryImpl(new Table("NetFlow_NetworkInterface"));
            infCol = new Column("NetFlow_NetworkInterface", "INTERFACE_ID");
            rtrCol = new Column("NetWorkInterface_CollectorMap", "INTERFACE_ID");
            groupByCollID = new Column("NetWorkInterface_CollectorMap", "COLLECTOR_ID");
            String[] intfID = {"INTERFACE_ID"};
            infCol = infCol.count();
            infCol.setColumnAlias("countD");
            rtrCol = rtrCol.distinct().count();
            rtrCol.setColumnAlias("countR");
            sq.addSelectColumn(infCol);
            sq.addSelectColumn(rtrCol);
            sq.addSelectColumn(groupByCollID);
            sq.addJoin(new Join("NetFlow_NetworkInterface", "NetWorkInterface_CollectorMap", intfID, intfID, Join.INNER_JOIN));
            groupList = new ArrayList();
            groupList.add(new Column("NetWorkInterface_CollectorMap", "COLLECTOR_ID"));
            gr = new GroupByClause(groupList);
            sq.setGroupByClause(gr);
            sq.setCriteria(new Criteria(new Column("NetFlow_NetworkInterface", "STATE"), 0, QueryConstants.EQUAL));

            sql = RelationalAPI.getInstance().getSelectSQL(sq);
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                String[] val = null;
                // A collector found by both queries gets both figures added together. Example:
                // first query {"8", "2"}, second row (3, 3) → {"11", "5"}. A collector found only
                // here gets the second query's figures alone.
                if (collDet.containsKey(rs.getString(3))) {
                    val = (String[]) collDet.remove(rs.getString(3));
                    val[0] = String.valueOf(Integer.parseInt(val[0]) + Integer.parseInt(rs.getString(1)));
                    val[1] = String.valueOf(Integer.parseInt(val[1]) + Integer.parseInt(rs.getString(2)));
                } else {
                    val = new String[2];
                    val[0] = rs.getString(1);
                    val[1] = String.valueOf(rs.getString(2));
                }
                collDet.put(String.valueOf(rs.getString(3)), val);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
            }
        }
        // The thread-local is restored after the catch and finally, so it is put back even when a
        // query fails. The map then holds whatever was collected before the error.
        NFAEEThreadLocal.set((HashMap) toSet);
        return collDet;
    }

    /**
     * Renames this server's own collector, identified by the ID in collDetails, first in
     * Collector_Properties and then in memory. Returns false and leaves the in-memory name
     * unchanged if the update throws DataAccessException.
     */
    public boolean updateCollDetails(String collName) {
        try {
            UpdateQueryImpl updateColName = new UpdateQueryImpl("Collector_Properties");
            updateColName.setUpdateColumn("COLLECTOR_NAME", collName);
            Column collID = new Column("Collector_Properties", "COLLECTOR_ID");
            Criteria cri = new Criteria(collID, NFAEEConstants.collDetails.getCollID(), QueryConstants.EQUAL);
            updateColName.setCriteria(cri);
            NetFlowPersistenceRemote.getPersistence().update(updateColName);
            NFAEEConstants.collDetails.setCollectorName(collName);
            return true;
        } catch (DataAccessException ex) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Writes the IP, protocol and port to every Collector_Server_Info row of the collector,
     * primary and secondary alike, and the name to Collector_Properties, as two separate updates.
     * When the cached collector has no proxy and the JVM's proxySet property is true, the new IP
     * is added to HTTPUtil's exclusion list. The cached CollectorDetails itself is left alone;
     * updateCollectorDetails handles that. If the collector is not cached, the proxy check throws
     * after both writes and false is returned.
     */
    public boolean updateCollDetails(int id, String collName, String collIP, boolean isHTTP, int webPort) {
        try {
            String collTable = "Collector_Server_Info";
            Column collID = new Column("Collector_Server_Info", "COLLECTOR_ID");
            Criteria cri = new Criteria(collID, id, QueryConstants.EQUAL);
            UpdateQueryImpl updateCol = new UpdateQueryImpl(collTable);
            updateCol.setUpdateColumn("IS_HTTP", isHTTP);
            updateCol.setUpdateColumn("COLLECTOR_IP", collIP);
            updateCol.setUpdateColumn("WEB_PORT", webPort);
            updateCol.setCriteria(cri);
            NetFlowPersistenceRemote.getPersistence().update(updateCol);

            UpdateQueryImpl updateColName = new UpdateQueryImpl("Collector_Properties");
            updateColName.setUpdateColumn("COLLECTOR_NAME", collName);
            collID = new Column("Collector_Properties", "COLLECTOR_ID");
            cri = new Criteria(collID, id, QueryConstants.EQUAL);
            updateColName.setCriteria(cri);
            NetFlowPersistenceRemote.getPersistence().update(updateColName);
			if(!CollectorDetails.getCollDetails(id).hasProxy() 
				&& "true".equalsIgnoreCase(System.getProperty("proxySet"))){
					HTTPUtil.getInstance().setDontProxyFor(collIP);
			}
            return true;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Copies the same values into the cached CollectorDetails only when the database writes
     * reported success. A collector that is not cached is skipped without error.
     */
    public boolean updateCollectorDetails(int collID, String collName, String collIP, boolean isHTTP, int webPort) {
        boolean isUpdated = updateCollDetails(collID, collName, collIP, isHTTP, webPort);
        if (isUpdated) {
            CollectorDetails colDet = CollectorDetails.getCollDetails(collID);
            if (colDet != null) {
                colDet.setISHttp(isHTTP);
                colDet.setCollectorName(collName);
                colDet.setWebPort(webPort);
                colDet.setCollectorIP(collIP);
            }
        }
        return isUpdated;
    }

    /**
     * Saves the reporting server address and port to every Reporting_Server_Info row, updates the
     * static copies, and rebuilds the URL catalogue unless this server hosts an internal
     * collector. A non-numeric port throws before anything is written, because it is parsed while
     * the query is built.
     */
    public void updaterRepServerDetails(String serverName, String port) {
        try {
            UpdateQueryImpl updateSerDet = new UpdateQueryImpl("Reporting_Server_Info");
            updateSerDet.setUpdateColumn("SERVER_IP", serverName);
            updateSerDet.setUpdateColumn("HTTPS_PORT", Integer.parseInt(port));
            NetFlowPersistenceRemote.getPersistence().update(updateSerDet);
            NFAEEConstants.serverIP = serverName;
            NFAEEConstants.httpsPort = Integer.parseInt(port);
            if(!NFAEEMigration.getInstance().isInternalColl()){
                URLCatalog.getInstance().reinit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a map from COLLECTOR_ID to String[9] for every collector whose STATE is not 2, the
     * value changeCollStatus writes for anything but enable or disable. The slots hold name,
     * state, web port, IP, "1"/"0" for HTTP, NCM device count, internal flag, IPAM count and SPM
     * count. The NCM table is inner-joined, so a collector with no NCM row is left out. A missing
     * IPAM or SPM row leaves slot 7 or 8 null. The query sorts by ID, but a HashMap does not keep
     * that order.
     */
    public HashMap getAllCollInfo() {
        HashMap collInfo = new HashMap();
        try {
            String collProp = "Collector_Properties";
            String collServer = "Collector_Server_Info";
            String collID = "COLLECTOR_ID";
            String ncmColl = "Collector_NCMDevice_Count";
            String ipamColl = "Collector_IPAM_Count";
            String spmColl = "Collector_SPM_Count";
            String[] collIDs = {collID};
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(collProp));
            confSel.addSelectColumn(new Column(collProp, "*"));
            confSel.addSelectColumn(new Column(collServer, "*"));
            confSel.addSelectColumn(new Column(ncmColl, "*"));
            confSel.addSelectColumn(new Column(ipamColl, "*"));
            confSel.addSelectColumn(new Column(spmColl, "*"));
            confSel.addJoin(new Join(collProp, collServer, collIDs, collIDs, Join.INNER_JOIN));
            confSel.addJoin(new Join(collProp, ncmColl, collIDs, collIDs, Join.INNER_JOIN));
            confSel.addJoin(new Join(collProp, ipamColl, collIDs, collIDs, Join.LEFT_JOIN));
            confSel.addJoin(new Join(collProp, spmColl, collIDs, collIDs, Join.LEFT_JOIN));
            confSel.addSortColumn(
                    new SortColumn(new Column(collProp, collID), true));
            Criteria stateCri = new Criteria(new Column(collProp, "STATE"), 2, QueryConstants.NOT_EQUAL);
            confSel.setCriteria(stateCri);
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(collProp);
            while (confIter.hasNext()) {
                String[] collDet1 = new String[9];
                Row colPropRow = (Row) confIter.next();
                Integer collId = (Integer) (colPropRow.get(collID));
                collDet1[0] = (String) colPropRow.get("COLLECTOR_NAME");
                collDet1[1] = Integer.toString(((Integer) (colPropRow.get("STATE"))).intValue());
                Row serverDet = null;
                // The per-table rows are filtered in memory from the joined result. With two
                // server rows for one collector, the last one read fills slots 2 to 4.
                Iterator serverDetail = confDataObj.getRows(collServer, new Criteria(new Column(collServer, collID), collId, QueryConstants.EQUAL));
                while (serverDetail.hasNext()) {
                    serverDet = (Row) serverDetail.next();
                    collDet1[2]
                            = Integer.toString(((Integer) serverDet.get("WEB_PORT")).intValue());
                    collDet1[3] = (String) serverDet.get("COLLECTOR_IP");
                    collDet1[4] = (((Boolean) (serverDet.get("IS_HTTP"))).booleanValue()) ? "1" : "0";
                }

                Row id = null;
                Iterator ncmDevice = confDataObj.getRows(ncmColl, new Criteria(new Column(ncmColl, collID), collId, QueryConstants.EQUAL));
                while (ncmDevice.hasNext()) {
                    id = (Row) ncmDevice.next();
                    collDet1[5] = Integer.toString(((Integer) id.get("DEVICE_COUNT")).intValue());
                }

                // The internal flag is stored as the text "true" or "false"; a null value becomes
                // the text "null".
                collDet1[6] = String.valueOf((Boolean) (colPropRow.get("IS_INTERNAL_COLL")));
                Iterator ipamCount = confDataObj.getRows(ipamColl, new Criteria(new Column(ipamColl, collID), collId, QueryConstants.EQUAL));
                while (ipamCount.hasNext()) {
                    id = (Row) ipamCount.next();
                    collDet1[7] = Integer.toString(((Integer) id.get("IPAM_COUNT")).intValue());
                }

                Iterator spmCount = confDataObj.getRows(spmColl, new Criteria(new Column(spmColl, collID), collId, QueryConstants.EQUAL));
                while (spmCount.hasNext()) {
                    id = (Row) spmCount.next();
                    collDet1[8] = Integer.toString(((Integer) id.get("SPM_COUNT")).intValue());
                }
                collInfo.put(collId, collDet1);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return collInfo;
    }

    /**
     * Sets STATE on every NetFlow_Interface whose ID lies in the collector's IDGEN_START_ID to
     * IDGEN_END_ID block: 0 for "enable", 3 for anything else. 0 is the managed state counted by
     * calcRouterInterfaceCount. Example: a block of 1001 to 2000 updates interfaces 1001 through
     * 2000 inclusive. The counts are rebuilt afterwards even if the update failed or the collector
     * does not exist.
     */
    public void changeInfStatus(int collID, String enOrDis) {
        try {
            String ifTable = "NetFlow_Interface";
            int enDis = 3;
            UpdateQueryImpl stateUpdate = new UpdateQueryImpl(ifTable);
            // The check is case-insensitive, and any word other than "enable" counts as a disable.
            // A null enOrDis throws here and is printed by the catch.
            if (enOrDis.equalsIgnoreCase("enable")) {
                enDis = 0;
            }
            String collProp = "Collector_Properties";
            String collIDStr = "COLLECTOR_ID";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(collProp));
            confSel.addSelectColumn(new Column(collProp, "*"));
            Criteria stateCri = new Criteria(new Column(collProp, collIDStr), collID, QueryConstants.EQUAL);
            confSel.setCriteria(stateCri);
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(confSel);
            Iterator confIter = confDataObj.getRows(collProp);
            if (confIter.hasNext()) {
                Row colPropRow = (Row) confIter.next();
                stateCri = new Criteria(
                        new Column(ifTable,
                                "INTERFACE_ID"), (Integer) (colPropRow.get("IDGEN_START_ID")), QueryConstants.GREATER_EQUAL)
                        .and(
                                new Criteria(
                                        new Column(ifTable,
                                                "INTERFACE_ID"), (Integer) (colPropRow.get("IDGEN_END_ID")), QueryConstants.LESS_EQUAL));
                stateUpdate.setCriteria(stateCri);
                stateUpdate.setUpdateColumn("STATE", enDis);
                NetFlowPersistenceRemote.getPersistence().update(stateUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so interface counts are recomputed on every call. On a server that is
        // not a reporting server this call returns at once.
        resetInterfaceCount();
    }

    /**
     * Same block-range update as changeInfStatus, applied to NetFlow_DPI by SENSOR_ID: 0 for
     * "enable", 3 otherwise. DPI counts are then rebuilt whatever the outcome. The collector's
     * IDGEN block bounds the sensor IDs here too.
     */
    public void changeDPIStatus(int collID, String enOrDis) {
        try {
            String dpiTable = "NetFlow_DPI";
            int enDis = 3;
            UpdateQueryImpl stateUpdate = new UpdateQueryImpl(dpiTable);
            if (enOrDis.equalsIgnoreCase("enable")) {
                enDis = 0;
            }
            String collProp = "Collector_Properties";
            String collIDStr = "COLLECTOR_ID";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(collProp));
            confSel.addSelectColumn(new Column(collProp, "*"));
            Criteria stateCri = new Criteria(
                    new Column(collProp, collIDStr), collID,
                    QueryConstants.EQUAL);
            confSel.setCriteria(stateCri);
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(collProp);
            if (confIter.hasNext()) {
                Row colPropRow = (Row) confIter.next();
                stateCri = new Criteria(
                        new Column(dpiTable,
                                "SENSOR_ID"), (Integer) (colPropRow.get("IDGEN_START_ID")), QueryConstants.GREATER_EQUAL)
                        .and(
                                new Criteria(
                                        new Column(dpiTable,
                                                "SENSOR_ID"), (Integer) (colPropRow.get("IDGEN_END_ID")), QueryConstants.LESS_EQUAL));
                stateUpdate.setCriteria(stateCri);
                stateUpdate.setUpdateColumn("STATE", enDis);
                NetFlowPersistenceRemote.getPersistence().update(stateUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetDPICount();
    }

    /**
     * Maps "enable" to 0, "disable" to 1 and any other word to 2, all case-insensitively, and
     * stores the result as the collector's STATE. It only writes the table; the cached
     * CollectorDetails and the count caches are not refreshed here. A null enOrDis throws inside
     * the try and is only printed.
     */
    public void changeCollStatus(int collID, String enOrDis) {
        try {
            String colTable = "Collector_Properties";
            UpdateQueryImpl stateUpdate = new UpdateQueryImpl(colTable);
            if (enOrDis.equalsIgnoreCase("enable")) {
                enOrDis = "0";
            } else if (enOrDis.equalsIgnoreCase("disable")) {
                enOrDis = "1";
            } else {
                enOrDis = "2";
            }
            Criteria stateCri = new Criteria(
                    new Column(colTable, "COLLECTOR_ID"),
                    collID, QueryConstants.EQUAL);
            stateUpdate.setCriteria(stateCri);
            stateUpdate.setUpdateColumn("STATE",
                    Integer.parseInt(enOrDis));
            NetFlowPersistenceRemote.getPersistence().update(stateUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to delete add-on (IPAM, SPM) license count from the
     * table when collector is not enabled in Central Server
     * @param collectorId
     * @param enOrDis
     */
    public void removeAddonLicenseCount(int collectorId, String enOrDis) {
        try {
            String[] licenseTableList = {
                "Collector_IPAM_Count",
                "Collector_SPM_Count"
            };

            // Any value other than "enable", in any case, deletes the collector's rows from both
            // tables, one table at a time. If the first delete fails, the second is not attempted,
            // because both run inside the same try.
            if (enOrDis.equalsIgnoreCase("enable") == false) {
                for (String tableName : licenseTableList) {
                    Criteria criteria = new Criteria(
                            new Column(tableName, "COLLECTOR_ID"),
                            collectorId, QueryConstants.EQUAL);
                    DataAccess.delete(tableName, criteria);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a String[5]. Slots 0 to 3 hold the name, web port, IP, and "1"/"0" for HTTP. The
     * slots stay null when the collector or its server row is missing, and with two server rows
     * the last one read fills them.
     */
    public String[] getCollInfo(int collectorID) {
        String[] collDet = new String[5];
        try {
            String collProp = "Collector_Properties";
            String collServer = "Collector_Server_Info";
            String collID = "COLLECTOR_ID";
            String[] collIDs = {collID};
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(collProp));
            confSel.addSelectColumn(new Column(collProp, "*"));
            confSel.addSelectColumn(new Column(collServer, "*"));
            confSel.addJoin(new Join(collProp, collServer, collIDs, collIDs,
                    Join.INNER_JOIN));
            Criteria stateCri = new Criteria(
                    new Column(collProp, collID), collectorID,
                    QueryConstants.EQUAL);

            confSel.setCriteria(stateCri);
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(collProp);
            while (confIter.hasNext()) {
                Row colPropRow = (Row) confIter.next();
                Integer collId = (Integer) (colPropRow.get(collID));
                collDet[0] = (String) colPropRow
                        .get("COLLECTOR_NAME");
                Row serverDet = null;
                Iterator serverDetail = confDataObj.getRows(collServer,
                        new Criteria(new Column(collServer, collID), collId,
                                QueryConstants.EQUAL));
                while (serverDetail.hasNext()) {
                    serverDet = (Row) serverDetail.next();
                    collDet[1]
                            = Integer.toString(((Integer) serverDet.get("WEB_PORT")).intValue());
                    collDet[2] = (String) serverDet.get("COLLECTOR_IP");
                    collDet[3] = (((Boolean) (serverDet.get("IS_HTTP"))).booleanValue()) ? "1" : "0";
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return collDet;
    }

    /**
     * Returns the stored STATE (0, 1 or 2 as written by changeCollStatus), or -1 when the
     * collector is unknown or the query fails.
     */
    public Integer getCollState(int collectorID) {
        Integer state = -1;
        try {
            String collProp = "Collector_Properties";
            String collID = "COLLECTOR_ID";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(collProp));
            confSel.addSelectColumn(new Column(collProp, "*"));
            Criteria stateCri = new Criteria(
                    new Column(collProp, collID), collectorID,
                    QueryConstants.EQUAL);
            confSel.setCriteria(stateCri);
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence()
                    .get(confSel);
            Iterator confIter = confDataObj.getRows(collProp);
            if (confIter.hasNext()) {
                Row colPropRow = (Row) confIter.next();
                state = (Integer) (colPropRow.get("STATE"));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return state;
    }

    /**
     * Builds a MAX(colName) query and gives the result column the table, name and alias of the
     * real column, so it can be read as an ordinary row of tbleName. Returns column 1 of the first
     * row, or null when no row comes back or the query fails.
     */
    public Object getMaxID(String tbleName, String colName) {
        try {
            SelectQueryImpl maxQuery = new SelectQueryImpl(new Table(tbleName));
            Column maxColumn = new Column(tbleName, colName).maximum();
            maxColumn.setTableAlias(tbleName);
            maxColumn.setColumnName(colName);
            maxColumn.setColumnAlias(colName);
            maxQuery.addSelectColumn(maxColumn);
            DataObject queryDataObj = DataAccess.get(maxQuery);
            Iterator iter = queryDataObj.getRows(tbleName);
            while (iter.hasNext()) {
                Row record = (Row) (iter.next());
                return record.get(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Re-initialises the table's sequence generators, then sets each generated column's generator
     * to that column's current maximum, found by getMaxID. The first generated column whose
     * maximum is null ends the method, so later generated columns in the same table are left as
     * initialised. A table with no definition is logged and skipped.
     */
    public void reLoadUVHInitValue(String tableName) {
        try {
            TableDefinition td=MetaDataUtil.getTableDefinitionByName(tableName);
            if(td == null){
                NFAEELOGGER.log(Level.INFO, "Table definition missing for {0}, skipping UVHInit process", tableName);
                return;
            }
            // This runs first, so the max values set in the loop are applied over the generators'
            // initial values rather than being replaced by them.
            SequenceGeneratorRepository.initGeneratorValues(td);
            List colNames = td.getColumnNames();
            int maxSize = colNames.size();
            String colName = null;
            ColumnDefinition colDef = null;
            UniqueValueGeneration uvlGen = null;
            String uvHName = null;
            for (int temp = 0; temp < maxSize; temp++) {
                colName = (String) colNames.get(temp);
                colDef = td.getColumnDefinitionByName(colName);
                uvlGen = colDef.getUniqueValueGeneration();
                if (uvlGen != null) {
                    uvHName = uvlGen.getGeneratorName();
                    Object setVal = getMaxID(tableName, colName);
                    if (setVal == null) {
                        return;
                    }
                    resetSequenceVal(uvHName, setVal, colDef.getDataType());
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the generator by name and sets its value; a name with no generator is ignored
     * without error.
     */
    private void resetSequenceVal(String value, Object newVal, String dataType) throws Exception {
        SequenceGenerator sg = SequenceGeneratorRepository.get(value);
        if (sg == null) {
            return;
        }
        sg.setValue(newVal);

    }

    /**
     * Always refreshes the proxy settings for outbound requests first. Only on a reporting server
     * with a proxy enabled does it also initialise HTTPUtil and exclude the collectors marked as
     * not using a proxy. Errors are only printed.
     */
    public void loadProxyInformation(Properties proxyInfo) {
        try {
			setProxyForColl(proxyInfo);
            if (!ProxyUtil.getInstance().isProxyEnabled()) {
                return;
            }
            if (isReportingServer()) {
                HTTPUtil.getInstance().init(proxyInfo);
				excludeProxy();
            }

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * With no proxy enabled, it clears the JVM-wide default Authenticator and the stored
     * credentials. Otherwise it stores the username and password from prop and installs
     * MyAuthenticator, which answers credential challenges from those static fields.
     * Authenticator.setDefault affects every URL connection in the JVM, not just the ones opened
     * here.
     */
    public void setProxyForColl(Properties prop) {
        if (!ProxyUtil.getInstance().isProxyEnabled()) {
            Authenticator.setDefault(null);
            NFAEEConstants.sendCSReqThroughProxy = false;
            NFAEEConstants.proxyUserName = null;
            NFAEEConstants.proxyPassword = null;
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "============== NO PROXY ===============");
        } else {
            NFAEEConstants.proxyUserName = prop.getProperty("username");
            try {
                NFAEEConstants.sendCSReqThroughProxy = true;
                if (prop.getProperty("password") != null) {
                    NFAEEConstants.proxyPassword = new String(prop.getProperty("password"));
                } else {
                    NFAEEConstants.proxyPassword = null;
                }
            } catch (Exception ex) {
                Logger.getLogger(NFAEEUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
            Authenticator.setDefault(new MyAuthenticator());
        }
    }

    /**
     * Returns a map from collector-ID string to {APMAC count, distinct router count} for managed
     * (STATE 0) NetFlow_APMAC rows, linked to their collector through Router_CollectorMap. Returns
     * an empty map on failure. The result rows are read by position as (count, router count,
     * collector ID).
     */
    public HashMap calcWlcApCount() {
        HashMap collDet = new HashMap();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String apTable = "NetFlow_APMAC",
                    RouterTable = "Router_CollectorMap";
            String[] routerID = {"ROUTER_ID"};
            SelectQueryImpl apRtrCnt = new SelectQueryImpl(
                    new Table(apTable));
            Column apCol = new Column(apTable, "APMAC_ID");
            Column rtrCol = new Column(RouterTable, "ROUTER_ID");
            Column groupByCollID = new Column(RouterTable,
                    "COLLECTOR_ID");
            apCol = apCol.count();
            apCol.setColumnAlias("countD");
            rtrCol = rtrCol.distinct().count();
            rtrCol.setColumnAlias("countR");
            apRtrCnt.addSelectColumn(apCol);
            apRtrCnt.addSelectColumn(rtrCol);
            apRtrCnt.addSelectColumn(groupByCollID);
            apRtrCnt.addJoin(new Join(apTable, RouterTable, routerID,
                    routerID, Join.INNER_JOIN));
            List groupList = new ArrayList();
            groupList.add(new Column(RouterTable, "COLLECTOR_ID"));
            GroupByClause gr = new GroupByClause(groupList);
            apRtrCnt.setGroupByClause(gr);
            Criteria manageAP = new Criteria(new Column(
                    "NetFlow_APMAC", "STATE"),
                            0,
                            QueryConstants.EQUAL);
            apRtrCnt.setCriteria(manageAP);

            String sql = RelationalAPI.getInstance().getSelectSQL(apRtrCnt);
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                String[] val = new String[2];
                val[0] = rs.getString(1);
                val[1] = String.valueOf(rs.getString(2));
                collDet.put(String.valueOf(rs.getString(3)), val);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
            }
        }

        return collDet;
    }

    /**
     * Returns a map from collector-ID string to the count, as a string, of managed (STATE 0)
     * NetFlow_DPI rows, linked through DPIEngine_CollectorMap. The query selects (count, collector
     * ID), which is why column 2 is the key and column 1 the value.
     */
    public HashMap calcDPIEngCount() {
        HashMap collDet = new HashMap();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String dpiTable = "NetFlow_DPI",
                    dpiMapTable = "DPIEngine_CollectorMap";
            String[] dpiID = {"SENSOR_ID"};
            SelectQueryImpl dpiEngCnt = new SelectQueryImpl(
                    new Table(dpiTable));
            Column dpiCol = new Column(dpiTable, "SENSOR_ID");
            Column groupByCollID = new Column(dpiMapTable,
                    "COLLECTOR_ID");
            dpiCol = dpiCol.count();
            dpiCol.setColumnAlias("countD");
            dpiEngCnt.addSelectColumn(dpiCol);
            dpiEngCnt.addSelectColumn(groupByCollID);
            dpiEngCnt.addJoin(new Join(dpiTable, dpiMapTable, dpiID,
                    dpiID, Join.INNER_JOIN));
            List groupList = new ArrayList();
            groupList.add(new Column(dpiMapTable, "COLLECTOR_ID"));
            GroupByClause gr = new GroupByClause(groupList);
            dpiEngCnt.setGroupByClause(gr);
            Criteria manageDPI = new Criteria(new Column(
                    "NetFlow_DPI",
                    "STATE"), 0,
                            QueryConstants.EQUAL);
            dpiEngCnt.setCriteria(manageDPI);

            String sql = RelationalAPI.getInstance().getSelectSQL(dpiEngCnt);
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                collDet.put(String.valueOf(rs.getString(2)),
                        rs.getString(1));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
            }
        }

        return collDet;
    }

    /**
     * Supplies the proxy credentials held in NFAEEConstants at the moment a connection asks, so
     * later changes made by setProxyForColl take effect without installing a new instance.
     */
    static class MyAuthenticator extends Authenticator {

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.FINER, "proxyUserName = " + NFAEEConstants.proxyUserName);
            // Needs proxyPassword to be set, since toCharArray is called on it directly;
            // setProxyForColl stores null when no password is configured.
            return new PasswordAuthentication(NFAEEConstants.proxyUserName, NFAEEConstants.proxyPassword.toCharArray());
        }
    }

    /*
     * Below is to get the attributes of PPM and latest PPM version available in Reporting Server.
     */
    public void loadPPMInfo() {
        // Acts only when a Patch folder exists beside the working directory. It scans the
        // installed service pack versions from the last entry backwards and keeps the first one
        // without HighPerf in its name. The patch file path is built from that version, and the
        // last reverted version is recorded too.
        String ppmDir = System.getProperty("user.dir")
                + File.separator + ".." + File.separator + "Patch";
        File ppmfile = new File(ppmDir);
        if (ppmfile.exists()) {
            UpdateManager umgr = new UpdateManager("conf", System.getProperty("user.dir") + File.separator + "..");

            String[] versions = UpdateManager.getAllServicePackVersions(UpdateManagerUtil.getHomeDirectory());

            if (versions != null) {
                // Example: versions [a, b, c-HighPerf] → the scan skips c-HighPerf and picks b. If
                // every entry contains HighPerf, servicePackVersion keeps its previous value.
                for (int i = versions.length - 1; i >= 0; i--) {
                    if (!versions[i].contains("HighPerf")) {
                        NFAEEConstants.servicePackVersion = versions[i];
                        break;
                    }
                }
            }

            // Because servicePackVersion may still hold a value from an earlier call, latestPPM
            // can be set even when the scan just now found no match.
            if (NFAEEConstants.servicePackVersion != null) {
                Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "PPM version / Patch Version : " + NFAEEConstants.servicePackVersion);
                NFAEEConstants.latestPPM = System.getProperty("user.dir") + File.separator + ".." + File.separator + "Patch"
                        + File.separator + umgr.getPatchFileName(NFAEEConstants.servicePackVersion);
            }

            NFAEEConstants.revertedPPM = UpdateManager.getLastRevertedVersion();
        }
    }

    /**
     * In enterprise modes only, records rIP as a newly seen router for this server's collector in
     * collVsnewRIP, under that map's own lock. Without collDetails the key is the text "null" and
     * a new set is always made, so that entry keeps only the latest IP. Adding an IP already in
     * the set changes nothing.
     */
    public void addNewRout(String rIP) {
        if (!NFAEEUtil.getInstance().isEnterpriseEdition()) {
            return;
        }
        synchronized (NFAEEConstants.collVsnewRIP) {
            HashSet toadd = null;
            String collID = String.valueOf(NFAEEConstants.collDetails != null ? NFAEEConstants.collDetails.getCollID() : null);
            if (NFAEEConstants.collDetails != null && NFAEEConstants.collVsnewRIP.containsKey(collID)) {
                toadd = NFAEEConstants.collVsnewRIP.get(collID);
            } else {
                toadd = new HashSet();
            }
            toadd.add(rIP);
            NFAEEConstants.collVsnewRIP.put(collID, toadd);
        }
    }

    /**
     * Returns and removes this collector's set of new router IPs in one locked step, so each IP is
     * handed out only once. Returns an empty set when there is none, or when collDetails is not
     * loaded.
     */
    public HashSet getNewRouter() {
        synchronized (NFAEEConstants.collVsnewRIP) {
            String collID = String.valueOf(NFAEEConstants.collDetails != null ? NFAEEConstants.collDetails.getCollID() : null);
            if (NFAEEConstants.collDetails != null && NFAEEConstants.collVsnewRIP.containsKey(collID)) {
                return NFAEEConstants.collVsnewRIP.remove(collID);
            }
        }
        return new HashSet();
    }

    /**
     * Removes from the collector's pending sets every router IP already stored in NetFlow_Router
     * for that collector. The collector's entries in collVsnewRIP and collVsTimeMap are deleted
     * once they are empty. The collector ID is bound as an integer in a prepared statement, so a
     * non-numeric collId throws NumberFormatException, which is caught and printed.
     */
    public void removeLoadInfo(String collId) {
        if (!(NFAEEConstants.collVsnewRIP.containsKey(collId))) {
            return;
        }

        // Both maps are fetched before the lock is taken; only the removals happen under
        // collVsnewRIP's lock.
        HashMap collHash = NFAEEConstants.collVsTimeMap.get(collId);
        HashSet collSet = NFAEEConstants.collVsnewRIP.get(collId);
        Connection conn = null;
        PreparedStatement stmt = null;
        String rIP = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.prepareStatement("Select ROUTER_IP from NetFlow_Router inner join Router_CollectorMap on NetFlow_Router.ROUTER_ID=Router_CollectorMap.ROUTER_ID where " + "COLLECTOR_ID=?");
            stmt.setInt(1, Integer.parseInt(collId));
            rs = stmt.executeQuery();
            synchronized (NFAEEConstants.collVsnewRIP) {
                while (rs.next()) {
                    rIP = rs.getString(1);
                    collSet.remove(rIP);
                    collHash.remove(rIP);
                }
                // The two maps are emptied separately, so a collector can disappear from one and
                // stay in the other.
                if (collSet.size() == 0) {
                    NFAEEConstants.collVsnewRIP.remove(collId);
                }
                if (collHash.size() == 0) {
                    NFAEEConstants.collVsTimeMap.remove(collId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
            }
        }
    }

	/**
	 * Adds the IP of every cached collector marked as not using a proxy to ProxyUtil's exclusion
	 * list. Does nothing when no collectors are cached.
	 */
	public void excludeProxy(){
		LinkedHashMap collDet = CollectorDetails.getAllCollDetails();
        if (collDet != null && collDet.size() > 0) {
			CollectorDetails collDt = null;
            Iterator iter = collDet.keySet().iterator();
            while (iter.hasNext()) {
                Integer collID = (Integer) iter.next();
				collDt = (CollectorDetails) collDet.get(collID);
				if(!collDt.hasProxy()){
					ProxyUtil.getInstance().addToDontProxyFor(collDt.getCollectorIP());
				}
            }
        }
	}
	
    /**
     * Uses the JVM's default proxy handling only when requests are set to go through a proxy and
     * the reporting server IP is not on the no-proxy list. Otherwise it opens a direct connection
     * with Proxy.NO_PROXY. The cast throws ClassCastException for a URL that is not https.
     */
    public HttpsURLConnection opentHttpsConnection(URL url) throws IOException {
        if (NFAEEConstants.sendCSReqThroughProxy 
			&& !ProxyUtil.getInstance().getNoProxyHostList().contains(NFAEEConstants.serverIP)) {
            return (HttpsURLConnection) url.openConnection();
        } else {
            return (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
        }

    }

    /**
     * Requests the default configuration. User details are refreshed only when the result equals
     * the success message key, and the sync date is written through CollectorConfSender whatever
     * the result. Returns the message key from getDefaultDetails, or a fixed text when an
     * exception occurs.
     */
    public String syncAllConfig(boolean isFrmUpdate) {
        NFAEELOGGER.log(Level.INFO, "Invoked syncAllConfig from Collector GUI...");
        try {
            ConfRequestor confSync = new ConfRequestor();
            String result = confSync.getDefaultDetails(isFrmUpdate);
            if ("nfade.audit.Collector.syncSucess".equalsIgnoreCase(result)) {
                ConfRequestor.updateUserDetails();
            }
            CollectorConfSender coll = new CollectorConfSender();
            coll.writeDate(true);
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Unable to update the Sync";
        }
    }

    public HashMap getUserList() {
        return DBQueryUtil.getInstance().execForUname(-1L);

    }

    /**
     * For each entry, prefixes the login name with NOC\, marks the properties as coming from
     * central, and takes out the role-name list. It then makes sure those roles exist and creates
     * or updates the user. A failure for one user is logged and the loop moves on. The caller's
     * Properties objects are changed in place.
     */
    public void addNOCUser(HashMap<String, Properties> loginLst) throws Exception {
        if ((loginLst == null) || loginLst.isEmpty()) {
            return;
        }
        Iterator iter = loginLst.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) iter.next();
            String userName = "NOC\\" + (String) thisEntry.getKey();
            Properties userProp = (Properties) thisEntry.getValue();
            userProp.put("reqFromCentral", "true");
            // Removed from the properties so the role list is not passed on with the contact
            // details that handleUserForColl saves.
            List<String> roleList = (List<String>) userProp.remove("NFADECSRoleNamesList");
            try {
                NFAEEUserRoleUtil.getInstance().checkAndUpdateCustomRoleNames(roleList);
                handleUserForColl(userName, userProp, roleList, null);
            } catch (Exception e) {
                NFAEELOGGER.log(Level.INFO, "Error occurred while adding/updating CS NOC user {0} , {1}, {2}", new Object[]{userName, userProp, roleList});
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Creates or updates a local account for loginName with exactly roleNamesList as its roles,
     * marked as a central user, login disabled and EXPIRED. An existing user has all roles
     * replaced, may be renamed to newUserName, and is saved with one update. A new user is created
     * under newUserName when one is given. Then an API key is ensured and the contact details,
     * with userId added, are saved. Returns the user ID, or null when no roles are given.
     */
    public Long handleUserForColl(String loginName, Properties contactDetails, List<String> roleNamesList, String newUserName) throws Exception {
        NFAEELOGGER.log(Level.FINER, "handleUserForColl - loginName:{0} roleNamesList:{1} newUserName:{2}", new Object[]{loginName, roleNamesList, newUserName});
        if ((roleNamesList == null) || roleNamesList.isEmpty()) {
            NFAEELOGGER.log(Level.INFO, "handleUserForColl - cannot add a user without roles --> loginName:{0} roleNamesList:{1} newUserName:{2}", new Object[]{loginName, roleNamesList, newUserName});
            return null;
        }

        // The inner joins need the login to have a user, an account and at least one role. A login
        // with no role rows is not found and goes to the create branch.
        SelectQueryImpl sq = new SelectQueryImpl(new Table("AaaLogin"));
        sq.addSelectColumn(new Column("AaaLogin", "*"));
        sq.addSelectColumn(new Column("AaaUser", "*"));
        sq.addSelectColumn(new Column("AaaAccount", "*"));
        sq.addSelectColumn(new Column("AaaAuthorizedRole", "*"));
        sq.addSelectColumn(new Column("AaaRole", "*"));
        sq.addSelectColumn(new Column("AaaUserProperty", "*"));
        sq.addSelectColumn(new Column("AaaAccountStatus", "*"));
        sq.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
        sq.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("AaaAccount", "AaaAccountStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));

        DataObject dobj = MickeyLiteUtil.getPersistence().get(sq);

        Long userId = null;
        Long accountID = null;
        if ((dobj != null) && !dobj.isEmpty()) {
            userId = (Long) dobj.getFirstValue("AaaLogin", "USER_ID");
            accountID = (Long) dobj.getFirstValue("AaaAccount", "ACCOUNT_ID");
            // Order matters: the old role rows are marked deleted before the new ones are added to
            // the same DataObject, so the single update below replaces the roles.
            deleteUserRoles(dobj);
            addUserRoles(dobj, roleNamesList);
            addOrUpdateLoginDisabledUserProperty(dobj, userId, accountID);
            checkAndUpdateNewUserName(dobj, newUserName);
            MickeyLiteUtil.getPersistence().update(dobj);
        } else {
            if (!StringUtils.isBlank(newUserName)) {
                loginName = newUserName;
            }
            dobj = MickeyLiteUtil.getPersistence().constructDataObject();
            long createdTime = System.currentTimeMillis();
            Row userRow = new Row("AaaUser");
            userRow.set("FIRST_NAME", loginName);
            userRow.set("DESCRIPTION", "NOC_USERDetails");
            userRow.set("CREATEDTIME", Long.valueOf(createdTime));
            dobj.addRow(userRow);

            Row loginRow = new Row("AaaLogin");
            // Child rows take their USER_ID, LOGIN_ID and ACCOUNT_ID from the parent rows built
            // just above. After the add, the IDs are read back from those rows for the return
            // value and the API key.
            loginRow.set("USER_ID", userRow.get("USER_ID"));
            loginRow.set("NAME", loginName);
            loginRow.set("DOMAINNAME", "NULL");
            dobj.addRow(loginRow);

            Row accRow = new Row("AaaAccount");
            accRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
            accRow.set("SERVICE_ID", AuthUtil.getServiceId("System"));
            accRow.set("ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId("Custom_Profile"));
            accRow.set("CREATEDTIME", Long.valueOf(createdTime));
            dobj.addRow(accRow);

            addUserRoles(dobj, roleNamesList);
            addOrUpdateLoginDisabledUserProperty(dobj, userRow.get("USER_ID"), accRow.get("ACCOUNT_ID"));
            MickeyLiteUtil.getPersistence().add(dobj);
            userId = (Long) userRow.get("USER_ID");
            accountID = (Long) accRow.get("ACCOUNT_ID");
        }
        if(userId != null){
            new APIKeyGenerator().checkAndGenerateApiKey(userId, -1L);
        }
        if (contactDetails != null && userId != null) {
            contactDetails.put("userId", userId.toString());
            // For a new user, loginName has already been replaced by newUserName when one was
            // given. For an existing user who was renamed, the old login name is passed here.
            UserContactInfoUtil.getInstance().modifyLoginDetails(loginName, null, contactDetails);
        }
        return userId;
    }

    /**
     * Ensures three settings in userObj, updating the existing row or adding one: LOGIN_ALLOWED
     * false, CENTRAL_USER true, and an AaaAccountStatus of EXPIRED for the account. Nothing is
     * written to the database here; the caller saves userObj. A null userObj does nothing.
     */
    private void addOrUpdateLoginDisabledUserProperty(DataObject userObj, Object userID, Object accountID) throws Exception {
        if (userObj != null) {
            Iterator userPropIter = userObj.getRows("AaaUserProperty", new Criteria(new Column("AaaUserProperty", "PROP_NAME"), "LOGIN_ALLOWED", QueryConstants.EQUAL));
            if (userPropIter.hasNext()) {
                Row loginDisableProp = (Row) userPropIter.next();
                loginDisableProp.set("PROP_VALUE", "false");
                userObj.updateRow(loginDisableProp);
            } else {
                Row loginDisableProp = new Row("AaaUserProperty");
                loginDisableProp.set("USER_ID", userID);
                loginDisableProp.set("PROP_NAME", "LOGIN_ALLOWED");
                loginDisableProp.set("PROP_VALUE", "false");
                userObj.addRow(loginDisableProp);
            }

            userPropIter = userObj.getRows("AaaUserProperty", new Criteria(new Column("AaaUserProperty", "PROP_NAME"), "CENTRAL_USER", QueryConstants.EQUAL));
            if (userPropIter.hasNext()) {
                Row loginDisableProp = (Row) userPropIter.next();
                loginDisableProp.set("PROP_VALUE", "true");
                userObj.updateRow(loginDisableProp);
            } else {
                Row loginDisableProp = new Row("AaaUserProperty");
                loginDisableProp.set("USER_ID", userID);
                loginDisableProp.set("PROP_NAME", "CENTRAL_USER");
                loginDisableProp.set("PROP_VALUE", "true");
                userObj.addRow(loginDisableProp);
            }

            // Account status is matched by ACCOUNT_ID rather than by property name. A new status
            // row also records the current time as UPDATEDTIME.
            userPropIter = userObj.getRows("AaaAccountStatus", new Criteria(new Column("AaaAccountStatus", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
            if (userPropIter.hasNext()) {
                Row loginDisableProp = (Row) userPropIter.next();
                loginDisableProp.set("STATUS", "EXPIRED");
                userObj.updateRow(loginDisableProp);
            } else {
                Row loginDisableProp = new Row("AaaAccountStatus");
                loginDisableProp.set("ACCOUNT_ID", accountID);
                loginDisableProp.set("EXPIREAT", new Long(-1L));
                loginDisableProp.set("STATUS", "EXPIRED");
                loginDisableProp.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                userObj.addRow(loginDisableProp);
            }
        }
    }


    /**
     * Adds one AaaAuthorizedRole row per role name to the first account in userObj, resolving each
     * name with AuthUtil.getRoleId. A null or empty list adds nothing, and the rows are saved only
     * when the caller saves userObj.
     */
    public void addUserRoles(DataObject userObj, List<String> newRoles) throws DataAccessException {
        Object accountId = userObj.getFirstValue("AaaAccount", "ACCOUNT_ID");
        if (newRoles != null && !newRoles.isEmpty()) {
            for (String newRole : newRoles) {
                Row newRoleRow = new Row("AaaAuthorizedRole");
                newRoleRow.set("ACCOUNT_ID", accountId);
                newRoleRow.set("ROLE_ID", AuthUtil.getRoleId(newRole));
                userObj.addRow(newRoleRow);
            }
        }
    }

    /**
     * Iterates over a clone so rows can be deleted from userObj without disturbing the iterator.
     * The deletions take effect when the caller saves userObj.
     */
    public void deleteUserRoles(DataObject userObj) throws DataAccessException {
        DataObject existingUserObj = (DataObject) userObj.clone();
        Iterator<Row> oldRoleRows = existingUserObj.getRows("AaaAuthorizedRole");
        while (oldRoleRows.hasNext()) {
            userObj.deleteRow(oldRoleRows.next());
        }
    }
    
    /**
     * When newUserName is not blank, changes both the user's first name and the login name. getRow
     * takes the first row of each table.
     */
    private void checkAndUpdateNewUserName(DataObject dobj, String newUserName) throws DataAccessException {
        if (StringUtils.isBlank(newUserName)) {
            return;
        }
        Row userRow = dobj.getRow("AaaUser");
        userRow.set("FIRST_NAME", newUserName);
        dobj.updateRow(userRow);

        Row loginRow = dobj.getRow("AaaLogin");
        loginRow.set("NAME", newUserName);
        dobj.updateRow(loginRow);
    }

    public String getUserName(String domainName, String uName, String authMethod) {
        if ("radius".equalsIgnoreCase(authMethod)) {
            return "RAD_AUTH\\" + uName;
        } else if ("domain".equalsIgnoreCase(authMethod) && domainName != null && domainName.trim().length() > 0) {
            return domainName.toUpperCase() + "\\" + uName;
        } else {
            return uName;
        }
    }

    /*
     * An incompatible collector is reported as incompatible rather than up or down
     */
    public String getCollStatus(int collID) {
        // A collector is Up only while it is in oneMinuteHash and in neither the incompatible set
        // nor the down set. Incompatibility is checked first, so such a collector is never
        // reported as Down while it is in oneMinuteHash.
        String idStr = Integer.toString(collID);
        if (NFAEEConstants.oneMinuteHash.containsKey(idStr)) {
            if (NFAEEConstants.inCompatibleCollectors.contains(idStr)) {
                return "Incompatible";
            } else if (!NFAEEConstants.downCollectors.contains(idStr)) {
                return "Up";
            } else {
                return "Down";
            }
        }
        return "Down";
    }

    /**
     * Same block-range update as changeInfStatus, applied to NetFlow_APMAC by APMAC_ID: 0 for
     * "enable", 3 otherwise. Interface counts are then rebuilt, because the APMAC counts are part
     * of those totals.
     */
    public void changeAPStatus(int collID, String enOrDis) {
        try {
            String apTable = "NetFlow_APMAC";
            int enDis = 3;
            UpdateQueryImpl stateUpdate = new UpdateQueryImpl(apTable);
            if (enOrDis.equalsIgnoreCase("enable")) {
                enDis = 0;
            }
            String collProp = "Collector_Properties";
            String collIDStr = "COLLECTOR_ID";
            SelectQueryImpl confSel = new SelectQueryImpl(new Table(collProp));
            confSel.addSelectColumn(new Column(collProp, "*"));
            Criteria stateCri = new Criteria(new Column(collProp, collIDStr), collID, QueryConstants.EQUAL);
            confSel.setCriteria(stateCri);
            DataObject confDataObj = NetFlowPersistenceRemote.getPersistence().get(confSel);
            Iterator confIter = confDataObj.getRows(collProp);
            if (confIter.hasNext()) {
                Row colPropRow = (Row) confIter.next();
                stateCri = new Criteria(
                        new Column(apTable,
                                "APMAC_ID"), (Integer) (colPropRow.get("IDGEN_START_ID")), QueryConstants.GREATER_EQUAL)
                        .and(
                                new Criteria(
                                        new Column(apTable,
                                                "APMAC_ID"), (Integer) (colPropRow.get("IDGEN_END_ID")), QueryConstants.LESS_EQUAL));
                stateUpdate.setCriteria(stateCri);
                stateUpdate.setUpdateColumn("STATE", enDis);
                Logger.getLogger(NFAEEUtil.class.getName()).log(
                        Level.INFO, " Updating query for WLC apmac:: " + stateUpdate);
                NetFlowPersistenceRemote.getPersistence().update(stateUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetInterfaceCount();

    }

    /**
     * Acts only when the APIKEY_MISMATCH system property is true. It rewrites
     * system_properties.conf with the value false and updates the live system property.
     * Properties.store writes the file from scratch, so comments and the original key order in it
     * are not kept.
     */
    public void changeAPIKEYProperty() {
        Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Changing APIKEY_MISMATCH property to false..!!");
        if (!"true".equalsIgnoreCase(System.getProperty("APIKEY_MISMATCH", "false"))) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Changing APIKEY_MISMATCH property Already set to false..!!");
            return;
        }
        String fileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf";
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            Properties props = new Properties();
            in = new FileInputStream(new File(fileName));
            props.load(in);
            props.setProperty("APIKEY_MISMATCH", "false");
            out = new FileOutputStream(new File(fileName));
            props.store(out, null);
            // The live property changes only after the file was stored, so a write failure leaves
            // both at true.
            System.setProperty("APIKEY_MISMATCH", "false");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the full overload with deviceType 10.
     */
    public void pushToCS(String source, int severity, String entity, String category, String message, String alarmCode, String displayName, String eventType, long eventTime, boolean showNotification) {
        pushToCS(source, severity, entity, category, message, alarmCode, displayName, eventType, eventTime, showNotification, 10);
    }

    /**
     * Builds the alert map and posts it to the critical-data URL tagged NFA_ALERT_TO_CS;
     * CriticalDataSender handles delivery.
     */
    public void pushToCS(String source, int severity, String entity, String category, String message, String alarmCode, String displayName, String eventType, long eventTime, boolean showNotification, int deviceType) {
        HashMap prop = new HashMap();
        fillAlertDetails(prop, severity, entity, category, message, alarmCode, displayName, eventType, eventTime, showNotification, true, deviceType);
        String url = URLCatalog.getInstance().getCriticalDataURL() + "&DATA_REG=" + "NFA_ALERT_TO_CS";
        CriticalDataSender.getInstance().sendInfo(prop, url);
    }

    /**
     * Fills the alert map from this collector's details, so collDetails must be loaded. The source
     * is the collector name. The entity gets _<deviceType>_0_0_0_<collector ID> appended, while
     * the alarm code always gets 10 as its device part. The message gets a localised suffix naming
     * the collector. Example: entity "cpu", deviceType 10, collector 4 → "cpu_10_0_0_0_4".
     */
    private void fillAlertDetails(HashMap prop, int severity, String entity, String category, String message, String alarmCode, String displayName, String eventType, long eventTime, boolean showNotification, boolean appendCollName, int deviceType) {
        int collID = NFAEEConstants.collDetails.getCollID();
        prop.put("source", NFAEEConstants.collDetails.getCollectorName());
        prop.put("severity", new Integer(severity));
        prop.put("entity", entity + "_" + deviceType + "_0_0_0_" + collID);
        prop.put("category", category);
        String alertCSMessage = message + " " + HelpUtil.getInstance().bundle.getString("bcphelp.errmsg.inforcs") + " " + NFAEEConstants.collDetails.getCollectorName();
        prop.put("message", alertCSMessage);
        prop.put("alarmCode", alarmCode + "_" + 10 + "_0_0_0_" + collID);
        prop.put("displayName", displayName);
        prop.put("eventType", eventType);
        prop.put("eventTime", new Long(eventTime));
        prop.put("showNotification", showNotification);
    }

    /**
     * Reads the keys that fillAlertDetails writes and raises an event from them. When
     * showNotification is set, it also pushes an instant notification, using the configuration
     * found by the entity's first underscore-separated part. Example: entity "cpu_10_0_0_0_4"
     * looks up "cpu". A missing or wrongly typed key throws out of this method.
     */
    public void generateCSEvent(Object obj) {
        HashMap eventMap = (HashMap) obj;
        OpManagerServerUtil.generateEvent(
                (String) eventMap.get("source"),
                (Integer) eventMap.get("severity"),
                (String) eventMap.get("entity"),
                (String) eventMap.get("category"),
                (String) eventMap.get("message"),
                (String) eventMap.get("alarmCode"),
                (String) eventMap.get("displayName"),
                (String) eventMap.get("eventType"),
                (Long) eventMap.get("eventTime"));
        String entity = (String) eventMap.get("entity");
        if ((Boolean) eventMap.get("showNotification")) {
            HelpUtil.getInstance().pushInstantNotificationForNFACS(
                    entity,
                    SystemPerformanceDetails.getInstance()
                    .getConfiguration(entity.split("_")[0]));
        }
    }

    /**
     * Sends only the action name, tagged NFA_MSG_FW_CHANGE. changeMsgFWState accepts a
     * comma-separated list in the same key.
     */
    public void pushMsgChangeToCS(String actionName) {
        HashMap map = new HashMap();
        map.put("actionName", actionName);
        String url = URLCatalog.getInstance().getCriticalDataURL() + "&DATA_REG=" + "NFA_MSG_FW_CHANGE";
        CriticalDataSender.getInstance().sendInfo(map, url);
    }

    /**
     * Hides each message whose action name appears in the comma-separated actionName value.
     * Objects that are not a HashMap are ignored.
     */
    public void changeMsgFWState(Object obj) {
        if (obj instanceof HashMap) {
            HashMap msgMap = (HashMap) obj;
            String actionNameString = (String) msgMap.get("actionName");
            String[] actionNames = actionNameString.split(",");
            for (String actionName : actionNames) {
                MessagingUtil.getInstance().hideMessage(null, actionName);
            }
        }
    }

    /**
     * Only a "Delete" action, in any case, removes the collector's stored probe details; enable
     * and disable leave them in place.
     */
    public void removeQuickFixDetails(int collID, String enOrDis) {
        if (!"Delete".equalsIgnoreCase(enOrDis)) {
            return;
        }
        PatchVersionChecker.getInstance().deleteProbeDetails(String.valueOf(collID));
    }

    /**
     * On a cold start, a fresh random key is generated and kept only in memory. Otherwise the key
     * is read from UNIQUE_ID of the Collector_Properties row whose COLLECTOR_ID is -1. If that
     * still holds "-1", a new random key is generated and written back, so later starts reuse it.
     * That row must exist, because its value is read without a check.
     */
    public void populateCentralInstallationKey(boolean isColdStart) throws DataAccessException {
        if(isColdStart){
            NFAEEConstants.centralInstallationKey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
            return;
        }
        String tableName = "Collector_Properties";
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        sq.setCriteria(new Criteria(new Column(tableName, "COLLECTOR_ID"), -1, QueryConstants.EQUAL));
        DataObject dObj = DataAccess.get(sq);
        Row allCollectorRow = dObj.getFirstRow(tableName);
        if (!"-1".equals((String) allCollectorRow.get("UNIQUE_ID"))) {
            NFAEEConstants.centralInstallationKey = (String) allCollectorRow.get("UNIQUE_ID");
            return;
        }
        NFAEEConstants.centralInstallationKey = ITOMSecurityUtil.getInstance().getSecureRandomKey();
        allCollectorRow.set("UNIQUE_ID", NFAEEConstants.centralInstallationKey);
        dObj.updateRow(allCollectorRow);
        DataAccess.update(dObj);
    }

    public void handleAckUnAckAlarm(Object obj) {
        HashMap map = (HashMap) obj;
        int operation = (Integer) map.get("operation");
        String[] entityArr = ((String) map.get("entity")).split(",");
        if (map.get("userName") == null || "".equalsIgnoreCase((String) map.get("userName"))) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Error while processing alarm : Parameter [userName] is empty \null");
            return;
        } else if (map.get("collectorName") == null || "".equalsIgnoreCase((String) map.get("collectorName"))) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Error while processing alarm : Parameter [collectorName] is empty \null");
            return;
        } else if (map.get("clientAddress") == null || "".equalsIgnoreCase((String) map.get("clientAddress"))) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Error while processing alarm : Parameter [clientAddress] is empty \null");
            return;
        } else if (map.get("who") == null || "".equalsIgnoreCase((String) map.get("who"))) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Error while processing alarm : Parameter [who] is empty \null");
            return;
        } else if (map.get("modTime") == null && map.get("notes") == null) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Error while processing alarm : Parameter [ modTime ] is empty \null");
            return;
        } else {
            String userName = (String) map.get("collectorName") + "\\" + (String) map.get("userName");
            String modTime = null;
            long modiTime = -1;
            HashMap modTimeMap = new HashMap();
            if (map.get("modTime") != null && !"".equalsIgnoreCase((String) map.get("modTime"))) {
                modTime = (String) map.get("modTime");
                // modiTime stays -1 and modTimeMap stays empty when no modTime is given, which is
                // the case where only notes are sent.
                if (38 != operation) {
                    AlarmApiUtil.getInstance().getModTime(modTime, modTimeMap);
                } else {
                    modiTime = Long.parseLong(modTime);
                }
            }
            String who = (String) map.get("who");
            String notes = null;
            if (map.get("notes") != null && !"".equalsIgnoreCase((String) map.get("notes"))) {
                notes = (String) map.get("notes");
            }
            String clientAddress = (String) map.get("clientAddress");
            AlarmApiUtil.getInstance().updateNfaAlarms(userName, entityArr, operation, modTimeMap, who, notes, clientAddress, modiTime);
        }
    }

    /**
     * Sends the alert fields plus the remove flag, collector ID and vip, tagged
     * NFA_FOS_MSG_CHANGE. Unlike pushToCS it always uses device type 10.
     */
    public void pushFosMsgChangeToCS(String source, int severity, String entity, String category, String message, String alarmCode, String displayName, String eventType, long eventTime, boolean showNotification, int collID, String vip, boolean remove) {
        HashMap prop = new HashMap();
        fillAlertDetails(prop, severity, entity, category, message, alarmCode, displayName, eventType, eventTime, showNotification, false, 10);
        prop.put("remove", remove);
        prop.put("collID", collID);
        prop.put("vip", vip);
        String url = URLCatalog.getInstance().getCriticalDataURL() + "&DATA_REG=" + "NFA_FOS_MSG_CHANGE";
        CriticalDataSender.getInstance().sendInfo(prop, url);
    }

    /**
     * Uses the one map both to update the collector's FOS-failed message state and to raise the
     * event. Objects that are not a HashMap are ignored.
     */
    public void changeFosMsgInCS(Object obj) {
        if (obj instanceof HashMap) {
            changeFosMsgFWState((HashMap) obj);
            generateCSEvent(obj);
        }
    }

    /**
     * remove true clears the collector's entry; false adds it with the vip. A missing remove or
     * collID key throws when it is unboxed.
     */
    private void changeFosMsgFWState(HashMap msgMap) {
        int collID = (Integer) msgMap.get("collID");
        if ((Boolean) msgMap.get("remove")) {
            MessagingUtil.getInstance().removeCollectorFosFailed(collID);
        } else {
            MessagingUtil.getInstance().addCollectorFosFailed(collID, (String) msgMap.get("vip"));
        }
    }

    /**
     * Pushes the current status as the nfa_showDECommunicationStatus payload to every connected
     * session. Errors are only printed.
     */
    public static void sendDEStatusToClient() {
        try {
            JSONObject data = getDEStatus();
            JSONObject dataObj = new JSONObject();
            dataObj.put("nfa_showDECommunicationStatus", data);
            PNSProvider.sendToAllConnectedSessions(dataObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a reporting server, counts collectors as Up by the same rule as getCollStatus and all
     * others, incompatible ones included, as Down. On a collector it reports only centralStatus
     * from the connected flag. In standalone mode it returns an empty object. Example: three
     * collectors in oneMinuteHash, one of them in downCollectors → Up "1"? No: Up "2", Down "1".
     */
    public static JSONObject getDEStatus() {
        JSONObject data = new JSONObject();
        if (NFAEEUtil.getInstance().isReportingServer()) {
            int up = 0, down = 0;
            LinkedHashMap collDetails = CollectorDetails.getAllCollDetails();
            for (Iterator collIterator = collDetails.keySet().iterator(); collIterator.hasNext();) {
                Object collObj = collIterator.next();
                CollectorDetails coll = (CollectorDetails) collDetails.get(collObj);
                String collID = Integer.toString(coll.getCollID());
                if (NFAEEConstants.oneMinuteHash.containsKey(collID)
                        && (!NFAEEConstants.inCompatibleCollectors.contains(collID))
                        && (!NFAEEConstants.downCollectors.contains(collID))) {
                    up++;
                } else {
                    down++;
                }
            }
            data.put("Up", Integer.toString(up));
            data.put("Down", Integer.toString(down));
        } else if (NFAEEUtil.getInstance().isCollectorServer()) {
            data.put("centralStatus", NFAEEConstants.connected ? "Up" : "Down");
        }
        return data;
    }
    
    /**
     * Adds or deletes the device-group to router mapping according to task. Any other task value
     * changes no mapping, but the group-role reset below still runs.
     */
    public void handleDevGrpIDToRouterMap(Object obj) {
		HashMap map = (HashMap) obj;
		String devIDS = (String) map.get("devgrpID");
		int routerID = (Integer) map.get("routerID");
		String task = (String) map.get("task");
		if("add".equals(task)) {
			NetFlowExtendedUtil.getInstance().addDevGrpIDToRouterMap(devIDS,
					routerID,false);
		} else if("delete".equals(task)) {
			NetFlowExtendedUtil.getInstance().deleteGroupRouterMap(devIDS,
					routerID,false);
		}
		NetFlowExtendedUtil.getInstance().resetUserGroupRoleForDevGroupUpdate(devIDS);
	}
    
    /**
     * Returns null when group configuration is not active or the query fails, so callers must tell
     * "no groups" apart from null.
     */
    public HashMap getAllDevGrpDetails(){
		try {
			if(!NetFlowExtendedUtil.getInstance().checkGrpConfStatus(false)) {
				return null;
			}
			return DBQueryUtil.getInstance().getAllDevGrpDetails();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes one GroupInfo row, one GroupCriteriaMap row per criteria array (router name, start,
	 * end, netmask, include flag, in that order), and one GroupRouterMap row for every router in
	 * getRouterDetails, all in one DataAccess.add. Afterwards the group status, the device IP
	 * criteria list and the affected user roles are refreshed. Those refreshes follow only a
	 * successful add.
	 */
	public void addGroupConf(HashMap grpConfDetails) {
		try {
			DataObject dataObj = NetFlowPersistenceRemote.getPersistence()
					.constructDataObject();
			Row grpInforow = new Row("GroupInfo");
			grpInforow
					.set("GROUP_ID",
							(Integer) grpConfDetails.get("GroupID"));
			grpInforow.set("GROUP_NAME",
					(String) grpConfDetails.get("GroupName"));
			grpInforow.set("GROUP_DESC",
					(String) grpConfDetails.get("GroupDesc"));
			grpInforow.set("ACTION",
					(Integer) grpConfDetails.get("Action"));
			dataObj.addRow(grpInforow);
			ArrayList critList = (ArrayList) grpConfDetails.get("criteria");
			for (int i = 0; i < critList.size(); i++) {
				Row critRow = new Row("GroupCriteriaMap");
				critRow.set("GROUP_ID",
						(Integer) grpConfDetails.get("GroupID"));
				String[] critDetails = (String[]) critList.get(i);
				critRow.set("ROUTER_NAME", critDetails[0]);
				critRow.set("START_ADDR", critDetails[1]);
				critRow.set("END_ADDR", critDetails[2]);
				critRow.set("NETMASK", critDetails[3]);
				critRow.set("ISINCLUDE", critDetails[4]);
				dataObj.addRow(critRow);
			}
			Hashtable routerDetails = NetFlowUtil.getInstance().getRouterDetails();
			Iterator routerItr = routerDetails.keySet().iterator();
			while (routerItr.hasNext()) {
				Row grpRouterRow = new Row("GroupRouterMap");
				grpRouterRow.set("GROUP_ID",
						(Integer) grpConfDetails.get("GroupID"));
				grpRouterRow.set("ROUTER_ID",
						(Integer) routerItr.next());
				dataObj.addRow(grpRouterRow);
			}
			DataAccess.add(dataObj);
			NetFlowExtendedUtil.getInstance().checkGrpConfStatus(true);
			NetFlowExtendedUtil.getInstance().populateDevIPCriteriaList();
			NFACredentialHandler.getInstance().resetUserGroupRoleForDevGroupUpdate(((Integer) grpConfDetails
						.get("GroupID")).intValue());
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Whether the request carries this collector's API key, which only its Central Server and the collector hold.
     */
    public boolean hasCollectorApiKey(HttpServletRequest req) {
        // False until collDetails and its key are loaded, so a request is never compared against a
        // missing key. The header must match exactly, including case.
        return NFAEEConstants.collDetails != null && NFAEEConstants.collDetails.getApiKey() != null
                && NFAEEConstants.collDetails.getApiKey().equals(req.getHeader("apiKey"));
    }

    /**
     * On a collector, a request marked reqFrm=CServ that carries the collector API key and names
     * NOC_USENAME is mapped to the local user whose FIRST_NAME matches. Otherwise, or when any
     * step throws, the ID comes from APIUtil.
     */
    public long getNFACentralUserIDInNFACollector(HttpServletRequest req) {
        try {
            if (isCollectorServer() && "CServ".equalsIgnoreCase(req.getParameter("reqFrm")) && hasCollectorApiKey(req)
                    && req.getParameter("NOC_USENAME") != null) {
                String centralUName = req.getParameter("NOC_USENAME");
                SelectQueryImpl selQuery = new SelectQueryImpl(new Table("AaaUser"));
                selQuery.addSelectColumn(new Column("AaaUser", "*"));
                selQuery.setCriteria(new Criteria(new Column("AaaUser", "FIRST_NAME"),  centralUName, QueryConstants.EQUAL));
                DataObject dObj = DataAccess.get(selQuery);
                if(dObj != null){
                    Row userRow = dObj.getFirstRow("AaaUser");
                    return (Long) userRow.get("USER_ID");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return APIUtil.getInstance().getUserId();
    }
    
    /**
     * Returns -1 unless this server hosts an internal collector and collDetails is loaded.
     */
    public int getInternalCollID(){
        return (NFAEEMigration.getInstance().isInternalColl() && NFAEEConstants.collDetails != null ? NFAEEConstants.collDetails.getCollID() : -1);
    }
    
    /**
     * Sends a ticket update for an alarm entity, tagged with the collector name and the user.
     * notesOnly travels as the text "true" or "false" and is parsed back by the matching update
     * method below.
     */
    public void pushServiceNowTicketUpdateToCS(String entity,String userName,String notes, boolean notesOnly){
        HashMap updateMap = new HashMap();
        updateMap.put("entity",entity);
        updateMap.put("collectorName", NFAEEConstants.collDetails.getCollectorName());
        updateMap.put("userName",userName);
        updateMap.put("notes",notes);
        updateMap.put("notesOnly",notesOnly ? "true" : "false");
        updateMap.put("isServiceNowTicketUpdate","true");
        String url = URLCatalog.getInstance().getCriticalDataURL() + "&DATA_REG=" + "NFA_SERVICENOW_TICKET_UPDATE";
        CriticalDataSender.getInstance().sendInfo(updateMap, url);
    }
    
    public void updateServiceNowTicketUpdatesInCS(Object obj){
        if(obj instanceof HashMap){
            HashMap updateMap = (HashMap) obj;
            String entity = (String) updateMap.get("entity");
            String userName = (String) updateMap.get("collectorName")+"\\"+(String) updateMap.get("userName");
            String notes = (String) updateMap.get("notes");
            if(!Boolean.parseBoolean((String) updateMap.get("notesOnly"))){
                Properties alarmProp = AlarmApiUtil.getInstance().getAlertProperties(userName, entity);
                if(alarmProp != null && alarmProp.size() != 0){
                    AlarmApiUtil.getInstance().customizeTheProperties(userName,alarmProp);
                    alarmProp.put("isDeviceAvailable", false);
                    AlarmApiUtil.getInstance().customizeAlarmMessage(alarmProp);
                    AlarmApiUtil.getInstance().performOperation(entity, "Clear", userName, alarmProp, null);
                }
            }
            if(notes != null){
                OpManagerServerUtil.updateNotes(userName,entity,notes);
            }
        }
    }
    
    /**
     * Sends the source and entity of an SDP ticket update, tagged NFA_SDP_TICKET_UPDATE.
     */
    public void pushSDPTicketUpdateToCS(String source, String entity){
        HashMap updateMap = new HashMap();
        updateMap.put("entity",entity);
        updateMap.put("source",source);
        updateMap.put("isSDPTicketUpdate","true");
        String url = URLCatalog.getInstance().getCriticalDataURL() + "&DATA_REG=" + "NFA_SDP_TICKET_UPDATE";
        CriticalDataSender.getInstance().sendInfo(updateMap, url);
    }
    
    /**
     * Clears the alarm identified by source and entity, acting as "System". Objects that are not a
     * HashMap are ignored.
     */
    public void updateSDPTicketUpdateInCS(Object obj){
        if(obj instanceof HashMap){
            HashMap updateMap = (HashMap) obj;
            String source = (String) updateMap.get("source");
            String entity = (String) updateMap.get("entity");
            new OpManagerServerUtil().actionForClearOrDeleteAlarm(source, entity, "Clear", "System");
        }
    }

    /**
     * For every module status key known to ITOMConstants, writes "true" when the module name is in
     * NFA_MODULE_LIST and "false" otherwise. Example: NCM → "true", a module not in the list →
     * "false".
     */
    private JSONObject getModuleMapJSONForCSReporter() {
        JSONObject jsonObj = new JSONObject();
        for (Map.Entry<String, String> moduleEntry : ITOMConstants.MODULE_STATUS_KEY_MAP.entrySet()) {
            String moduleName = moduleEntry.getKey();
            jsonObj.put(moduleEntry.getValue(), String.valueOf(NFA_MODULE_LIST.contains(moduleName)));
        }
        return jsonObj;
    }
    

    /* The per-collector NBA interface counts are dropped after a collector's configuration is reloaded. */
    public void resetNBAInterfaceCount() {
        // clear keeps the same map object, so code holding a reference to it sees it empty instead
        // of keeping a stale copy.
        NFAEEConstants.collNBAIntfCount.clear();
    }

    /* Trusts the certificate of a collector that answered the build check as compatible. */
    public void downloadCertificateFromProbe(String serverURL, String collID) {
        try {
            // A failure is logged at INFO with the collector ID and not rethrown, so the caller
            // continues as if the certificate step had run.
            OPMCertificateManager.getInstance().trustCertificateFromURL(serverURL, true);
        } catch (Exception ex) {
            Logger.getLogger(NFAEEUtil.class.getName()).log(Level.INFO, "Unable to trust the certificate of collector " + collID + " : " + ex.getMessage());
        }
    }

    /* Alarm notes added, updated or deleted on a collector (ALS_*_NOTES) are written to the CS alarm. */
    public void handleAlarmNotes(Object obj) {
        if (obj instanceof HashMap) {
            HashMap notesMap = (HashMap) obj;
            String userName = (String) notesMap.get("collectorName") + "\\" + (String) notesMap.get("userName");
            OpManagerServerUtil.updateNotes(userName, (String) notesMap.get("entity"), (String) notesMap.get("notes"));
        }
    }
}
