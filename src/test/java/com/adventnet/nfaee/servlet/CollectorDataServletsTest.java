/*
 * Drives the Central Server's collector-facing servlets in this JVM the way a Collector would,
 * while a real Collector runs in its own JVM. Setup hands the Collector the server's installation
 * key and HTTPS port through its files, then starts it. It records the unique ID the server holds
 * for collector 1 and seeds one router, one interface and their collector map. Most tests post
 * Java-serialized objects through send. They then read either the server's tables or, by
 * reflection, the last entry of an in-memory list kept by an alert class. Other tests fetch the
 * old-configuration zip, replay a conf zip, refuse an unknown collector and proxy an API request
 * for a server user.
 */
package com.adventnet.nfaee.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.mfw.Starter;
import com.adventnet.netflow.flow.util.AggregatedAlertFilter;
import com.adventnet.netflow.flow.util.AlertGroupManager;
import com.adventnet.netflow.flow.util.InterfaceStatusUtil;
import com.adventnet.nfaee.TestInstallation;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.persistence.Row;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Central Server (this JVM) with a registered Collector (own JVM): the critical data the collector posts reaches
 * the Central Server's tables, alarms and alert recorders; data from an unknown collector is refused.
 */
public class CollectorDataServletsTest {

    private static TestInstallation cs;
    private static TestInstallation coll;
    /**
     * Unique ID the server holds for collector 1; every post in this class sends it.
     */
    private static String uniqueID;

    @BeforeClass
    public static void startCentralServerAndCollector() throws Exception {
        cs = TestInstallation.create("critdata-cs", 1).useInThisJvm();
        Starter.start();
        coll = TestInstallation.create("critdata-coll", 2);
        // The server's own row, ID -1, holds the key the Collector must present. It is written
        // into the Collector's properties before the Collector first starts.
        String key = (String) cs.queryValue("select UNIQUE_ID from Collector_Properties where COLLECTOR_ID = -1");
        TestInstallation.replace(new File(coll.home, "conf/NFAEE/Collector.properties"), "CENTRAL_INSTALLATION_KEY=.*", "CENTRAL_INSTALLATION_KEY=" + key);
        // Points the Collector's reporting-server entry at the port this Central Server listens
        // on.
        TestInstallation.replace(new File(coll.home, "conf/NFAEE/ReportingServerInfo.xml"), "HTTPS_PORT=\"\\d+\"", "HTTPS_PORT=\"" + cs.port + "\"");
        coll.startInOwnJvm();
        // Read only after the Collector has started, when its registration as collector 1 is
        // expected to exist.
        uniqueID = (String) cs.queryValue("select UNIQUE_ID from Collector_Properties where COLLECTOR_ID = 1");
        // RETURNING 1 gives the insert a result row, so it can go through queryValue.
        cs.queryValue("insert into NetFlow_Router (ROUTER_ID, ROUTER_IP) values (50001, '10.0.0.1') returning 1");
        cs.execute("insert into IDGen values (5000001)");
        cs.queryValue("insert into NetFlow_Interface (INTERFACE_ID, ROUTER_ID, STATE, SPEED) values (5000001, 50001, 0, 1000) returning 1");
        // Maps router 50001 to collector 1, the ID that send claims in every post.
        cs.queryValue("insert into Router_CollectorMap values (50001, 1) returning 1");
    }

    @AfterClass
    public static void stop() throws Exception {
        coll.stop();
        Starter.stop();
    }

    @Test
    public void alertsAreRecorded() throws Exception {
        // The timestamps go out as 1000 and 2000 ms and are recorded as the longs 1000L and 2000L.
        Timestamp start = new Timestamp(1000);
        Timestamp end = new Timestamp(2000);
        send("ALERT", map("Message", "high traffic", "EventRecord", map("PROFILE_ID", 7, "DEVICE_ID", 5000001, "START_TIME", start,
                "END_TIME", end, "SEVERITY", 1, "THRESHOLD_ID", 2, "COLLECTOR_ID", 1, "DEVICE_TYPE", 0)));
        // The alert group manager records the message followed by the event record's fields in a
        // fixed order.
        assertEquals(Arrays.asList("high traffic", 7, 5000001, 1000L, 2000L, 1, 2, 1, 0),
                Arrays.asList(last(AlertGroupManager.getSingletonInstance(), "events")));
        // A record flagged AGGREGATED_ALERT lands in the aggregated alert filter instead, with its
        // own field order.
        send("ALERT", map("Message", "aggregated", "EventRecord", map("AGGREGATED_ALERT", true, "DEVICE_ID", 10, "DEVICE_TYPE", 4,
                "SEVERITY", 2, "ENTITY", "e", "CATEGORY", "c", "ALARMCODE", "a", "EVENT_TYPE", "t", "EVENT_TIME", 3000L)));
        assertEquals(Arrays.asList("aggregated", 10, 4, 2, "e", "c", "a", "t", 3000L),
                Arrays.asList(last(AggregatedAlertFilter.getInstance(), "alerts")));
        // Link-down alerts go into a static list, so the class itself is passed to last.
        send("LINK_DOWN_ALERT", map("END_TIME", end, "DEVICE_ID", 5000001, "COLLECTOR_ID", 1, "LINK_CASE", "down", "ISINTERFACE", true));
        assertEquals(Arrays.asList(end, 5000001, 1, "down", true), Arrays.asList(last(InterfaceStatusUtil.class, "LINK_DOWN_ALERTS")));
    }

    @Test
    public void changedRowsAndUpdateQueriesUpdateTheCentralServerRow() throws Exception {
        // The Row carries only the key and the changed columns; the server applies them to the
        // existing interface row with that INTERFACE_ID.
        Row row = new Row("NetFlow_Interface");
        row.set("INTERFACE_ID", 5000001);
        row.set("STATE", 2);
        row.set("SPEED", 5000L);
        send("NetFlow_Interface", row);
        assertEquals(2, cs.queryValue("select STATE from NetFlow_Interface where INTERFACE_ID = 5000001"));
        assertEquals(5000L, cs.queryValue("select SPEED from NetFlow_Interface where INTERFACE_ID = 5000001"));
        // An update query sent under the same DATA_REG is applied too; its IN criteria select the
        // seeded interface.
        UpdateQueryImpl query = new UpdateQueryImpl("NetFlow_Interface");
        query.setUpdateColumn("OUT_SPEED", 7000L);
        query.setCriteria(new Criteria(new Column("NetFlow_Interface", "INTERFACE_ID"), new Integer[] {5000001}, QueryConstants.IN));
        send("NetFlow_Interface", query);
        assertEquals(7000L, cs.queryValue("select OUT_SPEED from NetFlow_Interface where INTERFACE_ID = 5000001"));
    }

    @Test
    public void countsAndDeviceGroupsUpdateTheCentralServerTables() throws Exception {
        // Each count is sent as a String and stored as an integer against collector 1, the ID in
        // send's header.
        send("COLLIPSLA_COUNT", "3");
        send("COLLNCMDEV_COUNT", "4");
        send("COLLIPAM_COUNT", "5");
        send("COLLSPM_COUNT", "6");
        assertEquals(3, cs.queryValue("select IPSLA_COUNT from Collector_IPSLA_Count where COLLECTOR_ID = 1"));
        assertEquals(4, cs.queryValue("select DEVICE_COUNT from Collector_NCMDevice_Count where COLLECTOR_ID = 1"));
        assertEquals(5, cs.queryValue("select IPAM_COUNT from Collector_IPAM_Count where COLLECTOR_ID = 1"));
        assertEquals(6, cs.queryValue("select SPM_COUNT from Collector_SPM_Count where COLLECTOR_ID = 1"));
        // devgrpID arrives as the string "8" and is stored as the number 8 for router 50001.
        send("DevGrpIDToRouterMap", map("devgrpID", "8", "routerID", 50001, "task", "add"));
        assertEquals(8, cs.queryValue("select GROUP_ID from GroupRouterMap where ROUTER_ID = 50001"));
    }

    @Test
    public void alarmEventsNotesAndActionsReachTheCentralServerAlarm() throws Exception {
        // This entity string is the key that every later message and lookup in this test uses.
        String entity = "5000001_1_0_0_0_1";
        send("NFA_ALERT_TO_CS", map("source", "Collector", "severity", 1, "entity", entity, "category", "Interface", "message", "down",
                "alarmCode", "down_1", "displayName", "if1", "eventType", "down", "eventTime", 5000L, "showNotification", false));
        assertEquals(1, cs.queryValue("select SEVERITY from Alert where ENTITY = '" + entity + "'"));
        // Notes are stored as collector name, backslash, user name, colon, then the text, as in
        // Collector\admin: looking; the Java literal doubles the backslash.
        send("ALS_ADD_NOTES", map("collectorName", "Collector", "userName", "admin", "entity", entity, "notes", "looking"));
        assertEquals("Collector\\admin: looking", cs.queryValue("select NOTES from Alert where ENTITY = '" + entity + "'"));
        // The list form under alertNotesPPM replaces the earlier note rather than appending to it.
        send("alertNotesPPM", Arrays.asList(map("collectorName", "Collector", "userName", "admin", "entity", entity, "notes", "fixed")));
        assertEquals("Collector\\admin: fixed", cs.queryValue("select NOTES from Alert where ENTITY = '" + entity + "'"));
        // The alarm's current MODTIME is read back and sent as entity:modTime with the pickup.
        Object modTime = cs.queryValue("select MODTIME from Alert where ENTITY = '" + entity + "'");
        send("ALS_PICKUP_ALERT", map("operation", 37, "entity", entity, "userName", "admin", "collectorName", "Collector",
                "clientAddress", "127.0.0.1", "who", "admin", "modTime", entity + ":" + modTime));
        assertEquals("admin", cs.queryValue("select WHO from Alert where ENTITY = '" + entity + "'"));
        send("NFA_SDP_TICKET_UPDATE", map("source", "Collector", "entity", entity, "isSDPTicketUpdate", "true"));
        // The ticket update alone changes the severity from 1 to 5.
        assertEquals(5, cs.queryValue("select SEVERITY from Alert where ENTITY = '" + entity + "'"));
    }

    @Test
    public void theOldCollectorConfigurationHoldsItsRowsAndLicenceStates() throws Exception {
        // Asks for collector 1's old configuration through URL parameters. No COLLECTOR_ID header
        // is set; OLD_COLLID names the earlier ID instead.
        HttpURLConnection conn = post("/servlets/NFADEConfServlet?COLL_BUILD_NUMBER=" + NFAEEConstants.buildNumber + "&COLLECTOR_NAME=Collector"
                + "&COLLECTOR_IP=localhost&IS_HTTP=false&WEB_PORT=" + coll.port + "&HAS_PROXY=false&GET_OLDCONF=true", null, uniqueID);
        conn.setRequestProperty("OLD_COLLID", "1");
        conn.setRequestProperty("authKey", NFAEEConstants.centralInstallationKey);
        HashMap<String, Object> files = new HashMap<String, Object>();
        // getInputStream sends the request, so every header must be set before it. Each zip entry
        // is read whole into a string keyed by the entry name.
        try (ZipInputStream zip = new ZipInputStream(conn.getInputStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                files.put(entry.getName(), new String(IOUtils.toByteArray(zip), StandardCharsets.UTF_8));
            }
        }
        assertEquals("true", conn.getHeaderField("HAS_OLDCONFIGURATION"));
        // Entries are tab-separated rows: the seeded router with its IP, its mapping to collector
        // 1, and a licence line that starts with the router IP and interface ID.
        assertTrue(((String) files.get("NetFlow_Router")).startsWith("50001\t10.0.0.1"));
        assertEquals("50001\t1\n", files.get("NetFlow_Router_Router_CollectorMap"));
        assertTrue(((String) files.get("LicMgmtInf.txt")).startsWith("10.0.0.1\t5000001\t"));
    }

    @Test
    public void alertsInTheInsertFileOfAConfZipAreReplayed() throws Exception {
        // Builds in memory a conf zip whose single CriticalInsertRow.txt entry holds a serialized
        // alert map shaped like the one in alertsAreRecorded.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("CriticalInsertRow.txt"));
            ObjectOutputStream out = new ObjectOutputStream(zip);
            out.writeObject(map("Message", "while offline", "EventRecord", map("PROFILE_ID", 7, "DEVICE_ID", 5000001, "START_TIME",
                    new Timestamp(1000), "END_TIME", new Timestamp(2000), "SEVERITY", 1, "THRESHOLD_ID", 2, "COLLECTOR_ID", 1, "DEVICE_TYPE", 0)));
            // Pushes the buffered object data into the entry before the zip is closed and
            // finished.
            out.flush();
        }
        HttpURLConnection conn = post("/servlets/NFADECollectorConfInfoServlet", "1", uniqueID);
        conn.setRequestProperty("ConfData", "true");
        conn.getOutputStream().write(bytes.toByteArray());
        // Reading the header sends the request; "true" means the zip was accepted.
        assertEquals("true", conn.getHeaderField("HAS_CONF_UPDATED"));
        // The alert is expected only some time after the reply, so the test polls every 200 ms for
        // up to 30 seconds. On an empty list, last returns a one-element array holding null, so
        // reading [0] does not fail.
        long until = System.currentTimeMillis() + 30000;
        while (!"while offline".equals(last(AlertGroupManager.getSingletonInstance(), "events")[0]) && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals(Arrays.asList("while offline", 7, 5000001, 1000L, 2000L, 1, 2, 1, 0),
                Arrays.asList(last(AlertGroupManager.getSingletonInstance(), "events")));
    }

    @Test
    public void aZipFromAnUnknownCollectorIsRefused() throws Exception {
        // Collector ID 99 is not registered, although the unique ID is collector 1's.
        HttpURLConnection conn = post("/servlets/NFADECollectorConfInfoServlet", "99", uniqueID);
        conn.setRequestProperty("ConfData", "true");
        // The body is only the four-byte zip local-header signature.
        conn.getOutputStream().write(new byte[] {'P', 'K', 3, 4});
        // Refusal still answers 200, but without HAS_CONF_UPDATED and without creating a
        // Collector99 directory.
        assertEquals(200, conn.getResponseCode());
        assertNull(conn.getHeaderField("HAS_CONF_UPDATED"));
        assertFalse(new File(cs.home, "NFAFiles/nfaee/collectorConf/Collector99").exists());
    }

    /**
     * Opens a POST carrying the collector identity headers; a null collID leaves COLLECTOR_ID out.
     * Nothing is sent until the caller writes a body or reads the reply, so callers can still add
     * headers.
     */
    private static HttpURLConnection post(String path, String collID, String uniqID) throws Exception {
        HttpURLConnection conn = cs.open(path);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        if (collID != null) {
            conn.setRequestProperty("COLLECTOR_ID", collID);
        }
        conn.setRequestProperty("UNIQUE_ID", uniqID);
        return conn;
    }

    /* posts one object as CriticalDataSender.sendInfo does */
    private static void send(String dataReg, Object obj) throws Exception {
        // DATA_REG in the query string tells the servlet what kind of object follows, sent as
        // collector 1. Closing the object stream ends the body before getResponseCode sends the
        // request.
        HttpURLConnection conn = post("/servlets/NFADECriticalDataServlet?DATA_REG=" + dataReg, "1", uniqueID);
        conn.setRequestProperty("Content-Type", "binary/x-java-serialized");
        try (ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream())) {
            out.writeObject(obj);
        }
        assertEquals(200, conn.getResponseCode());
    }

    /**
     * Pairs alternating keys and values: map("a", 1, "b", 2) gives {a=1, b=2}. Keys must be
     * Strings, a repeated key keeps its later value, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, Object> map(Object... keyValues) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /* the last entry an alert stand-in recorded */
    private static Object[] last(Object recorder, String field) throws Exception {
        // A Class argument means a static field, read with a null target; anything else is an
        // instance whose own class must declare the field, since getDeclaredField skips
        // superclasses. The field must hold a List of Object arrays. An empty list yields new
        // Object[1].
        Class<?> cls = recorder instanceof Class ? (Class<?>) recorder : recorder.getClass();
        Field list = cls.getDeclaredField(field);
        list.setAccessible(true);
        List<?> entries = (List<?>) list.get(recorder instanceof Class ? null : recorder);
        return entries.isEmpty() ? new Object[1] : (Object[]) entries.get(entries.size() - 1);
    }

    @Test
    public void requestOfACentralServerUserIsProxiedAsItsNOCUser() throws Exception {
        // Creates user bob and his login in one statement; the CTE passes the generated USER_ID to
        // the second insert.
        cs.execute("WITH u AS (INSERT INTO AaaUser (FIRST_NAME) VALUES ('bob') RETURNING USER_ID)"
                + " INSERT INTO AaaLogin (USER_ID, NAME) SELECT USER_ID, 'bob' FROM u");
        long bob = ((Number) cs.queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = 'bob'")).longValue();
        new APIKeyGenerator().addAPIKey(bob, "bob-key", -1);
        // The reply is expected to echo, under parameters, the request as it was forwarded for
        // collector 1.
        HttpURLConnection conn = cs.open("/api/json/nfa/device/listDevices?collOpt=1&apiKey=bob-key");
        assertEquals(200, conn.getResponseCode());
        JSONObject received = new JSONObject(new String(IOUtils.toByteArray(conn.getInputStream()), StandardCharsets.UTF_8));
        JSONObject params = received.getJSONObject("parameters");
        // bob appears in NOC form, as NOC\bob; the Java literal doubles the backslash.
        assertEquals("NOC\\bob", params.getJSONArray("NOC_USENAME").getString(0));
        // an operator's request carries its device groups: none here
        assertEquals("-1", params.getJSONArray("SelDevGrp").getString(0));
        // The forwarded request must not carry bob's own API key.
        assertFalse(params.getJSONArray("apiKey").getString(0).equals("bob-key"));
    }
}
