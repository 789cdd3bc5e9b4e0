package com.adventnet.nfaee.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.Starter;
import com.adventnet.nfaee.TestInstallation;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A stand-alone installation (plain http) with two routers is migrated to a Central Server with an internal
 * collector by the start's migration option, as the host's UI starts it; a second migration changes nothing;
 * the revert makes it stand-alone again.
 */
public class StandAloneMigrationTest {

    private static TestInstallation inst;

    @BeforeClass
    public static void startStandAloneAndMigrate() throws Exception {
        // Mode 0 is stand-alone, the mode the revert must bring back.
        inst = TestInstallation.create("standalone-migration", 0);
        // It starts on http, so the https assertion below shows the migration switched protocol.
        TestInstallation.replace(new File(inst.home, "conf/server.xml"), "SSLEnabled=\"true\"", "SSLEnabled=\"false\"");
        // Router IDs 1 and 2 are the ones the migration must map to the internal collector.
        TestInstallation.replace(new File(inst.home, "conf/HostData.xml"), "</HostData>",
                "<NetFlow_Router ROUTER_ID=\"1\" ROUTER_IP=\"10.7.0.1\"/><NetFlow_Router ROUTER_ID=\"2\" ROUTER_IP=\"10.7.0.2\"/></HostData>");
        inst.useInThisJvm();
        // The property must be set before Starter.start(), because the migration runs during the
        // start. Its value becomes the internal collector's name.
        System.setProperty("nfaee.migrateToCS", "internal-collector");
        Starter.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Cleared so a later start in this JVM does not migrate again.
        System.clearProperty("nfaee.migrateToCS");
        Starter.stop();
    }

    private static String workingMode() throws Exception {
        // (?s) lets .* span lines, so the whole file collapses to the one digit.
        return TestInstallation.read(new File(inst.home, "conf/netflow/nfa.properties")).replaceAll("(?s).*WORKING_MODE=(\\d).*", "$1");
    }

    @Test
    public void migratesWithAnInternalCollectorMappedToTheRoutersThenReverts() throws Exception {
        assertEquals("1", workingMode());
        assertTrue(NFAEEUtil.getInstance().isReportingServer());
        assertEquals("true", inst.queryValue("SELECT PARAMVALUE FROM System_Properties WHERE PARAMETER = 'ACT_CENTRAL_SERVER'"));
        assertArrayEquals(new String[] {"https", String.valueOf(inst.port)}, NFAEEUtil.getPortProtocol());
        Object collID = inst.queryValue("SELECT COLLECTOR_ID FROM Collector_Properties WHERE IS_INTERNAL_COLL AND COLLECTOR_NAME = 'internal-collector'");
        assertNotNull(collID);
        assertEquals(2L, inst.queryValue("SELECT count(*) FROM Router_CollectorMap WHERE ROUTER_ID IN (1, 2) AND COLLECTOR_ID = " + collID));
        // initialize ran as a Central Server: the All Collector row holds the installation key collectors register with
        assertEquals(NFAEEConstants.centralInstallationKey, inst.queryValue("SELECT UNIQUE_ID FROM Collector_Properties WHERE COLLECTOR_ID = -1"));

        // the host's UI asked again on a migrated server: nothing changes, no second internal collector
        NFAEEMigration.getInstance().setCollectorName("second-collector");
        // A new name is set first, so a second internal collector would be visible under another
        // name and still counted.
        NFAEEMigration.getInstance().init(true);
        assertEquals(1L, inst.queryValue("SELECT count(*) FROM Collector_Properties WHERE IS_INTERNAL_COLL"));
        assertEquals("1", workingMode());

        NFAEEMigration.getInstance().revertToStandAlone();
        assertEquals("0", workingMode());
        assertFalse(NFAEEUtil.getInstance().isEnterpriseEdition());
    }
}
