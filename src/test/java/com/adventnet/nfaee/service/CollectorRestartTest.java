/*
 * Restarts a Central Server and a registered Collector, each in its own JVM, and checks what
 * survives the restarts. Setup starts the Central Server, joins the Collector to it and then
 * starts the Collector. The test reads the Collector's IDs and the server's build number, then
 * stops both. It brings the server back alone, then the Collector, and checks the registration on
 * each step. Last, it restarts the Collector with a build one higher and expects it to exit and
 * call the upgrade script with revert arguments.
 */
package com.adventnet.nfaee.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.nfaee.TestInstallation;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Central Server and a Collector, each in a JVM of its own, restarted: both keep the registration, and a
 * Collector that comes back with a newer build is told to revert and runs the host's upgrade script.
 */
public class CollectorRestartTest {

    /**
     * Shared by setup, teardown and the test; the test itself stops and restarts both
     * installations.
     */
    private static TestInstallation cs;
    private static TestInstallation coll;

    @BeforeClass
    public static void registerACollector() throws Exception {
        cs = TestInstallation.create("restart-cs", 1).startInOwnJvm();
        // The Collector is joined to the already running Central Server before its first start.
        coll = TestInstallation.create("restart-coll", 2);
        coll.joinCentralServer(cs);
        coll.startInOwnJvm();
    }

    @AfterClass
    public static void stopAll() throws Exception {
        // Stops in the reverse of the start order.
        coll.stop();
        cs.stop();
    }

    /**
     * Posts a build check the way a Collector would: the IDs go in request headers, the build
     * number in a COLLECTOR_BUILD body, and the verdict comes back in the IS_COMPATIBLE header.
     * Reading that header is what sends the request. String.valueOf turns a null ID into the text
     * "null".
     */
    private static String buildCheck(Object collID, Object uniqueID, int buildNumber) throws Exception {
        HttpURLConnection conn = cs.open("/servlets/NFADEBuildNoServlet");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("COLLECTOR_ID", String.valueOf(collID));
        conn.setRequestProperty("UNIQUE_ID", String.valueOf(uniqueID));
        conn.getOutputStream().write(("COLL_BUILD_NUMBER=" + buildNumber).getBytes(StandardCharsets.UTF_8));
        return conn.getHeaderField("IS_COMPATIBLE");
    }

    @Test
    public void restartsKeepTheRegistrationAndANewerCollectorReverts() throws Exception {
        // Only positive IDs count as registered collectors.
        String registered = "SELECT COLLECTOR_ID FROM Collector_Properties WHERE COLLECTOR_ID > 0";
        Object collID = coll.queryValue(registered);
        Object uniqueID = coll.queryValue("SELECT UNIQUE_ID FROM Collector_Properties WHERE COLLECTOR_ID = " + collID);
        // (?s) lets .* span lines, so the whole file collapses to the digits after BUILD_NUMBER=;
        // with greedy .* the last such entry wins. For example, a file holding BUILD_NUMBER=12345
        // among other lines yields 12345.
        int build = Integer.parseInt(TestInstallation.read(new File(cs.home, "html/About.properties")).replaceAll("(?s).*BUILD_NUMBER=(\\d+).*", "$1"));

        coll.stop();
        cs.stop();
        // The Central Server restarts while the Collector is down, so the registration can only
        // come from the server's own store. Its log must report cold start false. A build check
        // with the saved IDs at the server's own build must answer "0", whereas an unknown
        // collector gets "3".
        cs.startInOwnJvm();
        assertTrue(TestInstallation.read(new File(cs.home, "server.log")).contains("cold start false"));
        assertEquals("0", buildCheck(collID, uniqueID, build));
        coll.startInOwnJvm();
        // After the Collector restarts, it keeps the same ID and each side holds exactly one
        // registered collector, so no restart made a duplicate.
        assertEquals(collID, coll.queryValue(registered));
        assertEquals(1L, coll.queryValue("SELECT count(*) FROM Collector_Properties WHERE COLLECTOR_ID > 0"));
        assertEquals(1L, cs.queryValue("SELECT count(*) FROM Collector_Properties WHERE COLLECTOR_ID > 0"));

        coll.stop();
        // Raising only the Collector's build by one makes it newer than the Central Server.
        TestInstallation.replace(new File(coll.home, "html/About.properties"), "BUILD_NUMBER=\\d+", "BUILD_NUMBER=" + (build + 1));
        coll.startInOwnJvm("-DstartingAsService=true");
        // Started as a service with the newer build, the Collector must exit with status 1 within
        // 120 seconds, and its upgrade log must show the revert call.
        assertEquals(1, coll.waitForExit(120));
        assertTrue(TestInstallation.read(new File(coll.home, "logs/upgrade.log")).contains("-revert -true"));
    }
}
