/*
 * Sets up a Central Server in its own JVM with a licence file, a one-second collector check and
 * two seed rows, and restarts it. A Collector is then started in this JVM, joined to it, with its
 * own probe interval raised to 900000. Tests either call the Collector's requestors
 * (BuildCheckRequestor, ConfRequestor, FosRequestor and the update form of NFAEEInitialize) and
 * compare both databases, or call the Central Server's servlets and API over HTTPS.
 * APIServlet.getReceivedRequests lists the API requests recorded in this JVM, which shows what the
 * Central Server passed on to the Collector. Every test shares the one pair of servers and the
 * rows earlier tests left.
 */
package com.adventnet.nfaee.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.me.opmanager.server.api.APIServlet;
import com.adventnet.mfw.Starter;
import com.adventnet.nfaee.TestInstallation;
import com.adventnet.nfaee.util.ConfigurationObject;
import com.adventnet.nfaee.util.NFAEEConstants;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Central Server in a JVM of its own and a Collector in this one, started as the README starts them: the
 * Collector registers, checks its build and polls the runtime configuration of the Central Server, and the
 * Central Server routes requests to it.
 */
public class CollectorRegistrationTest {

    /**
     * The licence text the Central Server holds in lib; the Collector's downloaded licence file
     * must have the same text.
     */
    private static final String LICENCE = "<License><Edition>Free</Edition></License>";

    private static TestInstallation cs;
    private static TestInstallation coll;

    @BeforeClass
    public static void startCentralServerAndCollector() throws Exception {
        cs = TestInstallation.create("registration-cs", 1);
        // the Central Server checks its collectors every second: one that is silent for three seconds is down
        TestInstallation.replace(new File(cs.home, "conf/NFAEE/NFAEEParameterCatalog.xml"), "PVALUE=\"60000\"", "PVALUE=\"1000\"");
        // The licence file is in place before the first start.
        new File(cs.home, "lib").mkdirs();
        Files.write(new File(cs.home, "lib/AdventNetLicense.xml").toPath(), LICENCE.getBytes(StandardCharsets.UTF_8));
        cs.startInOwnJvm();
        // IP group 77 is inserted while the Central Server runs; the Collector must load it at
        // registration.
        cs.execute("INSERT INTO IPGroups VALUES (77)");
        // a router in the range of the first collector, known to the Central Server when it starts again
        cs.execute("INSERT INTO NetFlow_Router (ROUTER_ID, ROUTER_IP) VALUES (50001, '10.2.2.1')");
        // The restart makes the Central Server come up with router 50001 already in its database.
        cs.stop();
        cs.startInOwnJvm();
        coll = TestInstallation.create("registration-coll", 2);
        // The Collector's interval of 600000 becomes 900000, which the first test reads back as
        // probeTimerInterval.
        TestInstallation.replace(new File(coll.home, "conf/NFAEE/NFAEEParameterCatalog.xml"), "PVALUE=\"600000\"", "PVALUE=\"900000\"");
        coll.joinCentralServer(cs);
        coll.useInThisJvm();
        Starter.start();
    }

    @AfterClass
    public static void stopAll() throws Exception {
        Starter.stop();
        cs.stop();
    }

    /**
     * The ID the Central Server gave this Collector at registration.
     */
    private static int collID() {
        return NFAEEConstants.collDetails.getCollID();
    }

    @Test
    public void collectorIsRegisteredInBothDatabasesAndLoadsTheDefaultConfiguration() throws Exception {
        assertTrue(collID() > 0);
        Object uniqueID = coll.queryValue("SELECT UNIQUE_ID FROM Collector_Properties WHERE COLLECTOR_ID = " + collID());
        assertNotNull(uniqueID);
        assertEquals(uniqueID, cs.queryValue("SELECT UNIQUE_ID FROM Collector_Properties WHERE COLLECTOR_ID = " + collID()));
        // Router IDs of a collector start at 50000 times its ID. For collector 1 that is 50000, so
        // the seeded router 50001 falls in its range.
        assertEquals(50000 * collID(), cs.queryValue("SELECT ROUTER_START_ID FROM Collector_Properties WHERE COLLECTOR_ID = " + collID()));
        assertEquals(77, coll.queryValue("SELECT IP_GROUP_ID FROM IPGroups"));
        // the Collector sends its configuration at the interval of its parameter catalog
        assertEquals(900000L, NFAEEConstants.probeTimerInterval);
    }

    @Test
    public void registrationWithAWrongInstallationKeyIsRefused() throws Exception {
        // A registration call with the current build but an authKey that is not the installation
        // key.
        HttpURLConnection conn = cs.open("/servlets/NFADEConfServlet?COLL_BUILD_NUMBER=" + NFAEEConstants.buildNumber
                + "&COLLECTOR_NAME=intruder&COLLECTOR_IP=localhost&IS_HTTP=false&WEB_PORT=1&HAS_PROXY=false&DELTA_VAL=0");
        conn.setRequestMethod("POST");
        conn.setRequestProperty("authKey", "not-the-key");
        assertEquals(200, conn.getResponseCode());
        // The servlet still answers 200, marks the request as not authenticated and stores no
        // collector named intruder.
        assertEquals("false", conn.getHeaderField("IS_AUTHENTICATED_REQ"));
        assertEquals(0L, cs.queryValue("SELECT count(*) FROM Collector_Properties WHERE COLLECTOR_NAME = 'intruder'"));
    }

    @Test
    public void buildCheckOfTheSameBuildIsCompatibleAndStoresTheCentralServerClock() throws Exception {
        // A build check with the Collector's own build is compatible and stores the Central
        // Server's time zone. Both JVMs run on this machine, so it equals this JVM's default.
        BuildCheckRequestor.getInstance().checkBuildCompatibility();
        assertTrue(NFAEEConstants.isCompatible);
        assertEquals(java.util.TimeZone.getDefault().getID(), coll.queryValue("SELECT CS_TZONE FROM NFAEE_Properties"));
    }

    @Test
    public void configurationMadeOnTheCentralServerIsReplayedOnTheCollector() throws Exception {
        // A POST with sendConf=true is recorded on the Central Server in ConfMetaTable.
        HttpURLConnection conn = cs.open("/api/json/admin/rebrandOpManager?sendConf=true&ApplyConfTo=All&collOpt=-1&brand=Acme");
        conn.setRequestMethod("POST");
        assertEquals(200, conn.getResponseCode());
        Object confID = cs.queryValue("SELECT max(ID) FROM ConfMetaTable");
        assertNotNull(confID);
        // One getDetails poll on the Collector fetches the recorded call and replays it against
        // the Collector's own API. The Collector then stores that conf ID as LAST_CONF_ID.
        NFAEEInitialize.getInstance().getUpdateFormInst().getDetails();
        JSONObject replayed = null;
        // The last received request with the replayed path is kept.
        for (JSONObject received : APIServlet.getReceivedRequests()) {
            if (received.getString("path").equals("/api/json/admin/rebrandOpManager")) {
                replayed = received;
            }
        }
        assertNotNull(replayed);
        assertEquals("Acme", replayed.getJSONObject("parameters").getJSONArray("brand").getString(0));
        assertEquals(confID, coll.queryValue("SELECT LAST_CONF_ID FROM NFAEE_Properties"));
    }

    /**
     * Posts a build number to NFADEBuildNoServlet as this Collector, identified by its ID and
     * unique ID in headers; the caller reads IS_COMPATIBLE from the answer.
     */
    private static HttpURLConnection buildCheck(long buildNumber) throws Exception {
        HttpURLConnection conn = cs.open("/servlets/NFADEBuildNoServlet");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("COLLECTOR_ID", String.valueOf(collID()));
        conn.setRequestProperty("UNIQUE_ID", NFAEEConstants.collDetails.getUniqueID());
        conn.getOutputStream().write(("COLL_BUILD_NUMBER=" + buildNumber).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, conn.getResponseCode());
        return conn;
    }

    @Test
    public void buildCheckOfAnotherBuildIsIncompatible() throws Exception {
        // A newer build than the Central Server's gets 2, and the same build gets 0.
        assertEquals("2", buildCheck(NFAEEConstants.buildNumber + 1).getHeaderField("IS_COMPATIBLE"));
        // an older collector is told to upgrade only when the Central Server holds an upgrade pack
        assertEquals("3", buildCheck(NFAEEConstants.buildNumber - 1).getHeaderField("IS_COMPATIBLE"));
        assertEquals("0", buildCheck(NFAEEConstants.buildNumber).getHeaderField("IS_COMPATIBLE"));
    }

    @Test
    public void regeneratedApiKeyAndUniqueIDKeepTheCollectorAdmitted() throws Exception {
        // After regeneration, the API key matches on both sides and the unique IDs still match. A
        // build check as this Collector still returns 0.
        new ConfRequestor().regenerateApiKey(true);
        String where = " FROM Collector_Properties WHERE COLLECTOR_ID = " + collID();
        assertEquals(NFAEEConstants.collDetails.getApiKey(), cs.queryValue("SELECT APIKEY" + where));
        assertEquals(cs.queryValue("SELECT APIKEY" + where), coll.queryValue("SELECT APIKEY" + where));
        assertEquals(cs.queryValue("SELECT UNIQUE_ID" + where), coll.queryValue("SELECT UNIQUE_ID" + where));
        assertEquals("0", buildCheck(NFAEEConstants.buildNumber).getHeaderField("IS_COMPATIBLE"));
    }

    @Test
    public void groupConfigurationAndLicenceFileReachTheCollector() throws Exception {
        // Group 5 and its criteria exist only on the Central Server until updateGroupConf copies
        // them into the Collector's tables.
        cs.execute("INSERT INTO GroupInfo VALUES (5, 'Core', 'core routers', 1)");
        cs.execute("INSERT INTO GroupCriteriaMap (GROUP_ID, ROUTER_NAME, START_ADDR, END_ADDR, NETMASK, ISINCLUDE)"
                + " VALUES (5, 'edge', 'a', 'b', 'c', 'true')");
        ConfRequestor.updateGroupConf();
        assertEquals("Core", coll.queryValue("SELECT GROUP_NAME FROM GroupInfo WHERE GROUP_ID = 5"));
        assertEquals("edge", coll.queryValue("SELECT ROUTER_NAME FROM GroupCriteriaMap WHERE GROUP_ID = 5"));

        // The bin/license folder is created before getLicense, which returns the path of the
        // licence file it wrote.
        new File(coll.home, "bin/license").mkdirs();
        String licenceFile = new ConfRequestor().getLicense();
        assertEquals(LICENCE, TestInstallation.read(new File(licenceFile)));
    }

    @Test
    public void acrossProbeSyncWithoutLinkDownAlertsClearsTheCollectorsOldOnes() throws Exception {
        // A link-down alert row (3, 1234) exists only on the Collector.
        coll.execute("INSERT INTO LinkDownAlertToDevice VALUES (3, 1234)");
        // After the sync, the highest INTERFACE_ID is -99, so row 1234 has been cleared.
        assertEquals("nfade.audit.Collector.syncSucess", new ConfRequestor().getDefaultDetails(true));
        assertEquals(-99, coll.queryValue("SELECT max(INTERFACE_ID) FROM LinkDownAlertToDevice"));
    }

    @Test
    public void failOverVirtualIPIsStoredWhenReachableAndRaisesAnAlarmWhenNot() throws Exception {
        // host.properties is rewritten twice with failover settings and restored in finally, so
        // later tests see the original text.
        File settings = new File(coll.home, "conf/host.properties");
        String before = TestInstallation.read(settings);
        String reachable = InetAddress.getLoopbackAddress().getHostAddress();
        try {
            // Names under .invalid never resolve, so checkFos cannot reach the virtual IP and the
            // Central Server's Failover Service Alarm goes to severity 1.
            Files.write(settings.toPath(), (before + "\nfos.enabled=true\nfos.virtualIP=nfaee-unreachable.invalid\n").getBytes(StandardCharsets.UTF_8));
            FosRequestor.getInstance().checkFos();
            assertEquals(1, cs.queryValue("SELECT SEVERITY FROM Alert WHERE ENTITY = 'Failover Service Alarm'"));
            // With the loopback address reachable, the Central Server stores it as the collector's
            // IP and the alarm goes to severity 5.
            Files.write(settings.toPath(), (before + "\nfos.enabled=true\nfos.virtualIP=" + reachable + "\n").getBytes(StandardCharsets.UTF_8));
            FosRequestor.getInstance().checkFos();
        }
        finally {
            Files.write(settings.toPath(), before.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(reachable, cs.queryValue("SELECT COLLECTOR_IP FROM Collector_Server_Info WHERE COLLECTOR_ID = " + collID()));
        assertEquals(5, cs.queryValue("SELECT SEVERITY FROM Alert WHERE ENTITY = 'Failover Service Alarm'"));
    }

    /**
     * Polls this collector's status alert on the Central Server every 200 ms for up to 15 s until
     * it has the given severity, then returns the last value read.
     */
    private static Object waitForCollectorStatus(int severity) throws Exception {
        String sql = "SELECT SEVERITY FROM Alert WHERE ENTITY = 'Collector_Status_" + collID() + "'";
        long until = System.currentTimeMillis() + 15000;
        while (!Integer.valueOf(severity).equals(cs.queryValue(sql)) && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        return cs.queryValue(sql);
    }

    @Test
    public void collectorThatStopsPollingIsMarkedDownAndUpWhenItReturns() throws Exception {
        // The Central Server checks every second, while the Collector polls only every 900000 ms,
        // so it is first marked down (1). One getDetails poll brings it back to 5.
        assertEquals(1, waitForCollectorStatus(1));
        NFAEEInitialize.getInstance().getUpdateFormInst().getDetails();
        assertEquals(5, waitForCollectorStatus(5));
    }

    @Test
    public void usersAndRolesOfTheCentralServerLandOnTheCollector() throws Exception {
        // A role is added on the Central Server.
        cs.execute("INSERT INTO AaaRole (NAME, PERMISSIONS) VALUES ('Auditor', '[\"view\"]')");
        // User alice gets the role in one statement: the WITH chain inserts the user, login and
        // account in turn, each step using the ID returned by the previous one.
        cs.execute("WITH u AS (INSERT INTO AaaUser (FIRST_NAME) VALUES ('alice') RETURNING USER_ID),"
                + " l AS (INSERT INTO AaaLogin (USER_ID, NAME) SELECT USER_ID, 'alice' FROM u RETURNING LOGIN_ID),"
                + " a AS (INSERT INTO AaaAccount (LOGIN_ID) SELECT LOGIN_ID FROM l RETURNING ACCOUNT_ID)"
                + " INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ACCOUNT_ID, (SELECT ROLE_ID FROM AaaRole WHERE NAME = 'Auditor') FROM a");
        ConfRequestor.updateUserDetails();
        // On the Collector, role and login names carry the NOC\ prefix; the Java literal doubles
        // the backslash to put a single one into the SQL.
        assertEquals("[\"view\"]", coll.queryValue("SELECT PERMISSIONS FROM AaaRole WHERE NAME = 'NOC\\Auditor'"));
        assertEquals(1L, coll.queryValue("SELECT count(*) FROM AaaLogin WHERE NAME = 'NOC\\alice'"));

        // A role operation is built by hand with the addRole URI, array-valued form parameters and
        // the roleMgmt and Add attributes. doSubmit applies it on the Collector, which then holds
        // NOC\Planner.
        ConfigurationObject addRole = new ConfigurationObject();
        addRole.setURI("/api/json/admin/addRole");
        addRole.setMethod("POST");
        HashMap<String, Object> form = new HashMap<>();
        form.put("roleName", new String[] {"Planner"});
        form.put("permissions", new String[] {"[\"edit\"]"});
        addRole.setFormParams(form);
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("ApplyConfTo", "roleMgmt");
        attributes.put("NFADECSRoleOperation", "Add");
        addRole.setAttributeVal(attributes);
        NFAEEInitialize.getInstance().getUpdateFormInst().doSubmit(addRole);
        assertEquals("[\"edit\"]", coll.queryValue("SELECT PERMISSIONS FROM AaaRole WHERE NAME = 'NOC\\Planner'"));
    }

    @Test
    public void requestForACollectorIsAnsweredByTheCollector() throws Exception {
        // A collOpt of this Collector's ID makes the Central Server forward the call. The
        // Collector's API echoes path, parameters and headers, which show reqFrm=CServ and this
        // Collector's API key.
        HttpURLConnection conn = cs.open("/api/json/nfa/device/listDevices?collOpt=" + collID() + "&view=all");
        assertEquals(200, conn.getResponseCode());
        JSONObject answer = new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("/api/json/nfa/device/listDevices", answer.getString("path"));
        assertEquals("all", answer.getJSONObject("parameters").getJSONArray("view").getString(0));
        assertEquals("CServ", answer.getJSONObject("headers").getString("reqFrm"));
        assertEquals(NFAEEConstants.collDetails.getApiKey(), answer.getJSONObject("headers").getString("apiKey"));

        // by a router's IP and by a router (category 2) of the collector
        cs.execute("INSERT INTO Router_CollectorMap VALUES (50001, " + collID() + ")");
        // Router 50001, now mapped to this collector, is found both by its IP and by category 2
        // with its DeviceID.
        for (String byRouter : new String[] {"ip=10.2.2.1", "category=2&DeviceID=50001"}) {
            HttpURLConnection routed = cs.open("/api/json/nfa/device/listDevices?" + byRouter);
            JSONObject routedAnswer = new JSONObject(new String(routed.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(NFAEEConstants.collDetails.getApiKey(), routedAnswer.getJSONObject("headers").getString("apiKey"));
        }

        int received = APIServlet.getReceivedRequests().size();
        // An unknown collector ID and an unknown IP each get an empty 200 answer.
        for (String unknownDevice : new String[] {"collOpt=999", "ip=10.9.9.9"}) {
            HttpURLConnection unknown = cs.open("/api/json/nfa/device/listDevices?" + unknownDevice);
            assertEquals(200, unknown.getResponseCode());
            assertEquals(0, unknown.getInputStream().readAllBytes().length);
        }
        // The request count is unchanged, so nothing was forwarded to the Collector.
        assertEquals(received, APIServlet.getReceivedRequests().size());
    }
}
