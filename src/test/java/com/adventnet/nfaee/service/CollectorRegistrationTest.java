package com.adventnet.nfaee.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.me.opmanager.server.api.APIServlet;
import com.adventnet.mfw.Starter;
import com.adventnet.nfaee.TestInstallation;
import com.adventnet.nfaee.util.NFAEEConstants;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Central Server in a JVM of its own and a Collector in this one, started as the README starts them: the
 * Collector registers, checks its build and polls the runtime configuration of the Central Server.
 */
public class CollectorRegistrationTest {

    private static TestInstallation cs;
    private static TestInstallation coll;

    @BeforeClass
    public static void startCentralServerAndCollector() throws Exception {
        cs = TestInstallation.create("i3-cs", 1).startInOwnJvm();
        cs.execute("INSERT INTO IPGroups VALUES (77)");
        coll = TestInstallation.create("i3-coll", 2);
        coll.joinCentralServer(cs);
        coll.useInThisJvm();
        Starter.start();
    }

    @AfterClass
    public static void stopAll() throws Exception {
        Starter.stop();
        cs.stop();
    }

    private static int collID() {
        return NFAEEConstants.collDetails.getCollID();
    }

    @Test
    public void collectorIsRegisteredInBothDatabasesAndLoadsTheDefaultConfiguration() throws Exception {
        assertTrue(collID() > 0);
        Object uniqueID = coll.queryValue("SELECT UNIQUE_ID FROM Collector_Properties WHERE COLLECTOR_ID = " + collID());
        assertNotNull(uniqueID);
        assertEquals(uniqueID, cs.queryValue("SELECT UNIQUE_ID FROM Collector_Properties WHERE COLLECTOR_ID = " + collID()));
        assertEquals(50000 * collID(), cs.queryValue("SELECT ROUTER_START_ID FROM Collector_Properties WHERE COLLECTOR_ID = " + collID()));
        assertEquals(77, coll.queryValue("SELECT IP_GROUP_ID FROM IPGroups"));
    }

    @Test
    public void registrationWithAWrongInstallationKeyIsRefused() throws Exception {
        HttpURLConnection conn = cs.open("/servlets/NFADEConfServlet?COLL_BUILD_NUMBER=" + NFAEEConstants.buildNumber
                + "&COLLECTOR_NAME=intruder&COLLECTOR_IP=localhost&IS_HTTP=false&WEB_PORT=1&HAS_PROXY=false&DELTA_VAL=0");
        conn.setRequestMethod("POST");
        conn.setRequestProperty("authKey", "not-the-key");
        assertEquals(200, conn.getResponseCode());
        assertEquals("false", conn.getHeaderField("IS_AUTHENTICATED_REQ"));
        assertEquals(0L, cs.queryValue("SELECT count(*) FROM Collector_Properties WHERE COLLECTOR_NAME = 'intruder'"));
    }

    @Test
    public void buildCheckOfTheSameBuildIsCompatibleAndStoresTheCentralServerClock() throws Exception {
        BuildCheckRequestor.getInstance().checkBuildCompatibility();
        assertTrue(NFAEEConstants.isCompatible);
        assertEquals(java.util.TimeZone.getDefault().getID(), coll.queryValue("SELECT CS_TZONE FROM NFAEE_Properties"));
    }

    @Test
    public void configurationMadeOnTheCentralServerIsReplayedOnTheCollector() throws Exception {
        HttpURLConnection conn = cs.open("/api/json/admin/rebrandOpManager?sendConf=true&ApplyConfTo=All&collOpt=-1&brand=Acme");
        conn.setRequestMethod("POST");
        assertEquals(200, conn.getResponseCode());
        Object confID = cs.queryValue("SELECT max(ID) FROM ConfMetaTable");
        assertNotNull(confID);
        NFAEEInitialize.getInstance().getUpdateFormInst().getDetails();
        JSONObject replayed = null;
        for (JSONObject received : APIServlet.getReceivedRequests()) {
            if (received.getString("path").equals("/api/json/admin/rebrandOpManager")) {
                replayed = received;
            }
        }
        assertNotNull(replayed);
        assertEquals("Acme", replayed.getJSONObject("parameters").getJSONArray("brand").getString(0));
        assertEquals(confID, coll.queryValue("SELECT LAST_CONF_ID FROM NFAEE_Properties"));
    }
}
