/*
 * Runs top dashboard integration tests against two installations: a Central Server in a JVM of its
 * own and a Collector that this JVM starts after joining it to that server. The a_ tests run
 * against the fresh Collector: an empty six-hour window yields no zip and no Data_ file, and
 * widgets answer without result rows. b_ seeds devices and ten-minute traffic on the Collector,
 * shortens the last hour schedule and polls the Central Server until its meta table lists the
 * loaded tables. c_ reads those tables back through the /widgets endpoint, so it depends on b_
 * having run first, and e_ checks schedule start minutes after a clock delta.
 */
package com.adventnet.nfaee.topdashboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.Starter;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.nfaee.TestInstallation;
import com.adventnet.nfaee.topdashboard.timeslider.TopDashLast6Hr;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A Central Server in a JVM of its own and a Collector in this one, started as the README starts them: the
 * Collector's top dashboard schedule exports the flow rows of its last hour, the Central Server loads the zip and
 * its widgets answer from the loaded tables. The tests run in name order: the first one sees the fresh Collector.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TopDashboardTest {

    /**
     * Times are floored to a ten-minute boundary by dividing and multiplying by TEN_MIN, e.g.
     * 1234567 ms becomes 1200000 ms.
     */
    private static final long TEN_MIN = 600000L;
    private static final long HOUR = 3600000L;

    /**
     * Shared by all tests: cs is reached only through SQL and HTTP, while coll is the installation
     * whose server Starter runs in this JVM.
     */
    private static TestInstallation cs;
    private static TestInstallation coll;

    @BeforeClass
    public static void startCentralServerAndCollector() throws Exception {
        // The Central Server is started first, in a separate JVM, because the Collector joins it
        // before starting.
        cs = TestInstallation.create("topdash-cs", 1).startInOwnJvm();
        coll = TestInstallation.create("topdash-coll", 2);
        // The Collector is joined and made this JVM's installation before Starter.start, so the
        // started server is that Collector.
        coll.joinCentralServer(cs);
        coll.useInThisJvm();
        Starter.start();
    }

    @AfterClass
    public static void stopAll() throws Exception {
        // Stops the Collector in this JVM, then ends the Central Server's JVM.
        Starter.stop();
        cs.stop();
    }

    @Test
    public void a_emptyWindowGivesNoFile() throws Exception {
        // The window is the six hours up to the last ten-minute boundary, when no flow rows exist
        // yet.
        long toTime = System.currentTimeMillis() / TEN_MIN * TEN_MIN;
        assertNull(new TopDashLast6Hr(toTime - 6 * HOUR, toTime).zipDataNow());
        // File.list returns null when the directory is missing, which the next line counts as zero
        // files.
        String[] files = new File(NFAEEConstants.CONF_DIRECTORY).list((dir, name) -> name.startsWith("Data_"));
        assertEquals(0, files == null ? 0 : files.length);
    }

    @Test
    public void a_timeframeWithNoTableAnswersEmpty() throws Exception {
        // before b_ gives the Collector rows: its own 6 and 24 hour schedules may run at any time and load tables
        assertFalse(widget("TopStats", "40014", "Last24Hour").getJSONObject("TopHash").has("ResultVector"));
        // Both a 24 hour and a 6 hour timeframe are checked, because no table has been loaded for
        // either one yet.
        assertFalse(widget("TopNTraffic", "40007", "Last6Hour").getJSONObject("topNTraffic").has("rest_Vector"));
    }

    @Test
    public void b_scheduledRunIsLoadedOnTheCentralServer() throws Exception {
        // a device with two interfaces (100 kbps) and 30 minutes ago the traffic of its interfaces and conversations
        String t = "'" + new Timestamp(System.currentTimeMillis() / TEN_MIN * TEN_MIN - 3 * TEN_MIN) + "'";
        // Device and interface rows go to both installations, because the Central Server's widgets
        // show names such as 'wan'; 'on conflict do nothing' lets rows that already exist pass.
        for (TestInstallation inst : new TestInstallation[]{coll, cs}) {
            inst.execute("insert into NetFlow_Router values (50001, '192.0.2.1', 'edge-1', 0) on conflict do nothing");
            inst.execute("insert into IDGen values (5000001), (5000002) on conflict do nothing");
            inst.execute("insert into NetFlow_Interface values (5000001, 50001, 'wan', 1, 0, 100000, 100000),"
                    + " (5000002, 50001, 'lan', 2, 0, 100000, 100000) on conflict do nothing");
        }
        // Traffic per interface: wan has 3000000 source octets and lan 1000000, so the device
        // total is 4000000.
        coll.execute("insert into SrcIf10Min values (5000001, 3000000, 3000, " + t + "), (5000002, 1000000, 1000, " + t + ")");
        // The destination rows become OUT_OCTETS: lan (5000002) has 2000000, which the load check
        // below expects.
        coll.execute("insert into DstIf10Min values (5000001, 600000, 600, " + t + "), (5000002, 2000000, 2000, " + t + ")");
        // Protocol numbers 6 and 17 are TCP and UDP, so the 2000000-octet http conversation counts
        // as TCP.
        coll.execute("insert into Conv10Min values (5000001, '10.0.0.1', '10.0.0.2', 80, 'http', 6, 0, 2000000, 2000, " + t + "),"
                + " (5000002, '10.0.0.3', '10.0.0.4', 443, 'https', 17, 46, 1000000, 1000, " + t + ")");

        // the task engine runs the last hour schedule in two to three seconds
        TopDashConfHandler.getInstance().updateScheduleTime(TopDashConfHandler.HOUR_SCH, 1000L, 3000L, 10L);
        // The load is polled for up to 60 seconds, at 300 ms intervals.
        long until = System.currentTimeMillis() + 60000;
        // count(*) comes back as a Long, so it is compared with Long.valueOf(14); calling equals
        // on the expected value also tolerates a null result.
        while (!Long.valueOf(14).equals(cs.queryValue("select count(*) from TopDboardMetaTable")) && System.currentTimeMillis() < until) {
            Thread.sleep(300);
        }
        // The count is asserted again after the loop, so a timeout reports the actual count.
        assertEquals(14L, cs.queryValue("select count(*) from TopDboardMetaTable"));
        // In LIKE, \_ matches a literal underscore; the other loaded tables share this name's
        // suffix, so the replace calls below derive their names.
        String app = (String) cs.queryValue("select LOOKUP_TABLENAME from TopDboardMetaTable where LOOKUP_TABLENAME like 'TopAppLstHr\\_%'");
        assertEquals(2000000L, cs.queryValue("select OCTETS from " + app + " where APP_NAME = 'http'"));
        assertEquals(2000000L, cs.queryValue("select OCTETS from " + app.replace("TopApp", "TopProt") + " where PROTOCOLNAME = 'TCP'"));
        assertEquals(2000000L, cs.queryValue("select OUT_OCTETS from " + app.replace("TopApp", "IntfTraffLH") + " where INTERFACE_ID = 5000002"));
        // 4000000 is the sum of the source octets of both interfaces: 3000000 + 1000000.
        assertEquals(4000000L, cs.queryValue("select OCTETS from " + app.replace("TopApp", "TopDevTraff") + " where ROUTER_ID = 50001"));
    }

    @Test
    public void c_widgetsAnswerFromTheLoadedTables() throws Exception {
        // Each pair is a widget ID and the value expected in the wan row: 3000000 bytes / 1048576
        // = 2.86 MB; 3000000 × 8 bits / 3600 s = 6666.67 bps = 6.67 Kbps, which is 7% of the
        // 100000 speed; and 3000 packets.
        String[][] traffic = {{"40001", "2.86 MB"}, {"40004", "6.67 Kbps"}, {"40007", "7%"}, {"40010", "3000"}};
        for (String[] w : traffic) {
            JSONObject topN = widget("TopNTraffic", w[0], "LastHour").getJSONObject("topNTraffic");
            // In the top row, column 3 holds the interface name and column 4 holds the value for
            // that widget.
            JSONArray first = topN.getJSONArray("rest_Vector").getJSONArray(0);
            assertEquals("wan", first.getString(3));
            assertEquals(w[1], first.getString(4));
        }
        // Conversations are listed with the 2000000-octet http pair first and the https pair
        // second.
        JSONArray conv = widget("TopNConversation", "40013", "LastHour").getJSONObject("AcrossConvHash").getJSONArray("AcrossConv");
        assertEquals("[10.0.0.1, 10.0.0.2, http, TCP]", conv.getJSONArray(0).toList().subList(0, 4).toString());
        assertEquals("[10.0.0.3, 10.0.0.4, https, UDP]", conv.getJSONArray(1).toList().subList(0, 4).toString());

        JSONObject stats = widget("TopStats", "40014", "LastHour").getJSONObject("TopHash");
        assertEquals("http", stats.getJSONArray("ResultVector").getJSONArray(0).getString(1));
        // The application file and the first chart named in the answer must exist in this JVM's
        // temp directory.
        assertTrue(new File(System.getProperty("java.io.tmpdir"), stats.getString("appFileName")).isFile());
        assertTrue(new File(System.getProperty("java.io.tmpdir"), stats.getJSONArray("chart").getString(0)).isFile());

        JSONObject dev = widget("TopNDevice", "40019", "LastHour").getJSONObject("topNTraffic");
        // Each device row starts with the router ID, its name and its total octets: 4000000.
        assertEquals("[50001, edge-1, 4000000]", dev.getJSONArray("topDevData").getJSONArray(0).toList().subList(0, 3).toString());
        assertEquals("100", dev.getJSONArray("topDevData").getJSONArray(0).getString(5));
    }

    @Test
    public void e_rescheduleMovesTheStartDatesByTheDelta() throws Exception {
        // A three-minute delta must move the schedule start minutes as the three asserts below
        // expect.
        NFAEEUtil.getInstance().updateDelta(3 * 60000L); // the Central Server's clock is 3 minutes behind
        assertEquals(9, startMinute(TopDashConfHandler.HOUR_SCH) % 10);
        assertEquals(0, startMinute(TopDashConfHandler.SIXHOUR_SCH) % 10);
        assertEquals(1, startMinute(TopDashConfHandler.LST_24_SCH) % 30);
        // The Scheduler's next run of the last hour schedule must lie within a second of the
        // START_DATE stored for it.
        long next = ((Scheduler) BeanUtil.lookup("Scheduler")).getAllSchedules().get(TopDashConfHandler.HOUR_SCH).getTime();
        Timestamp start = (Timestamp) coll.queryValue("select START_DATE from Periodic p inner join Schedule s on s.SCHEDULE_ID = p.SCHEDULE_ID"
                + " where SCHEDULE_NAME = '" + TopDashConfHandler.HOUR_SCH + "'");
        assertTrue(Math.abs(next - start.getTime()) < 1000);
    }

    /**
     * Reads the START_DATE of the named schedule from the Collector's database and returns its
     * minute in the default time zone.
     */
    private static int startMinute(String schedule) throws Exception {
        Timestamp start = (Timestamp) coll.queryValue("select START_DATE from Periodic p inner join Schedule s on s.SCHEDULE_ID = p.SCHEDULE_ID"
                + " where SCHEDULE_NAME = '" + schedule + "'");
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        return cal.get(Calendar.MINUTE);
    }

    /**
     * Calls the Central Server's /widgets endpoint for one widget, showing at most five rows. It
     * asserts HTTP 200 and a forward name starting with "top", then returns the answer's
     * attributes.
     */
    private static JSONObject widget(String dataSource, String widgetID, String timePeriod) throws Exception {
        HttpURLConnection conn = cs.open("/widgets?dataSource=com.adventnet.nfaee.dashboard." + dataSource + "&widgetID=" + widgetID
                + "&widgetName=" + dataSource + "&timePeriod=" + timePeriod + "&showOnly=5");
        assertEquals(200, conn.getResponseCode());
        JSONObject answer = new JSONObject(IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8));
        assertTrue(answer.getString("forward").startsWith("top"));
        return answer.getJSONObject("attributes");
    }
}
