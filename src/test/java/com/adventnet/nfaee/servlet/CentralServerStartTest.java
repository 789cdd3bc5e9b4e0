/*
 * Starts a Central Server in this JVM from a fresh test installation and sends it a build check
 * from a collector that was never registered. The server must answer HTTP 200 with IS_COMPATIBLE
 * set to "3".
 */
package com.adventnet.nfaee.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.Starter;
import com.adventnet.nfaee.TestInstallation;
import com.adventnet.nfaee.util.NFAEEConstants;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A Central Server comes up from the template installation and answers its collectors' build check. */
public class CentralServerStartTest {

    private static TestInstallation cs;

    @BeforeClass
    public static void startCentralServer() throws Exception {
        // The installation is bound to this JVM before Starter.start, which must then report the
        // installation's port.
        cs = TestInstallation.create("cs-start", 1).useInThisJvm();
        assertEquals(cs.port, Starter.start());
    }

    @AfterClass
    public static void stopCentralServer() throws Exception {
        Starter.stop();
    }

    @Test
    public void buildCheckFromAnUnknownCollectorIsIncompatible() throws Exception {
        assertTrue(Starter.isStarted());
        HttpURLConnection conn = cs.open("/servlets/NFADEBuildNoServlet");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // The IDs match no registered collector, and the build number is this build's own, so the
        // build number cannot be why the check fails.
        conn.setRequestProperty("COLLECTOR_ID", "4711");
        conn.setRequestProperty("UNIQUE_ID", "not-registered");
        conn.getOutputStream().write(("COLL_BUILD_NUMBER=" + NFAEEConstants.buildNumber).getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request; the verdict is carried by a header, not by an error
        // status.
        assertEquals(200, conn.getResponseCode());
        assertEquals("3", conn.getHeaderField("IS_COMPATIBLE"));
    }
}
