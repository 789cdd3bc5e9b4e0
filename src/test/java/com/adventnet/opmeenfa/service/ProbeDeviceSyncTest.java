/*
 * Tests device sync from an OpManager Enterprise probe, running in this JVM, to a central in a JVM
 * of its own. Setup starts and stops the probe once, then changes its router while it is down. It
 * sets both send intervals to 1000 ms before Starter.start, so the senders run every second. The
 * sync test waits for the catch-up, then checks new devices, a state update, a rename that races a
 * send, and a full sync that overrides changes made on the central. The range test reads only the
 * probe's ID range.
 */
package com.adventnet.opmeenfa.service;

import static org.junit.Assert.assertEquals;

import com.adventnet.mfw.Starter;
import com.adventnet.nfaee.TestInstallation;
import com.adventnet.opmeenfa.OPMEETestInstallation;
import com.adventnet.opmeenfa.service.probe.ProbeDeviceSender;
import com.adventnet.opmeenfa.util.OPMEENFAConstants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An OpManager Enterprise central in a JVM of its own and its probe in this one, the probe's senders running every
 * second: the probe's devices, their changes (also those made while it was stopped) and a full sync reach the
 * central over https.
 */
public class ProbeDeviceSyncTest {

    /**
     * The IDs sit in the probe's ranges: routers from PROBE + 50001, and interface, access point
     * and sensor from PROBE + 5000001.
     */
    private static final long PROBE = 10000000000L;
    private static final long STOPPED_ROUTER = PROBE + 50001;
    private static final long ROUTER = PROBE + 50002;
    private static final long INTF = PROBE + 5000001;
    private static final long APMAC = PROBE + 5000002;
    private static final long SENSOR = PROBE + 5000003;
    private static TestInstallation central;
    private static TestInstallation probe;

    @BeforeClass
    public static void startCentralAndProbe() throws Exception {
        // The central knows this one probe.
        central = OPMEETestInstallation.create("sync-central", 1, "", PROBE).startInOwnJvm();
        // Role 2 makes this a probe. Its region names the probe ID, and its central URL points at
        // the central's port over https.
        probe = OPMEETestInstallation.create("sync-probe", 2, "opmee.regionID=probe-" + PROBE
                + "\nopmee.centralURL=https://localhost:" + central.port + "/servlets/ProbeMessageServlet\n", PROBE);
        // a router the probe sent before it was stopped, renamed while it was stopped
        probe.startInOwnJvm().stop();
        // The central already holds this router under the name 'old', mapped to the probe.
        central.execute("INSERT INTO NetFlow_Router (ROUTER_ID, ROUTER_IP, ROUTER_DISPLAYNAME) VALUES (" + STOPPED_ROUTER + ", '10.6.0.9', 'old')");
        central.execute("INSERT INTO Router_ProbeMap VALUES (" + STOPPED_ROUTER + ", " + PROBE + ")");
        probe.execute("INSERT INTO NetFlow_Router (ROUTER_ID, ROUTER_IP, ROUTER_DISPLAYNAME) VALUES (" + STOPPED_ROUTER + ", '10.6.0.9', 'new')");
        // SENT_ID records the router as already sent, so the central can only see the name 'new'
        // through the change made while the probe was stopped.
        probe.execute("UPDATE ProbeBackUpConfig SET SENT_ID = " + STOPPED_ROUTER + " WHERE TABLE_NAME = 'NetFlow_Router'");
        // The intervals must be set before Starter.start, so the senders start with one-second
        // periods.
        OPMEENFAConstants.deviceSendInterval = 1000;
        OPMEENFAConstants.deviceConfigSendInterval = 1000;
        probe.useInThisJvm();
        Starter.start();
    }

    @AfterClass
    public static void stopAll() throws Exception {
        Starter.stop();
        central.stop();
    }

    @Test
    public void probeDevicesReachTheCentral() throws Exception {
        // waitFor polls every 200 ms for up to 30 seconds, then asserts the value.
        OPMEETestInstallation.waitFor(central, "SELECT ROUTER_DISPLAYNAME FROM NetFlow_Router WHERE ROUTER_ID = " + STOPPED_ROUTER, "new");
        probe.execute("INSERT INTO NetFlow_Router (ROUTER_ID, ROUTER_IP, FLOW_TYPE) VALUES (" + ROUTER + ", '10.6.0.1', 1)");
        probe.execute("INSERT INTO IDGen VALUES (" + INTF + "), (" + APMAC + "), (" + SENSOR + ")");
        probe.execute("INSERT INTO NetFlow_Interface (INTERFACE_ID, ROUTER_ID, LINK_NAME, STATE) VALUES (" + INTF + ", " + ROUTER + ", 'eth0', 1)");
        probe.execute("INSERT INTO NetFlow_APMAC (APMAC_ID, ROUTER_ID, STATE) VALUES (" + APMAC + ", " + ROUTER + ", 1)");
        probe.execute("INSERT INTO NetFlow_Sensor VALUES (" + SENSOR + ")");
        // The sensor is inserted last, so its mapping is waited for before the rows inserted
        // earlier are checked.
        OPMEETestInstallation.waitFor(central, "SELECT PROBE_ID FROM NFASensor_ProbeMap WHERE SENSOR_ID = " + SENSOR, PROBE);
        assertEquals(PROBE, central.queryValue("SELECT PROBE_ID FROM Router_ProbeMap WHERE ROUTER_ID = " + ROUTER));
        assertEquals("eth0", central.queryValue("SELECT LINK_NAME FROM NetFlow_Interface WHERE INTERFACE_ID = " + INTF));
        assertEquals(ROUTER, central.queryValue("SELECT ROUTER_ID FROM NetFlow_APMAC WHERE APMAC_ID = " + APMAC));
        // The central's IDGen holds exactly the three IDs the probe sent.
        assertEquals(3L, central.queryValue("SELECT count(*) FROM IDGen"));

        Thread.sleep(3000); // the config sender has seen the sent rows
        // Only an update made after the rows were sent is checked here.
        probe.execute("UPDATE NetFlow_Interface SET STATE = 2 WHERE INTERFACE_ID = " + INTF);
        OPMEETestInstallation.waitFor(central, "SELECT STATE FROM NetFlow_Interface WHERE INTERFACE_ID = " + INTF, 2);

        // a router renamed right after the device sender sent it
        probe.execute("INSERT INTO NetFlow_Router (ROUTER_ID, ROUTER_IP, ROUTER_DISPLAYNAME) VALUES (" + (ROUTER + 1) + ", '10.6.0.3', 'sent')");
        // The send runs at once; the rename right after it must still reach the central through a
        // later send.
        ProbeDeviceSender.getInstance().sendDeviceDetails(false);
        probe.execute("UPDATE NetFlow_Router SET ROUTER_DISPLAYNAME = 'renamed' WHERE ROUTER_ID = " + (ROUTER + 1));
        OPMEETestInstallation.waitFor(central, "SELECT ROUTER_DISPLAYNAME FROM NetFlow_Router WHERE ROUTER_ID = " + (ROUTER + 1), "renamed");

        // The central is made to differ from the probe: an extra router mapped to it, no access
        // points, and stale link names.
        central.execute("INSERT INTO NetFlow_Router (ROUTER_ID, ROUTER_IP) VALUES (" + (ROUTER + 2) + ", '10.6.0.2')");
        central.execute("INSERT INTO Router_ProbeMap VALUES (" + (ROUTER + 2) + ", " + PROBE + ")");
        central.execute("DELETE FROM NetFlow_APMAC");
        central.execute("UPDATE NetFlow_Interface SET LINK_NAME = 'stale'");
        // The full sync leaves three routers (STOPPED_ROUTER, ROUTER and ROUTER + 1), so ROUTER +
        // 2 is gone, and it restores the access point and the link name.
        ProbeDeviceSender.getInstance().sendDeviceDetails(true);
        assertEquals(3L, central.queryValue("SELECT count(*) FROM NetFlow_Router"));
        assertEquals(3L, central.queryValue("SELECT count(*) FROM Router_ProbeMap"));
        assertEquals(ROUTER, central.queryValue("SELECT ROUTER_ID FROM NetFlow_APMAC WHERE APMAC_ID = " + APMAC));
        assertEquals("eth0", central.queryValue("SELECT LINK_NAME FROM NetFlow_Interface WHERE INTERFACE_ID = " + INTF));
    }

    @Test
    public void probeIDRangeFromTheBatchStart() {
        // The range here comes from the probe's own ID and matches the central's ranges for that
        // probe.
        ProbeIDRange range = ProbeDetailHandler.getProbeIDRange();
        assertEquals(PROBE + 50001, range.getNFARouterStartID());
        assertEquals(PROBE + 5000001, range.getNFAInterfaceStartID());
        assertEquals(PROBE + 500099999, range.getNFANetworkInterfaceEndID());
    }
}
