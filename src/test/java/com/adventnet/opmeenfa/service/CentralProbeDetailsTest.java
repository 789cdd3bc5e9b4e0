/*
 * Tests CentralProbeDetailsHandler on an OpManager Enterprise central in this JVM that was created
 * knowing two probes. Each probe ID is an offset: the router, interface and network interface IDs
 * of that probe lie in fixed ranges above it, and getProbeID maps an ID back to the probe whose
 * range holds it. The removal test seeds one router, interface, access point and sensor per probe,
 * then checks that removing PROBE_B deletes only that probe's rows and IDs.
 */
package com.adventnet.opmeenfa.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.mfw.Starter;
import com.adventnet.nfaee.TestInstallation;
import com.adventnet.opmeenfa.OPMEETestInstallation;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An OpManager Enterprise central started with two probes: their ID ranges, and the removal of one probe. */
public class CentralProbeDetailsTest {

    /**
     * With these IDs, PROBE_A's router range is 10000050001 to 10004999999, and PROBE_B's ranges
     * lie 10000000000 higher.
     */
    private static final long PROBE_A = 10000000000L;
    private static final long PROBE_B = 20000000000L;
    private static TestInstallation central;

    @BeforeClass
    public static void startCentral() throws Exception {
        // Role 1 is the central; it has no extra settings, and its probe list holds both IDs.
        central = OPMEETestInstallation.create("probe-details-central", 1, "", PROBE_A, PROBE_B).useInThisJvm();
        Starter.start();
    }

    @AfterClass
    public static void stopCentral() throws Exception {
        Starter.stop();
    }

    @Test
    public void probeIDRangesFromTheProbeList() {
        CentralProbeDetailsHandler handler = CentralProbeDetailsHandler.getInstance();
        ProbeIDRange range = handler.getProbeIDRange(PROBE_A);
        // The ranges do not overlap: routers run from +50001 to +4999999, interfaces from +5000001
        // to +499999999, and network interfaces from +500000001 to +500099999.
        assertEquals(PROBE_A + 50001, range.getNFARouterStartID());
        assertEquals(PROBE_A + 4999999, range.getNFARouterEndID());
        assertEquals(PROBE_A + 5000001, range.getNFAInterfaceStartID());
        assertEquals(PROBE_A + 499999999, range.getNFAInterfaceEndID());
        assertEquals(PROBE_A + 500000001, range.getNFANetworkInterfaceStartID());
        assertEquals(PROBE_A + 500099999, range.getNFANetworkInterfaceEndID());
        // An interface ID resolves back to the probe whose range holds it.
        assertEquals(PROBE_A, (long) handler.getProbeID(PROBE_A + 5000001));
        assertEquals(PROBE_A, (long) handler.getFirstProbeID());
        // A probe added at run time resolves at once, here through its first network interface ID.
        handler.addProbeDetails(30000000000L);
        assertEquals(30000000000L, (long) handler.getProbeID(30000000000L + 500000001));
    }

    @Test
    public void deviceOutsideEveryProbeRangeHasNoProbe() {
        // No test adds 90000000000, so in any test order this router ID lies outside every known
        // range.
        assertNull(CentralProbeDetailsHandler.getInstance().getProbeID(90000000000L + 50001));
    }

    @Test
    public void removedProbeTakesOnlyItsOwnRows() throws Exception {
        for (long p : new long[] {PROBE_A, PROBE_B}) {
            // Each probe gets three IDs at +5000001, +5000002 and +5000003, used for its
            // interface, access point and sensor.
            central.execute("INSERT INTO IDGen VALUES (" + (p + 5000001) + "), (" + (p + 5000002) + "), (" + (p + 5000003) + ")");
            central.execute("INSERT INTO NetFlow_Router (ROUTER_ID, ROUTER_IP) VALUES (" + (p + 50001) + ", '10.6." + p / PROBE_A + ".1')");
            central.execute("INSERT INTO NetFlow_Interface (INTERFACE_ID, ROUTER_ID) VALUES (" + (p + 5000001) + ", " + (p + 50001) + ")");
            central.execute("INSERT INTO NetFlow_APMAC (APMAC_ID, ROUTER_ID) VALUES (" + (p + 5000002) + ", " + (p + 50001) + ")");
            central.execute("INSERT INTO NetFlow_Sensor VALUES (" + (p + 5000003) + ")");
            central.execute("INSERT INTO Router_ProbeMap VALUES (" + (p + 50001) + ", " + p + ")");
            central.execute("INSERT INTO NFASensor_ProbeMap VALUES (" + (p + 5000003) + ", " + p + ")");
            central.execute("INSERT INTO NFARegionalProperties VALUES (" + p + ")");
            central.execute("INSERT INTO NFARegionalCountDetails VALUES (" + p + ")");
        }
        CentralProbeDetailsHandler.getInstance().removeProbeDetails(PROBE_B);
        assertNull(CentralProbeDetailsHandler.getInstance().getProbeIDRange(PROBE_B));
        // After the removal, each of these tables keeps exactly one row, the one belonging to
        // PROBE_A.
        for (String table : new String[] {"NetFlow_Router", "NetFlow_Interface", "NetFlow_APMAC", "NetFlow_Sensor",
            "Router_ProbeMap", "NFASensor_ProbeMap", "NFARegionalProperties", "NFARegionalCountDetails"}) {
            assertEquals(table, 1L, central.queryValue("SELECT count(*) FROM " + table));
        }
        assertEquals(PROBE_A + 50001, central.queryValue("SELECT ROUTER_ID FROM NetFlow_Router"));
        assertEquals(PROBE_A, central.queryValue("SELECT PROBE_ID FROM NFASensor_ProbeMap"));
        // The three IDs below PROBE_B are PROBE_A's, so none of PROBE_A's IDs were removed.
        assertEquals(3L, central.queryValue("SELECT count(*) FROM IDGen WHERE UNQ_ID < " + PROBE_B));
        // the IDs of its interfaces and sensors go too (its access points go with its routers, before their IDs are read)
        assertNull(central.queryValue("SELECT UNQ_ID FROM IDGen WHERE UNQ_ID IN (" + (PROBE_B + 5000001) + ", " + (PROBE_B + 5000003) + ")"));
    }
}
