/*
 * Asks the reporting server over HTTPS whether this collector's build is compatible and acts on
 * the answer. checkBuildCompatibility posts the collector id and unique id to the build-check URL,
 * retrying the connection once, and then reads the IS_COMPATIBLE response header. A compatible
 * answer records the server's time delta and time zone through setCSTZone. An incompatible build
 * downloads the response body as a patch, fetches patch verifiers and exits the JVM to run the
 * upgrade. Results go to the shared NFAEEConstants.isCompatible flag and NFAEEUtil's connected
 * flag. Network-level failures sleep and poll again; other failures end the check.
 */
package com.adventnet.nfaee.service;

import com.adventnet.me.itom.framework.enterprise.EEPatchVerificationUtil;
import com.adventnet.me.opmanager.server.util.PatchVersionChecker;
import com.adventnet.netflow.flow.collector.Collector;
import com.adventnet.nfaee.meta.URLCatalog;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nfaee.util.RunCmd;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;

public class BuildCheckRequestor {

    private static final Logger LOGGER = Logger.getLogger(BuildCheckRequestor.class.getName());
    private static BuildCheckRequestor buildchkOne;
    /**
     * Static, so the patch body is saved at most once per JVM, even across repeated calls.
     */
    private static boolean isPPMDownloaded = false;

    static {
        buildchkOne = null;
        buildchkOne = new BuildCheckRequestor();
    }

    private BuildCheckRequestor() {
    }

    public static BuildCheckRequestor getInstance() {
        return buildchkOne;
    }

    public void checkBuildCompatibility() {
        String urlStr;
        // The loop ends only through return, break or System.exit. It repeats after a missing
        // IS_COMPATIBLE header, or after a connect, route or socket failure.
        while (true) {
            LOGGER.log(Level.INFO, "Checking compatibility ...");
        	urlStr = URLCatalog.getInstance().getBuildNoCheckURL();
            // The URL is rebuilt from the catalogue on each pass, so the appended query parameters
            // don't accumulate across retries.
            urlStr += "&DELTA_VAL=" + System.currentTimeMillis();
            if(NFAEEConstants.servicePackVersion != null){
                urlStr += "&patchVersion=" + NFAEEConstants.servicePackVersion;
            }
            String patchIssueIds = PatchVersionChecker.getInstance().getCustomPatchIssueIDs();
            if(!StringUtils.isBlank(patchIssueIds)){
                urlStr += "&issueIds=" + patchIssueIds;
            }
            HttpsURLConnection connection = null;
            try {
            	
            	// The reporting server's certificate is trusted before the first connection is
            	// opened.
            	if(!NFAEEInitialize.getInstance().isTrustedCSCertificate()){
            		NFAEEInitialize.getInstance().trustCSCertificate();
            	}     
            	
                URL url = new URL(urlStr);
                int i = 0;
                int responseCode = -1;
                // one retry before giving up
                while(i < 2) {
                	try{
                		connection = NFAEEUtil.getInstance().opentHttpsConnection(url); 
                        connection.setRequestProperty("COLLECTOR_ID", String.valueOf(NFAEEConstants.collDetails.getCollID()));
                        connection.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
                        connection.setRequestMethod("POST");
                        connection.connect();
                        responseCode = connection.getResponseCode();
                        break;
                	} catch(Exception exc) {
                		i++;
                		if(i == 2) {
                			LOGGER.log(Level.INFO, " Not able to Connect to Reporting Server "+exc.getMessage());
                			throw exc;
                		}
                	}
                }
                LOGGER.log(Level.INFO, "BuildCheckRequestor: response code == " + responseCode);
                // A non-200 reply returns without changing isCompatible or the connected flag.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    LOGGER.log(Level.INFO, "INVALID RESPONSE CODE ");
                    return;
                }
                int buildStatus = connection.getHeaderFieldInt("IS_COMPATIBLE", -1);

                String startingAsService = System.getProperty("startingAsService");
                LOGGER.log(Level.INFO, "Starting as service " + startingAsService + " IS_COMPATIBLE:" + buildStatus);
                // getHeaderFieldInt yields -1 when the header is absent or not a number, and the
                // loop then polls again at once without sleeping.
                if (buildStatus == -1) {
                    continue;
                }
                boolean isCompatible = true;
                if (buildStatus == NFAEEConstants.COMPATIBLE) {
                    NFAEEConstants.isCompatible = true;
                    // DELTA_TIME defaults to 0 when absent. A non-numeric value makes parseLong
                    // throw NumberFormatException, which the generic handler catches: it marks the
                    // collector disconnected, sleeps and ends.
                    String deltaVal = connection.getHeaderField("DELTA_TIME");
                    long delVal = 0;
                    if (deltaVal != null) {
                        delVal = Long.parseLong(deltaVal);
                    }
                    setCSTZone(connection.getHeaderField("CSTZone"), delVal);

                } else if (buildStatus == NFAEEConstants.INVALID_COLLECTOR || buildStatus == NFAEEConstants.HIGHER_VERSION) {
                    NFAEEConstants.isCompatible = false;
                } else {
                    // incompatible build: fetch the patch and start the upgrade
                    LOGGER.info("Got the BuildStatus as" + buildStatus);
                    NFAEEConstants.isCompatible = false;
                    // The response body is the patch, written in 256-byte chunks to patch.ppm
                    // under the temp directory's patch folder. mkdir creates only that last
                    // folder. A failed download leaves the flag false, so a later call tries
                    // again.
                    if (!isPPMDownloaded) {
                        InputStream ppmStream = null;
                        FileOutputStream fout = null;
                        try {
                            ppmStream = connection.getInputStream();
                            String filename = "patch.ppm";
                            String ppmDir = NFAEEConstants.TEMP_DIRECTORY + File.separator + "patch";
                            File ppmDFile = new File(ppmDir);
                            if (!ppmDFile.exists()) {
                                ppmDFile.mkdir();
                            }
                            String ppmfile = ppmDir + File.separator + filename;
                            fout = new FileOutputStream(ppmfile);
                            int bytesRead;
                            byte[] bytes = new byte[256];
                            while ((bytesRead = (ppmStream.read(bytes))) != -1) {
                                fout.write(bytes, 0, bytesRead);
                                fout.flush();
                            }
                            ppmStream.close();
                            isPPMDownloaded = true;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        finally {
                            try {
                                if (fout != null) {
                                    fout.close();
                                }
                                if (ppmStream != null) {
                                    ppmStream.close();
                                }
                            }
                            catch (Exception ie) {
                            }
                        }
                    }
                    
                    LOGGER.log(Level.INFO, "BuildCheckRequestor.checkBuildCompatibility() :: isPPMDownloaded :: {0}", isPPMDownloaded);
                    LOGGER.log(Level.INFO, "BuildCheckRequestor.checkBuildCompatibility() :: Going to download patch verifiers for smart upgrade.");
                    // The verifier download is given the same patch path whether or not the body
                    // was saved during this call.
                    boolean isPatchVerifierDownloaded = EEPatchVerificationUtil.getInstance().downloadPatchVerifiers(2, NFAEEConstants.TEMP_DIRECTORY + File.separator + "patch" + File.separator + "patch.ppm");
                    if(isPatchVerifierDownloaded){
                        LOGGER.log(Level.INFO, "BuildCheckRequestor.checkBuildCompatibility() :: Downloaded patch verifiers for smart upgrade.");
                        // When running as a service, it closes the collector channels and starts
                        // the upgrade script on a new thread from the working directory. The shell
                        // script is used on Linux and the batch file otherwise, both with -update
                        // -true. It then waits five seconds so the script can start, and exits
                        // with 1. Without the service property it exits with 128 instead.
                        if (startingAsService != null) {
                            String OS = System.getProperty("os.name");
                            // build the upgrade command and run it
                            ArrayList<String> cmds = new ArrayList<String>();
                            cmds.add((OS.equalsIgnoreCase("LINUX")?FileConstants.NFA_UPGRADE_SUM_SH:FileConstants.NFA_UPGRADE_SUM_BAT));
                            cmds.add("-update");
                            cmds.add("-true");
                            LOGGER.log(Level.INFO, "the command to start is update:" + cmds);
                            Collector.closeChannels();
                            new Thread(new RunCmd(cmds, new File(System.getProperty("user.dir")).getCanonicalPath())).start();
                            LOGGER.log(Level.INFO, "the command to start is update:" + cmds);
                            Thread.sleep(5000);
                            System.exit(1);
                        } else {
                            System.exit(128);
                        }
                    } else {
                        LOGGER.log(Level.SEVERE, "BuildCheckRequestor.checkBuildCompatibility() :: Unable to download patch verifiers smart upgrade. Hence returning without upgrade.");
                    }
                }
                // Reached for compatible, invalid-collector or higher-version answers, and when
                // the verifier download fails; each of these returns after setting the connected
                // flag.
                if (!NFAEEConstants.isCompatible) {
                    NFAEEUtil.setIsConnected(false);
                    return; //No I18N
                } else {
                    LOGGER.info("I am Compatible");
                    return;
                }
            } catch (ConnectException e) {
                NFAEEUtil.setIsConnected(false);
                LOGGER.severe("Couldn't contact BuildNoServlet");
                this.threadSleep(NFAEEConstants.runTimeConfFetchInterval);
                }catch (NoRouteToHostException e) {
                	NFAEEUtil.setIsConnected(false);
                    LOGGER.severe("Couldn't contact BuildNoServlet");
                    this.threadSleep(NFAEEConstants.runTimeConfFetchInterval);
            } catch(SocketException se) {
                NFAEEUtil.setIsConnected(false);
                LOGGER.severe("Couldn't contact BuildNoServlet");
                this.threadSleep(NFAEEConstants.runTimeConfFetchInterval);
            }                
            catch (Exception ex) {
                NFAEEUtil.setIsConnected(false);
                ex.printStackTrace();
                LOGGER.severe(" Unable to Connect to Reporting Server. Please check whether Reporting server is running or not?");
                this.threadSleep(NFAEEConstants.runTimeConfFetchInterval);
                break;
            } finally {
                // Runs on every path, including continue and the retry loop, so each pass releases
                // its connection.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * An interrupt only cuts the wait short; the exception is swallowed and the interrupt status
     * is not restored.
     */
    private void threadSleep(long sleepTime) {

        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException ex) {
        }

    }

    private void setCSTZone(String tzone, long delta_Time) {
        LOGGER.info("Time Zone of CS is set to " + tzone);
        if ((delta_Time < (NFAEEConstants.deltaTime + NFAEEConstants.deltaLimit)) && (delta_Time > (NFAEEConstants.deltaTime + NFAEEConstants.deltaLimit))) {
            LOGGER.info("The DeltaTime Obtained is:" + delta_Time);
        } else {
            NFAEEUtil.getInstance().updateDelta(delta_Time);
            LOGGER.info("The DeltaTime Obtained is:" + delta_Time);
        }

        // The time zone is changed only when the server sends one that differs from csTZone; an
        // absent CSTZone header leaves the current zone unchanged.
        if ((tzone != null) && (!tzone.equals(NFAEEConstants.csTZone))) {
            LOGGER.info("Setting time zone to " + tzone + " old Time Zone is" + NFAEEConstants.csTZone);
            NFAEEUtil.getInstance().updateCSTZone(tzone);
        }
    }
}
