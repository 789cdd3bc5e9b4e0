/*
 * Builds a Central Server in its own JVM and seeds its database with configuration while it is
 * stopped. It is then restarted, and a Collector in this JVM is pointed at it by installation key
 * and web port. The tests call CollectorConfSender.writeDate on the Collector and poll the Central
 * Server's database through waitFor, because the rows arrive there with a delay. Every test shares
 * the same pair of servers and their data. The routers and row IDs differ between tests, so one
 * test's counts do not include another's rows.
 */
package com.adventnet.nfaee.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.Starter;
import com.adventnet.nfaee.TestInstallation;
import com.adventnet.nfaee.util.CriticalDataSender;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Collector (this JVM) registered with a Central Server (own JVM): its tables and critical data reach the
 * Central Server's tables, and the Central Server's configuration reaches the Collector's tables.
 */
public class CollectorConfSenderTest {

    private static TestInstallation cs;
    private static TestInstallation coll;

    @BeforeClass
    public static void startCentralServerAndCollector() throws Exception {
        // The first start creates the tables in the new database. The inserts below then go in
        // while the server is stopped, so they are present when it starts again, before the
        // Collector registers.
        cs = TestInstallation.create("confsend-cs", 1).startInOwnJvm();
        cs.stop();
        // configuration of the Central Server its collectors get: an IP group, alert profiles on it, mail settings
        cs.queryValue("insert into IPGroups values (10) returning 1");
        // These inserts go through queryValue, which calls executeQuery; the returning clause
        // gives each insert a result set to read.
        cs.queryValue("insert into AlertProfileToDevice values (1, 7, 10) returning 1");
        // PROFILE_ID 3 with name 'traffic' is what
        // centralServerConfigurationIsLoadedAtRegistration looks for on the Collector.
        cs.queryValue("insert into AggregatedAlertProfile values (3, 'traffic', 'all', 0, 0, 0, 600, 1, false, false, 1, 0, 0, 0, 0, 'UTC', false) returning 1");
        cs.queryValue("insert into AggregatedAlertDeviceMap values (1, 4, 10, 0, 3) returning 1");
        // Ten property rows under SETTINGS_ID 1; only mailservername is read back on the
        // Collector.
        cs.queryValue("insert into MailServerSettings values (1, 'mailservername', 'smtp.example.org'), (1, 'mailserverport', '25'),"
                + " (1, 'requiresauth', 'false'), (1, 'mailusername', 'u'), (1, 'mailpassword', 'p'), (1, 'emailid', 'a@example.org'),"
                + " (1, 'fromemailid', 'nfa@example.org'), (1, 'securemode', 'false'), (1, 'timeout', '60'), (1, 'tlsMode', 'none') returning 1");
        cs.startInOwnJvm();
        // The All Collector row (COLLECTOR_ID -1) holds the installation key the Collector must
        // present to register.
        String key = (String) cs.queryValue("select UNIQUE_ID from Collector_Properties where COLLECTOR_ID = -1");
        coll = TestInstallation.create("confsend-coll", 2);
        // Same two edits as joinCentralServer: the Collector gets the key and the Central Server's
        // web port.
        TestInstallation.replace(new File(coll.home, "conf/NFAEE/Collector.properties"), "CENTRAL_INSTALLATION_KEY=.*", "CENTRAL_INSTALLATION_KEY=" + key);
        TestInstallation.replace(new File(coll.home, "conf/NFAEE/ReportingServerInfo.xml"), "HTTPS_PORT=\"\\d+\"", "HTTPS_PORT=\"" + cs.port + "\"");
        coll.useInThisJvm();
        // This start registers the Collector and loads the Central Server's configuration, which
        // the registration test then reads from the Collector's tables.
        Starter.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        Starter.stop();
        cs.stop();
    }

    @Test
    public void newRowsReachTheCentralServerAndSyncAllReplacesThem() throws Exception {
        coll.queryValue("insert into NetFlow_Router (ROUTER_ID, ROUTER_IP) values (50001, '10.0.0.1') returning 1");
        // IDGen is given both the IDs this test uses and 5000010, which
        // criticalDataNotDeliveredIsReplayedWithTheNextConfZip uses.
        coll.execute("insert into IDGen values (5000001), (5000002), (5000003), (5000004), (5000010)");
        coll.queryValue("insert into NetFlow_Interface (INTERFACE_ID, ROUTER_ID, STATE) values (5000001, 50001, 0), (5000002, 50001, 0) returning 1");
        coll.queryValue("insert into NetFlow_APMAC (APMAC_ID, ROUTER_ID) values (5000003, 50001) returning 1");
        // An incremental send. waitFor blocks until the APMAC row is on the Central Server, and
        // only then are the interface count and router mapping checked.
        new CollectorConfSender().writeDate(false);
        waitFor("select count(*) from NetFlow_APMAC where APMAC_ID = 5000003", 1L);
        assertEquals(2L, cs.queryValue("select count(*) from NetFlow_Interface where ROUTER_ID = 50001"));
        // The Central Server maps the router to collector 1, and the value comes back as an
        // Integer.
        assertEquals(1, cs.queryValue("select COLLECTOR_ID from Router_CollectorMap where ROUTER_ID = 50001"));
        // The Collector records per table the ID it last sent: 5000003 for NetFlow_APMAC, and
        // 5000002 for NetFlow_Interface after this run.
        assertEquals(5000003L, coll.queryValue("select SENT_ID from CollectorBackUpConfig where TABLE_NAME = 'NetFlow_APMAC'"));

        // the next run sends only the rows above the sent ids
        coll.queryValue("update NetFlow_Interface set STATE = 2 where INTERFACE_ID = 5000001 returning 1");
        // Interface 5000004 is above the sent ID 5000002 and is sent, while the STATE change of
        // 5000001 is below it and is not. The Central Server therefore still shows STATE 0 for
        // 5000001.
        coll.queryValue("insert into NetFlow_Interface (INTERFACE_ID, ROUTER_ID, STATE) values (5000004, 50001, 0) returning 1");
        new CollectorConfSender().writeDate(false);
        waitFor("select count(*) from NetFlow_Interface where INTERFACE_ID = 5000004", 1L);
        assertEquals(0, cs.queryValue("select STATE from NetFlow_Interface where INTERFACE_ID = 5000001"));

        // sync all: the Central Server replaces the rows of the collector's ranges
        new CollectorConfSender().writeDate(true);
        // With writeDate(true) the changed row arrives (STATE 2, compared as an Integer), and
        // router 50001 now has three interfaces, 5000001, 5000002 and 5000004.
        waitFor("select STATE from NetFlow_Interface where INTERFACE_ID = 5000001", 2);
        assertEquals(3L, cs.queryValue("select count(*) from NetFlow_Interface where ROUTER_ID = 50001"));
    }

    @Test
    public void criticalDataNotDeliveredIsReplayedWithTheNextConfZip() throws Exception {
        coll.queryValue("insert into NetFlow_Router (ROUTER_ID, ROUTER_IP) values (50002, '10.0.0.2') returning 1");
        coll.queryValue("insert into NetFlow_Interface (INTERFACE_ID, ROUTER_ID, STATE) values (5000010, 50002, 0) returning 1");
        new CollectorConfSender().writeDate(false);
        // The interface first reaches the Central Server with STATE 0, so the change below has a
        // row to modify.
        waitFor("select count(*) from NetFlow_Interface where INTERFACE_ID = 5000010", 1L);

        Row row = new Row("NetFlow_Interface");
        row.set("INTERFACE_ID", 5000010);
        row.set("STATE", 2);
        // With the connection flag down, informServer cannot deliver the change and leaves it in
        // CriticalModifyRow.txt. The flag is set back at once, so the next conf send goes out.
        NFAEEUtil.setIsConnected(false);
        CriticalDataSender.getInstance().informServer(row, "NetFlow_Interface");
        NFAEEUtil.setIsConnected(true);
        assertTrue(new File(NFAEEConstants.CONF_DIRECTORY, "CriticalData/CriticalModifyRow.txt").length() > 0);
        // The change has not reached the Central Server yet.
        assertEquals(0, cs.queryValue("select STATE from NetFlow_Interface where INTERFACE_ID = 5000010"));

        // The next incremental send carries the stored change, and STATE becomes 2 on the Central
        // Server.
        new CollectorConfSender().writeDate(false);
        waitFor("select STATE from NetFlow_Interface where INTERFACE_ID = 5000010", 2);
    }

    @Test
    public void centralServerConfigurationIsLoadedAtRegistration() throws Exception {
        // Each row seeded on the Central Server before the Collector registered is found in the
        // Collector's tables.
        assertEquals(10, coll.queryValue("select IP_GROUP_ID from IPGroups"));
        assertEquals(7, coll.queryValue("select PROFILE_ID from AlertProfileToDevice where DEVICE_ID = 10"));
        assertEquals("traffic", coll.queryValue("select PROFILE_NAME from AggregatedAlertProfile where PROFILE_ID = 3"));
        assertEquals(10, coll.queryValue("select DEVICE_ID from AggregatedAlertDeviceMap where PROFILE_ID = 3"));
        assertEquals("smtp.example.org", coll.queryValue("select PROP_VALUE from MailServerSettings where SETTINGS_ID = 1 and PROP_NAME = 'mailservername'"));
    }

    @Test
    public void aZipThatCannotBeLoadedIsMovedToUnloadedFiles() throws Exception {
        File dir = new File(cs.home, "NFAFiles/nfaee/unloadedfiles");
        String name = "ConfData_1.zip";
        // The zip has the layout of a conf zip: a metadata file with this Collector's ID and
        // column list, and a tab-separated NetFlow_Router row. Its ROUTER_ID 'not-a-number' cannot
        // be loaded into the ID column.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(NFAEEConstants.CONF_DIRECTORY, name)))) {
            zip.putNextEntry(new ZipEntry("CollectorMetaData.properties"));
            zip.write(("COLLECTOR_ID=" + NFAEEConstants.collDetails.getCollID() + "\nNetFlow_Router=(ROUTER_ID,ROUTER_IP)\n").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("NetFlow_Router"));
            zip.write("not-a-number\t10.0.0.9\n".getBytes("UTF-8"));
        }
        // The file is entered in SendFiles' table before it is sent.
        SendFiles.getInstance().addConfFileToTable(name);
        SendFiles.sendZipFile(name);
        long until = System.currentTimeMillis() + 30000;
        // Polls every 200 ms for up to 30 s until the Central Server has moved a file into
        // unloadedfiles.
        while (dir.list().length == 0 && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        // Exactly one file, renamed with a CONF_ prefix.
        assertEquals(1, dir.list().length);
        assertTrue(dir.list()[0].startsWith("CONF_"));
    }

    /**
     * Polls the first value of sql on the Central Server every 200 ms for up to 30 s, then asserts
     * it, so a timeout fails showing the last value. expected must have the JDBC type of the
     * result: count(*) needs a Long (1L), and an int column needs an Integer (2).
     */
    private static void waitFor(String sql, Object expected) throws Exception {
        long until = System.currentTimeMillis() + 30000;
        while (!expected.equals(cs.queryValue(sql)) && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals(expected, cs.queryValue(sql));
    }
}
