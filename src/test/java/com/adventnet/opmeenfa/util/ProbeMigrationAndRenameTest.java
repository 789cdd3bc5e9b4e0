/*
 * Tests an OpManager Enterprise probe in this JVM whose IDs have moved by OFFSET, as set in
 * NFAProbeIDRange rows inserted after start. The migration test registers lookup tables with
 * STATUS 1, runs the migration schedule with no initial delay and waits until no row is left at 1.
 * Migrated tables end at 2 and a missing table ends at 3, with its error recorded. The rename test
 * writes files under old IDs, then checks that the start-up rename moves them to the offset IDs
 * and clears its flag.
 */
package com.adventnet.opmeenfa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.Starter;
import com.adventnet.nfaee.TestInstallation;
import com.adventnet.opmeenfa.OPMEETestInstallation;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An OpManager Enterprise probe whose IDs moved by the offsets of NFAProbeIDRange: data migration and start-up renames. */
public class ProbeMigrationAndRenameTest {

    private static final long OFFSET = 10000000000L;
    private static TestInstallation probe;

    @BeforeClass
    public static void startProbe() throws Exception {
        probe = OPMEETestInstallation.create("probe-id-migration", 2, "", OFFSET).useInThisJvm();
        Starter.start();
        // Both range rows get the same offset, so router and interface IDs each move by OFFSET.
        probe.execute("INSERT INTO NFAProbeIDRange VALUES (1, " + OFFSET + "), (2, " + OFFSET + ")");
    }

    @AfterClass
    public static void stopProbe() throws Exception {
        Starter.stop();
    }

    @Test
    public void migrationMovesLookupTableIDsAndMarksAFailingTable() throws Exception {
        // The columns start as integer, but OFFSET + 5000001 = 10005000001 is above 2147483647, so
        // the migration must widen them; it reports alter table queries.
        probe.execute("CREATE TABLE probe_conv (SRC_IF integer, DST_IF integer, IP_GROUP_ID integer)");
        probe.execute("INSERT INTO probe_conv VALUES (5000001, 5000002, 7)");
        probe.execute("CREATE TABLE probe_topstats (ROUTER_ID integer)");
        probe.execute("INSERT INTO probe_topstats VALUES (50001)");
        // All three list rows start at STATUS 1; the third names a table that does not exist.
        probe.execute("INSERT INTO NFAProbeIDMigrationTableList (ID, LOOKUP_TABLENAME, METATABLE_NAME, TABLE_NAME, EXECUTION_TYPE, STATUS)"
                + " VALUES (1, 'probe_conv', 'NFA_MetaTable', 'Conversation_1', 2, 1), (2, 'probe_topstats', 'TopStatsMetaTable', 'TopStats_1', 2, 1),"
                + " (3, 'probe_missing', 'NFA_MetaTable', 'SrcIf_1', 2, 1)");
        // The property must be set before initMigrationSchedule, so the first run starts without
        // delay.
        System.setProperty("ProbeNFADataMigrationInitialDelay", "0");
        ProbeDataMigrationHandler.getInstance().initMigrationSchedule();
        // The wait ends once no row is left at STATUS 1, whether it succeeded or failed.
        OPMEETestInstallation.waitFor(probe, "SELECT count(*) FROM NFAProbeIDMigrationTableList WHERE STATUS = 1", 0L);
        assertEquals(2, probe.queryValue("SELECT STATUS FROM NFAProbeIDMigrationTableList WHERE ID = 1"));
        assertEquals(2, probe.queryValue("SELECT STATUS FROM NFAProbeIDMigrationTableList WHERE ID = 2"));
        assertEquals(OFFSET + 5000001, probe.queryValue("SELECT SRC_IF FROM probe_conv"));
        assertEquals(OFFSET + 5000002, probe.queryValue("SELECT DST_IF FROM probe_conv"));
        // IP_GROUP_ID keeps the value 7, but it now reads back as a Long, so this column was
        // widened as well.
        assertEquals(7L, probe.queryValue("SELECT IP_GROUP_ID FROM probe_conv"));
        assertEquals(OFFSET + 50001, probe.queryValue("SELECT ROUTER_ID FROM probe_topstats"));
        // A failed table gets STATUS 3, an ERROR_TRACE naming it, and an ERROR_QUERY list that
        // starts with its alter statement.
        assertEquals(3, probe.queryValue("SELECT STATUS FROM NFAProbeIDMigrationTableList WHERE ID = 3"));
        assertTrue(((String) probe.queryValue("SELECT ERROR_TRACE FROM NFAProbeIDMigrationTableList WHERE ID = 3")).contains("probe_missing"));
        assertTrue(((String) probe.queryValue("SELECT ERROR_QUERY FROM NFAProbeIDMigrationTableList WHERE ID = 3")).startsWith("[alter table probe_missing"));
    }

    @Test
    public void startupRenamesDataDirectoriesAndReportFiles() throws Exception {
        // The live rows already carry the offset IDs that the files below must be renamed to.
        probe.execute("INSERT INTO NetFlow_Router (ROUTER_ID, ROUTER_IP) VALUES (" + (OFFSET + 50001) + ", '10.6.1.1')");
        probe.execute("INSERT INTO IDGen VALUES (" + (OFFSET + 5000001) + "), (" + (OFFSET + 5000002) + ")");
        probe.execute("INSERT INTO NetFlow_Interface (INTERFACE_ID, ROUTER_ID) VALUES (" + (OFFSET + 5000001) + ", " + (OFFSET + 50001) + ")");
        probe.execute("INSERT INTO NetFlow_APMAC (APMAC_ID, ROUTER_ID) VALUES (" + (OFFSET + 5000002) + ", " + (OFFSET + 50001) + ")");
        // The backup row holds the interface's old ID, 5000001.
        probe.execute("INSERT INTO NetFlow_Interface_Backup VALUES (5000001)");
        // The report directory intfsch below is named after this interface schedule.
        probe.execute("INSERT INTO ScheduleDetails VALUES ('intfsch', 'interface')");
        // The rename runs only while this flag is true, and it must end with the flag set to
        // false.
        probe.execute("INSERT INTO System_Properties VALUES ('Application', 'OPMEE_PROBE_NFA_ONEMIN_SCH_FILE_RENAME_NEEDED', 'true')");
        File home = probe.home;
        // Router and WLC router directories, plus a report file, are named by the old IDs 50001
        // and 5000001.
        FileUtils.write(new File(home, "data/Router_50001/1min.txt"), "r", "UTF-8");
        FileUtils.write(new File(home, "data/WLCRouter_50001/1min.txt"), "w", "UTF-8");
        FileUtils.write(new File(home, "reports/intfsch/1700000000/Router_1/Sch_Intf_5000001.pdf"), "p", "UTF-8");
        FileUtils.write(new File(home, "TmpAggData/AggDetails.txt"), "a", "UTF-8");
        // The checks below expect both directories and the report renamed by OFFSET and
        // AggDetails.txt deleted.
        ProbeStartupHandler.getInstance().checkAndDoOPMEEProbeOneMinSchDirectoryRename();
        assertTrue(new File(home, "data/Router_" + (OFFSET + 50001) + "/1min.txt").isFile());
        assertTrue(new File(home, "data/WLCRouter_" + (OFFSET + 50001) + "/1min.txt").isFile());
        assertFalse(new File(home, "data/Router_50001").exists());
        assertTrue(new File(home, "reports/intfsch/1700000000/Router_1/Sch_Intf_" + (OFFSET + 5000001) + ".pdf").isFile());
        assertFalse(new File(home, "TmpAggData/AggDetails.txt").exists());
        assertEquals("false", probe.queryValue("SELECT PARAMVALUE FROM System_Properties WHERE PARAMETER = 'OPMEE_PROBE_NFA_ONEMIN_SCH_FILE_RENAME_NEEDED'"));
    }
}
