/*
 * Asks the reporting server over HTTPS whether the failover service has moved this collector to a
 * central virtual IP, and if so checks that IP and switches to it. checkFos builds the update URL
 * and POSTs it with the collector's ID headers, retrying once if an exception is thrown. On HTTP
 * 200 it hands the still-open connection to handleCentralVIP, which reads the CentralVIP response
 * header and calls testCentralVIP to check that address. A passed check updates the reporting
 * server details and raises a clear-severity alarm; a failed check raises a critical alarm and
 * records the failure. Callers share the one instance returned by getInstance.
 */
package com.adventnet.nfaee.service;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.netflow.help.MessagingUtil;
import com.adventnet.nfaee.meta.URLCatalog;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;

import java.net.URL;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;

public class FosRequestor {

    private static final Logger LOGGER = Logger.getLogger(FosRequestor.class.getName());

    /**
     * Created once in the static initializer when the class loads; with the private constructor,
     * getInstance always returns this same object.
     */
    private static FosRequestor fosRequestorOne = null;
    static {
        fosRequestorOne = new FosRequestor();
    }

    private FosRequestor() {
    }

    public static FosRequestor getInstance() {
        return fosRequestorOne;
    }

    /**
     * This method is used to create instance for HttpsURLConnection and trigger
     * the request simultaneously. And also handles the response
     * returned from server once request invoked.
     */
    public void checkFos() {
        LOGGER.log(Level.INFO, "Checking fos...");
        String urlStr = URLCatalog.getInstance().getFosUpdateUrl();
        LOGGER.log(Level.INFO, "FosRequestor url:{0}", urlStr);
        // In that failover mode the collector's own virtual IP or host is sent as an extra query
        // parameter, so the update URL is expected to already carry a query string.
        if (ITOMFosUtil.getInstance().isMickeyFosEnabled()) {
            urlStr = urlStr + "&CollectorVIP=" + ITOMFosUtil.getInstance().getVirtualIPorHost();
        }
        HttpsURLConnection httpsUrlConnection = null;
        try {
            URL url = new URL(urlStr);
            LOGGER.log(Level.FINE, "FosRequestor url:{0}", url);
            // The -1 is never logged: each attempt either sets a real code or throws.
            long responseCode = -1;
            boolean retryFlag = false;
            // At most two attempts. The first exception sets retryFlag and repeats the whole open,
            // header and connect sequence. A second exception is rethrown to the outer catch,
            // which logs it and returns. Example: fail then succeed gives one response code; fail
            // twice gives no alarm and no update.
            while (true) {
                try {
                    httpsUrlConnection = NFAEEUtil.getInstance().opentHttpsConnection(url);
                    httpsUrlConnection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
                    httpsUrlConnection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
                    httpsUrlConnection.setRequestMethod("POST");
                    httpsUrlConnection.connect();
                    responseCode = httpsUrlConnection.getResponseCode();
                } catch (Exception exc) {
                    if (!retryFlag) {
                        retryFlag = true;
                        continue;
                    }
                    LOGGER.log(Level.INFO, " Not able to Connect to Reporting Server " + exc.getMessage());
                    throw exc;
                }
                break;
            }
            LOGGER.log(Level.INFO, "FosRequestor: response code {0}", responseCode);
            // Any status other than 200 ends the check quietly, without reading headers or raising
            // alarms.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                return;
            }
            // Must run here, before the finally block disconnects, because it reads response
            // headers from this connection.
            handleCentralVIP(httpsUrlConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.severe("FosRequestor Unable to Connect to Reporting Server. Please check whether Reporting server is running or not?");
        } finally {
            if (httpsUrlConnection != null) {
                httpsUrlConnection.disconnect();
            }
        }
    }

    private void handleCentralVIP(HttpsURLConnection httpsUrlConnection) {
        String centralVIP = httpsUrlConnection.getHeaderField("CentralVIP");
        if (StringUtils.isBlank(centralVIP)) {
            return;
        }
        // A trimmed, case-insensitive match with the current server address means the switch
        // already happened, so there is no retest and no alarm.
        if (NFAEEConstants.serverIP.equalsIgnoreCase(centralVIP.trim())) {
            LOGGER.log(Level.INFO, "Fos Central VIP {0} already updated.", new Object[]{centralVIP});
            return;
        }
        boolean testStatus = testCentralVIP(centralVIP);
        LOGGER.log(Level.INFO, "Fos Central VIP : {0} TestStatus:{1} ", new Object[]{centralVIP, testStatus});
        if (testStatus) {
            // Only the host changes; the port stays the configured HTTPS port.
            NFAEEUtil.getInstance().updaterRepServerDetails(centralVIP, String.valueOf(NFAEEConstants.httpsPort));
            String msg = MessageFormat.format(NmsUtil.GetString("webclient.fos.nfa.col.vip.success"), NFAEEConstants.collDetails.getCollectorName(), centralVIP);
            // A clear-severity event marks the failover alarm resolved for this collector.
            OpManagerServerUtil.generateEvent(NFAEEConstants.collDetails.getCollectorName(), OpManagerUtil.getInstance().getClearSeverity(), "Failover Service Alarm", "Failover Service",
                    msg, "Failover_Service_Alarm", "System", "Failover Service Alarm", System.currentTimeMillis());
            // Drops this collector from the failed-failover record kept by MessagingUtil, undoing
            // what the else branch adds.
            MessagingUtil.getInstance().removeCollectorFosFailed(NFAEEConstants.collDetails.getCollID());
            // The final true flag tells the receiver that the VIP test passed; the else branch
            // sends false with the same other arguments.
            NFAEEUtil.getInstance().pushFosMsgChangeToCS(NFAEEConstants.collDetails.getCollectorName(), OpManagerUtil.getInstance().getClearSeverity(), "Failover Service Alarm", "Failover Service",
                    msg, "Failover_Service_Alarm", "System", "Failover Service Alarm", System.currentTimeMillis(), false, NFAEEConstants.collDetails.getCollID(), centralVIP, true);

        } else {
            // The server details are left unchanged, so the collector keeps its current reporting
            // server while a critical alarm is raised.
            String msg = MessageFormat.format(NmsUtil.GetString("webclient.fos.nfa.col.vip.fail"), NFAEEConstants.collDetails.getCollectorName(), centralVIP);
            OpManagerServerUtil.generateEvent(NFAEEConstants.collDetails.getCollectorName(), OpManagerUtil.getInstance().getCriticalSeverity(), "Failover Service Alarm", "Failover Service",
                    msg, "Failover_Service_Alarm", "System", "Failover Service Alarm", System.currentTimeMillis());
            MessagingUtil.getInstance().addCollectorFosFailed(NFAEEConstants.collDetails.getCollID(), centralVIP);
            NFAEEUtil.getInstance().pushFosMsgChangeToCS(NFAEEConstants.collDetails.getCollectorName(), OpManagerUtil.getInstance().getCriticalSeverity(), "Failover Service Alarm", "Failover Service",
                    msg, "Failover_Service_Alarm", "System", "Failover Service Alarm", System.currentTimeMillis(), false, NFAEEConstants.collDetails.getCollID(), centralVIP, false);
        }
    }

    private boolean testCentralVIP(String centralVIP) {
        // Every occurrence of the placeholder in the validation URL is replaced by the proposed
        // VIP, so the request goes to the new address itself.
        String url = URLCatalog.getInstance().getFosValidateUrl().replace("$$VirtualIP$$", centralVIP);
        LOGGER.log(Level.INFO, "Fos validating Central connectivity with url : {0}", url);
        HttpsURLConnection httpsUrlConnection = null;
        try {
            URL fosUrl = new URL(url);
            long responseCode = -1;
            boolean retryFlag = false;
            // Same single-retry loop as in checkFos: one silent retry, then the exception goes to
            // the outer catch.
            while (true) {
                try {
                    httpsUrlConnection = NFAEEUtil.getInstance().opentHttpsConnection(fosUrl);
                    httpsUrlConnection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
                    httpsUrlConnection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
                    httpsUrlConnection.setRequestMethod("POST");
                    httpsUrlConnection.connect();
                    responseCode = httpsUrlConnection.getResponseCode();
                } catch (Exception exc) {
                    if (!retryFlag) {
                        retryFlag = true;
                        continue;
                    }
                    LOGGER.log(Level.INFO, "Unable to communicate Reporting Server using vip url " + url + ", Exception" + exc.getMessage());
                    throw exc;
                }
                break;
            }
            LOGGER.log(Level.INFO, "FosRequestor: response code:{0}", responseCode);
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                return false;
            }
            // True only for a VIP_TEST_STATUS header equal to "success", ignoring case; a missing
            // header compares as false.
            return ("success".equalsIgnoreCase(httpsUrlConnection.getHeaderField("VIP_TEST_STATUS")));
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.severe("FosRequestor Unable to communicate Reporting Server using vip url " + url + ", Exception" + ex.getMessage());
            return false;
        } finally {
            if (httpsUrlConnection != null) {
                httpsUrlConnection.disconnect();
            }
        }
    }
}
