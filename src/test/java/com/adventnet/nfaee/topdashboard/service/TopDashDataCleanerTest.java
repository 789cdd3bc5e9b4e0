/*
 * Starts a Central Server in this JVM, loads top dashboard windows of two kinds, then lets the
 * scheduled cleaner remove the old ones. load writes a directory with a meta file and a top
 * application file and hands it to the loader. Each load is expected to add a meta row and a table
 * named after the window's type and end time. After one hour window and one 24-hour window that
 * are too old are loaded, the cleaner's schedule is shortened. The test then polls until two meta
 * rows remain and checks that only the old tables were dropped.
 */
package com.adventnet.nfaee.topdashboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.mfw.Starter;
import com.adventnet.nfaee.TestInstallation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A Central Server in this JVM: its scheduled cleaner drops the top dashboard tables that are too old. */
public class TopDashDataCleanerTest {

    /**
     * Both constants are in milliseconds.
     */
    private static final long TEN_MIN = 600000L;
    private static final long HOUR = 3600000L;

    private static TestInstallation cs;

    @BeforeClass
    public static void startCentralServer() throws Exception {
        cs = TestInstallation.create("topdash-clean", 1).useInThisJvm();
        Starter.start();
    }

    @AfterClass
    public static void stopCentralServer() throws Exception {
        Starter.stop();
    }

    @Test
    public void cleanerDropsTheOldTablesAndKeepsTheNewOnes() throws Exception {
        // Rounds now down to a ten-minute boundary; for example, 1,234,567 ms gives 1,200,000.
        long end = System.currentTimeMillis() / TEN_MIN * TEN_MIN;
        // An hour window ending two hours back and a 24-hour window ending 26 hours back are the
        // ones expected to go.
        load("LstHr", end - 2 * HOUR);
        load("LstHr", end);
        load("Lst24Hr", end - 26 * HOUR);
        load("Lst24Hr", end);
        // Only the two hour windows land in this table; the 24-hour ones are added in count().
        assertEquals(2L, cs.queryValue("select count(*) from TopDboardMetaTable"));

        // the task engine runs the cleaner's schedule in two to three seconds
        TopDashConfHandler.getInstance().updateScheduleTime("TopDashDataCleaner", 1000L, 3000L, 10L);
        // Polls every 200 ms for up to 30 seconds. count returns a Long, hence the comparison with
        // Long.valueOf(2).
        long until = System.currentTimeMillis() + 30000;
        while (!Long.valueOf(2).equals(count()) && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals(2L, count());
        assertEquals(end, cs.queryValue("select END_INDEX from TopDboardMetaTable"));
        assertEquals(end, cs.queryValue("select END_INDEX from TopDboard24HourMetaTable"));
        // PostgreSQL's to_regclass returns null for a table that does not exist, so these show the
        // old tables were dropped, not just emptied.
        assertNull(cs.queryValue("select to_regclass('TopAppLstHr_" + (end - 2 * HOUR) + "')"));
        assertNull(cs.queryValue("select to_regclass('TopAppLst24Hr_" + (end - 26 * HOUR) + "')"));
        // Each surviving table still holds the one http row from its file.
        assertEquals(1L, cs.queryValue("select count(*) from TopAppLstHr_" + end));
        assertEquals(1L, cs.queryValue("select count(*) from TopAppLst24Hr_" + end));
    }

    private static Object count() throws Exception {
        return cs.queryValue("select (select count(*) from TopDboardMetaTable) + (select count(*) from TopDboard24HourMetaTable)");
    }

    /** Loads a collector's top application file of the window ending at endTime as the Central Server's intake does. */
    private static void load(String dashType, long endTime) throws Exception {
        // Uses a fresh temporary directory under NFAFiles for each call, so loads never share
        // files.
        File dir = Files.createTempDirectory(new File(cs.home, "NFAFiles").toPath(), "dash").toFile();
        // Each window starts one HOUR before its end time.
        Files.write(new File(dir, "TopDashMeta.txt").toPath(),
                ("Type=" + dashType + "\nStartTime=" + (endTime - HOUR) + "\nEndTime=" + endTime + "\n").getBytes(StandardCharsets.UTF_8));
        // Writes one tab-separated application row, which is the single row counted later.
        Files.write(new File(dir, "TopApp" + dashType + ".txt").toPath(), "http\t2000000\n".getBytes(StandardCharsets.UTF_8));
        TopDashDataLoader.getInstance().loadData(dir.getPath());
    }
}
