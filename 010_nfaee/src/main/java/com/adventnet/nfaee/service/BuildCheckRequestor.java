/*
 * Asks the central server over an HTTPS POST whether this collector's build is compatible, then
 * acts on the answer. A single instance is created when the class loads and is handed out by
 * getInstance. checkBuildCompatibility reads the IS_COMPATIBLE response header and takes one of
 * several paths: it syncs the server time zone and clock delta through setCSTZone, writes a revert
 * marker and runs the revert script, or saves the response body as a patch and runs the update
 * script. Results are published through static state in NFAEEConstants and through
 * NFAEEUtil.setIsConnected. The revert and update paths end the JVM with System.exit, so the
 * caller may never regain control.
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
import java.io.FileWriter;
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

public class BuildCheckRequestor
{
    private static final Logger LOGGER=Logger.getLogger(BuildCheckRequestor.class.getName());
    /**
     * Assigned in the static block below, so getInstance never returns null once the class has
     * been initialised.
     */
    private static BuildCheckRequestor buildchkOne=null;
    /**
     * Static, so it persists across calls for the life of the JVM and the patch body is fetched at
     * most once after a successful copy.
     */
    private static boolean isPPMDownloaded = false;

    static
    {
        buildchkOne=new BuildCheckRequestor();
    }
    private BuildCheckRequestor()
    {

    }
    public static BuildCheckRequestor getInstance()
    {
        return buildchkOne;
    }
    /**
     * Blocks the caller. The outer loop repeats when the verdict header is missing or on connect,
     * route or socket errors. The method returns on a non-200 reply, on any verdict that does not
     * exit the JVM, or after any other exception.
     */
    public void checkBuildCompatibility()
    {
        while(true)
        {
            HttpsURLConnection connection = null;  
            LOGGER.log(Level.INFO,"Checking compatibility ...");
            String urlStr=URLCatalog.getInstance().getBuildNoCheckURL();
            // A fresh URL is built on each outer pass, so every try carries its own current-millis
            // DELTA_VAL.
            urlStr += "&DELTA_VAL=" + System.currentTimeMillis();

            // The patch version and custom issue ids are appended only when present; blank issue
            // ids are left off.
            if (NFAEEConstants.servicePackVersion != null) {
                urlStr += "&patchVersion=" + NFAEEConstants.servicePackVersion;
            }
            String patchIssueIds = PatchVersionChecker.getInstance().getCustomPatchIssueIDs();
            if (!StringUtils.isBlank(patchIssueIds)) {
                urlStr += "&issueIds=" + patchIssueIds;
            }
            try { 
                // The server certificate is trusted before any connection is opened, so the HTTPS
                // handshake below can succeed.
                if(!NFAEEInitialize.getInstance().isTrustedCSCertificate())
                {
                    NFAEEInitialize.getInstance().trustCSCertificate();
                }
                URL url=new URL(urlStr);
                int responseCode=-1;
                int attempt=0;
                // The first failure is retried at once with no pause; the second is rethrown to
                // the outer catches, so each outer pass makes at most two connection attempts.
                while(true)
                {
                    try
                    {
                        connection = NFAEEUtil.getInstance().opentHttpsConnection(url);
                        connection.setRequestProperty("COLLECTOR_ID",String.valueOf(NFAEEConstants.collDetails.getCollID()));
                        connection.setRequestProperty("UNIQUE_ID",NFAEEConstants.collDetails.getUniqueID());
                        connection.setRequestMethod("POST");
                        connection.connect();
                        responseCode=connection.getResponseCode();
                        break;
                    }
                    catch(Exception exc)
                    {
                        if(attempt==0)
                        {
                            attempt++;
                            continue;
                        }
                        else
                        {
                            LOGGER.log(Level.INFO," Not able to Connect to Reporting Server "+exc.getMessage());
                            throw exc; //No I18N
                        }
                    }
                }
                LOGGER.log(Level.INFO,"BuildCheckRequestor: response code == "+responseCode);
                // A non-200 reply returns without calling setIsConnected, so the previous
                // connection state is kept.
                if(responseCode != HttpURLConnection.HTTP_OK)
                {
                    LOGGER.log(Level.INFO,"INVALID RESPONSE CODE ");
                    return;
                }
                // Yields -1 when the header is absent or not an integer; that case sleeps and asks
                // again at the bottom of the loop.
                int buildStatus=connection.getHeaderFieldInt("IS_COMPATIBLE",-1);
                String startingAsService=System.getProperty("startingAsService");//No I18N
                LOGGER.log(Level.INFO,"Starting as service "+startingAsService+" IS_COMPATIBLE:"+buildStatus);
                if(buildStatus != -1)
                {
                    boolean isCompatible=true;
                    if(buildStatus == NFAEEConstants.COMPATIBLE)
                    {
                        NFAEEConstants.isCompatible=true;
                        // A missing DELTA_TIME passes 0 to setCSTZone. A non-numeric value makes
                        // parseLong throw, which the final catch turns into a sleep and a return.
                        String deltaVal=connection.getHeaderField("DELTA_TIME");
                        long delVal=0;
                        if(deltaVal !=null)
                        {
                            delVal= Long.parseLong(deltaVal);
                        }
                        setCSTZone(connection.getHeaderField("CSTZone"),delVal);//No I18N
                    }
                    else if( buildStatus== NFAEEConstants.HIGHER_VERSION)
                    {
                        NFAEEConstants.isCompatible=false;
                        String VERSION_TO_REVERT=connection.getHeaderField("REVERTED_VERSION");//No I18N
                        if(VERSION_TO_REVERT==null)
                        {
                            LOGGER.info("Colletor not compaitble with CentralServer");
                        }
                        else
                        {
                            LOGGER.info("Pls wait while Collector is being reverted to version:"+VERSION_TO_REVERT);
                        }
                        // revert.txt sits in conf/NFAEE under the parent of the working directory.
                        // When REVERTED_VERSION is missing, defaultString makes it hold an empty
                        // string.
                        String revert=System.getProperty("user.dir")+File.separator+".."+File.separator+"conf"+File.separator+"NFAEE"+File.separator+"revert.txt";
                        File revertFile=new File(revert);
                        FileWriter fwriter=new FileWriter(revertFile);
                        fwriter.write(StringUtils.defaultString(VERSION_TO_REVERT));
                        fwriter.close();
                        // The startingAsService property is only tested for null. When it is set,
                        // the channels are closed, the revert script starts on its own thread, and
                        // the JVM exits with 1 after ten seconds; otherwise it exits at once with
                        // 127.
                        if(startingAsService !=null)
                        {
                            String OS=System.getProperty("os.name");//No I18N
                            ArrayList<String> cmds=new ArrayList<String>();
                            // os.name is compared to LINUX ignoring case, so every other system
                            // gets the .bat script.
                            cmds.add( (OS.equalsIgnoreCase("LINUX")) ?FileConstants.NFA_UPGRADE_SUM_SH :FileConstants.NFA_UPGRADE_SUM_BAT);//No I18N
                            cmds.add("-revert");//No I18N
                            cmds.add("-true");//No I18N
                            LOGGER.log(Level.INFO,"the command to start is revert:"+cmds);
                            Collector.closeChannels();
                            new Thread(new RunCmd(cmds,new File(System.getProperty("user.dir")).getCanonicalPath())).start();//No I18N
                            Thread.sleep(10*1000);
                            System.exit(1);
                        }
                        else
                        {
                            System.exit(127);
                        }
                    }
                    else if(buildStatus==NFAEEConstants.INVALID_COLLECTOR)
                    {
                        // An invalid collector only clears the flag; the check below then marks it
                        // disconnected and returns.
                        NFAEEConstants.isCompatible=false;
                    }
                    else
                    {
                        /* Downlaod PPM Patch. */
                        LOGGER.info("Got the BuildStatus as" + buildStatus);
                        // Every status not matched above is handled as a pending upgrade, and the
                        // response body is read as the patch file.
                        NFAEEConstants.isCompatible = false;
                        if (!isPPMDownloaded) {
                            InputStream is = null;
                            FileOutputStream fout = null;
                            try {
                                is = connection.getInputStream();
                                String filename = "patch.ppm";
                                String ppmDir = NFAEEConstants.TEMP_DIRECTORY + File.separator + "patch";
                                File ppmDFile = new File(ppmDir);
                                if (!ppmDFile.exists()) {
                                    // mkdir creates only the last directory, so TEMP_DIRECTORY
                                    // must already exist or the FileOutputStream below throws and
                                    // the error is printed.
                                    ppmDFile.mkdir();
                                }
                                String ppmfile = ppmDir + File.separator + filename;
                                fout = new FileOutputStream(ppmfile);

                                // Copies the body in 256-byte chunks until read returns -1,
                                // flushing after each chunk.
                                byte[] bytes = new byte[256];
                                int len = 0;
                                while((len = is.read(bytes)) != -1 ) {
                                    fout.write(bytes,0,len);
                                    fout.flush();
                                }
                                is.close();
                                // Set only after the copy loop finishes, so a failed copy leaves
                                // it false and the next call downloads again.
                                isPPMDownloaded = true;
                            } catch (Exception e) {
                                // Download errors are printed but do not stop the verifier step,
                                // which still runs against whatever file is at the path.
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (fout != null) {
                                        fout.close();
                                    }
                                    if (is != null) {
                                        is.close();
                                    }
                                } catch (Exception ignore) {

                                }
                            }
                        }
                        LOGGER.log(Level.INFO, "BuildCheckRequestor.checkBuildCompatibility() :: isPPMDownloaded :: {0}", isPPMDownloaded);
                        LOGGER.log(Level.INFO, "BuildCheckRequestor.checkBuildCompatibility() :: Going to download patch verifiers for smart upgrade.");
                        // Must name the same file written above, ppmDir plus patch.ppm.
                        String PPMFilePath = NFAEEConstants.TEMP_DIRECTORY + File.separator + "patch" + File.separator + "patch.ppm";
                        // Only a true result launches the update. A false result logs an error and
                        // falls through to the check below, which marks the collector
                        // disconnected.
                        if (EEPatchVerificationUtil.getInstance().downloadPatchVerifiers(2,PPMFilePath)) {
                            LOGGER.log(Level.INFO, "BuildCheckRequestor.checkBuildCompatibility() :: Downloaded patch verifiers for smart upgrade.");
                            if(startingAsService !=null)
                            {
                                String OS=System.getProperty("os.name");//No I18N
                                ArrayList<String> cmds=new ArrayList<String>();
                                cmds.add( (OS.equalsIgnoreCase("LINUX")) ?FileConstants.NFA_UPGRADE_SUM_SH :FileConstants.NFA_UPGRADE_SUM_BAT);//No I18N
                                cmds.add("-update");//No I18N
                                cmds.add("-true");//No I18N
                                LOGGER.log(Level.INFO,"the command to start is update:"+cmds);
                                Collector.closeChannels();
                                new Thread(new RunCmd(cmds,new File(System.getProperty("user.dir")).getCanonicalPath())).start();//No I18N
                                LOGGER.log(Level.INFO,"the command to start is update:"+cmds);
                                // Waits five seconds for the update script before exiting with 1.
                                // Without the service property it exits with 128.
                                Thread.sleep(5*1000);
                                System.exit(1);
                            }
                            else
                            {
                                System.exit(128);
                            }
                        } else {
                            LOGGER.log(Level.SEVERE, "BuildCheckRequestor.checkBuildCompatibility() :: Unable to download patch verifiers smart upgrade. Hence returning without upgrade.");
                        }
                    }
                    // Both branches return. Only the COMPATIBLE branch leaves isCompatible true; a
                    // verdict that did not exit the JVM ends the loop.
                    if(NFAEEConstants.isCompatible==false)
                    {
                        NFAEEUtil.setIsConnected(false);
                        return;
                    }
                    else
                    {
                        LOGGER.info("I am Compatible");//No I18N
                        NFAEEUtil.setIsConnected(true);
                        return;
                    }
                }
                else
                {
                    // No IS_COMPATIBLE header means no verdict yet, so wait the runtime-config
                    // interval and send a new request.
                    threadSleep(NFAEEConstants.runTimeConfFetchInterval);
                }
            }
            catch(ConnectException e)
            {
                // ConnectException and NoRouteToHostException are subclasses of SocketException,
                // so they must be caught before it. All three mark the collector disconnected and
                // retry after the interval.
                NFAEEUtil.setIsConnected(false);
                LOGGER.severe("Couldn't contact BuildNoServlet");
                threadSleep(NFAEEConstants.runTimeConfFetchInterval);
            }
            catch(NoRouteToHostException e)
            {
                NFAEEUtil.setIsConnected(false);
                LOGGER.severe("Couldn't contact BuildNoServlet"); // No I18N
                threadSleep(NFAEEConstants.runTimeConfFetchInterval);
            }
            catch(SocketException se)
            {
                NFAEEUtil.setIsConnected(false);
                LOGGER.severe("Couldn't contact BuildNoServlet");
                threadSleep(NFAEEConstants.runTimeConfFetchInterval);
            }
            catch(Exception ex)
            {
                // Any other failure, including a bad header number or a failed revert write,
                // sleeps once and then ends the method without retrying.
                NFAEEUtil.setIsConnected(false);
                ex.printStackTrace();
                LOGGER.severe(" Unable to Connect to Reporting Server. Please check whether Reporting server is running or not?");
                threadSleep(NFAEEConstants.runTimeConfFetchInterval);
                return;
            }
            finally
            {
                // Runs before each new loop pass and before every return, but not on the
                // System.exit paths.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
    /**
     * The interrupt is swallowed and the flag is cleared, so interrupting the thread does not stop
     * the retry loop.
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
     * The delta is only logged when it lies strictly inside deltaTime plus or minus deltaLimit.
     * For example, with deltaTime 1000 and deltaLimit 500, 1200 is kept as is, while 1500, sitting
     * on the bound, is passed to updateDelta. The time zone is updated only when it is non-null
     * and differs from csTZone.
     */
    private void setCSTZone(String tzone,long delta_Time)
    {
        LOGGER.info("Time Zone of CS is set to "+tzone);//No I18N

        if((delta_Time<NFAEEConstants.deltaTime+NFAEEConstants.deltaLimit) && (delta_Time>NFAEEConstants.deltaTime-NFAEEConstants.deltaLimit))
        {
            LOGGER.info("The DeltaTime Obtained is:"+delta_Time);
        }
        else
        {
            NFAEEUtil.getInstance().updateDelta(delta_Time);
            LOGGER.info("The DeltaTime Obtained is:"+delta_Time);
        }
        if(tzone!=null && (!tzone.equals(NFAEEConstants.csTZone)))
        {
            LOGGER.info("Setting time zone to "+tzone+" old Time Zone is"+NFAEEConstants.csTZone);//No I18N
            NFAEEUtil.getInstance().updateCSTZone(tzone);
        }
    }

}
