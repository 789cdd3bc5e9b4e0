/*
 * Answers a collector's build-number check on the reporting server by comparing the collector's
 * build, and for equal builds its patch level, with this server's. The verdict goes back in the
 * IS_COMPATIBLE header together with the server's time zone and a DELTA_TIME value. A collector
 * that needs a patch also gets a file streamed in the body, and one with a newer build gets a
 * REVERTED_VERSION header. Each verdict for a known collector also updates the shared down and
 * incompatible collector sets and the collector's state through updateCollectorStatus.
 */
package com.adventnet.nfaee.servlet;

import com.adventnet.me.opmanager.server.util.PatchVersionChecker;
import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BuildNoServlet extends HttpServlet
{

    private static final Logger LOGGER = Logger.getLogger(BuildNoServlet.class.getName());

    /**
     * Request parameter names that are read only when the collector's build equals this server's,
     * to compare patch levels.
     */
    public static final String PATCHVERSION = "patchVersion";
    public static final String ISSUEIDS = "issueIds";

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet
     * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // Off a reporting server the request returns with no headers set at all, so the caller
        // gets no IS_COMPATIBLE value.
        if (!NFAEEUtil.getInstance().isReportingServer())
        {
            return;
        }
        try
        {
            // Servlet threads are pooled, so clearing the thread-local first keeps values left by
            // an earlier request on this thread out of this one.
            NFAEEThreadLocal.remove();
            String collid = request.getHeader("COLLECTOR_ID");
            String uniqID = request.getHeader("UNIQUE_ID");
            String collbuildNum = request.getParameter("COLL_BUILD_NUMBER");
            // An unrecognised id/unique-id pair gets only the IS_COMPATIBLE header and returns
            // early, without the time zone or DELTA_TIME headers.
            if (!ServletUtil.getInstance().isValidCollector(collid, uniqID))
            {
                response.addIntHeader("IS_COMPATIBLE", NFAEEConstants.INVALID_COLLECTOR);
                LOGGER.log(Level.INFO, "BuildNoServlet..!! Incompatible collector request is orginated for CollectorId {0}", collid);
                return;
            }
            LOGGER.log(Level.INFO, "The BuildNumber of CentralServer:{0} The CollectorId {1} has a BuildNumber {2}",
                    new Object[]
                            { NFAEEConstants.buildNumber, collid, collbuildNum });
            // Starts as COMPATIBLE and is overwritten in every branch below.
            long isCompatible = NFAEEConstants.COMPATIBLE;
            // A non-numeric COLLECTOR_ID throws NumberFormatException here, which the catch at the
            // end turns into an IOException.
            CollectorDetails collDet = CollectorDetails.getCollDetails(Long.parseLong(collid));
            if(collDet == null)
            {
                LOGGER.log(Level.INFO, "The Collector ID = {0} is not found so Incompatible", collid);
                isCompatible = NFAEEConstants.INVALID_COLLECTOR;
            }
            else
            {
                // The time of the last check is recorded only for collectors known to
                // CollectorDetails.
                NFAEEConstants.oneMinuteHash.put(collid, System.currentTimeMillis());
                // A missing COLL_BUILD_NUMBER fails to parse and ends in the IOException. Example:
                // with a server build of 12000 and a collector build of 11900, this branch runs.
                if (NFAEEConstants.buildNumber > Long.parseLong(collbuildNum))
                { //if Central is newer
                    LOGGER.log(Level.INFO, "the collector {0} build no is incompatible {1}", new Object[]
                            { collid, collbuildNum });
                    // Without a latest patch file there is nothing to send, so an older collector
                    // is reported as an invalid collector instead of as needing a patch.
                    if (NFAEEConstants.latestPPM != null)
                    {
                        isCompatible = NFAEEConstants.NEEDS_PATCH;
                    }
                    else
                    {
                        isCompatible = NFAEEConstants.INVALID_COLLECTOR;
                    }
                    updateCollectorStatus(collid, collDet, false);
                }
                else if (NFAEEConstants.buildNumber < Long.parseLong(collbuildNum))
                { //if probe is newer
                    LOGGER.log(Level.INFO, "The Collector ID ={0} has a higher BuildNumber:{1}", new Object[]
                            { collid, collbuildNum });
                    isCompatible = NFAEEConstants.HIGHER_VERSION;
                    updateCollectorStatus(collid, collDet, false);
                }
                else
                { //central and probe build is same
                    String probePatchVersion = request.getParameter(PATCHVERSION);
                    String probeIssueIds = request.getParameter(ISSUEIDS);
                    LOGGER.log(Level.INFO, "Central PatchVersion:{0}, IssueIds:{1}", new Object[]
                            { NFAEEConstants.servicePackVersion, PatchVersionChecker.getInstance().getCustomPatchIssueIDs() });
                    LOGGER.log(Level.INFO, "CollecorId :{0}, collectorPatchVersion:{1}, collectorIssueIds:{2}", new Object[]
                            { collid, probePatchVersion, probeIssueIds });
                    // Only this branch can end in COMPATIBLE. That call to updateCollectorStatus
                    // clears the collector from the shared sets and fetches its certificate.
                    if (PatchVersionChecker.getInstance().checkforCustomPatch(NFAEEConstants.servicePackVersion, probePatchVersion,
                            collid, probeIssueIds))
                    { //collector still needs the custom patch
                        LOGGER.log(Level.INFO, "the Collector {0} build is compatible, But need to apply custom patch (QPM)", collid);
                        isCompatible = NFAEEConstants.NEEDS_PATCH;
                        updateCollectorStatus(collid, collDet, false);
                    }
                    else
                    {
                        LOGGER.log(Level.INFO, "the Collector {0} build is compatible", collid);
                        isCompatible = NFAEEConstants.COMPATIBLE;
                        updateCollectorStatus(collid, collDet, true);
                    }
                }
            }
            // Headers are added before any body is written because sendConfFile commits the
            // response, and headers added after that would be lost.
            response.addIntHeader("IS_COMPATIBLE", (int) isCompatible);
            response.addHeader("CSTZone", TimeZone.getDefault().getID());
            long delta_Time = 0;
            // Without DELTA_VAL the subtraction uses 0, so DELTA_TIME is just the current time in
            // milliseconds.
            if (request.getParameter("DELTA_VAL") != null)
            {
                delta_Time = Long.parseLong(request.getParameter("DELTA_VAL"));
            }
            LOGGER.log(Level.INFO, "deltaTime  is set to :" + delta_Time + " " + (System.currentTimeMillis() - delta_Time));
            // Example: if the current time is 1,000,000 ms and DELTA_VAL is 400,000, DELTA_TIME is
            // 600,000.
            response.addHeader("DELTA_TIME", String.valueOf(System.currentTimeMillis() - delta_Time));
            // The patch file is streamed as the response body and the stream is closed, so nothing
            // can be added to the response after this.
            if (isCompatible == NFAEEConstants.NEEDS_PATCH)
            {
                sendConfFile(request, response, NFAEEConstants.latestPPM);
                LOGGER.log(Level.INFO, " The PPM upgrade info is sent to collector {0} with file name {1} ", new Object[]
                        { collid, NFAEEConstants.latestPPM });
            }
            else if (isCompatible == NFAEEConstants.HIGHER_VERSION)
            {
                response.addHeader("REVERTED_VERSION", NFAEEConstants.revertedPPM);
                LOGGER.log(Level.INFO, " The PPM revert is sent to collector {0} ", new Object[]
                        { collid });
            }
        }
        catch (Exception ex)
        {
            // The original exception is printed here but not attached to the IOException that is
            // thrown.
            ex.printStackTrace();
            throw new IOException("Exception in BuildServlet");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.
     * http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        doPost(request, response);
    }

    /**
     * Streams the named file as a download in 512-byte chunks, flushing after each chunk, then
     * closes the response stream. Any failure, including a missing file, is rethrown as a
     * ServletException.
     */
    public void sendConfFile(HttpServletRequest request, HttpServletResponse response, String fileName) throws ServletException
    {
        BufferedOutputStream sout = null;
        FileInputStream bis = null;
        try
        {
            response.setContentType("application/x-download");
            long i = 0;
            byte bytes[] = new byte[512];
            sout = new BufferedOutputStream(response.getOutputStream());
            bis = new FileInputStream(fileName);
            sout.flush();
            while ((i = bis.read(bytes)) != -1)
            {
                sout.write(bytes, 0, (int) i);
                sout.flush();
            }
            sout.close();
            bis.close();
        }
        catch (Exception e)
        {
            LOGGER.info("there is a error while sending runtime conf");
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally
        {
            // Runs again after the normal closes, so the streams are also released when reading or
            // writing fails. Errors while closing are only logged.
            try
            {
                if (sout != null)
                {
                    sout.close();
                }
                if (bis != null)
                {
                    bis.close();
                }
            }
            catch (Exception e)
            {
                LOGGER.info("error while closing streams in RUNTIMECINF HANDLE");
            }
        }
    }

    /**
     * An incompatible collector is added to both shared sets and its state is set to disabled. A
     * compatible one is removed from both sets and its certificate is downloaded from its server
     * URL.
     */
    private void updateCollectorStatus(String id, CollectorDetails collDet, boolean compatible)
    {
        if (!compatible)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            dateFormat.format(date);
            NFAEEConstants.downCollectors.add(id);
            NFAEEConstants.inCompatibleCollectors.add(id);
            collDet.setState(CollectorDetails.collDisabled);
        }
        else
        {
            NFAEEConstants.downCollectors.remove(id);
            NFAEEConstants.inCompatibleCollectors.remove(id);
            // The details are looked up again here with the id parsed as an int, not through the
            // collDet argument.
            NFAEEUtil.getInstance().downloadCertificateFromProbe(CollectorDetails.getCollDetails(Integer.parseInt(id)).getServerURL() , id);
        }
    }
}
