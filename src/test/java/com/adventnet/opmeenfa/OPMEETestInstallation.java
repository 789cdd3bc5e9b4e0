package com.adventnet.opmeenfa;

import static org.junit.Assert.assertEquals;

import com.adventnet.nfaee.TestInstallation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * An OpManager Enterprise installation for a test: NetFlow stand-alone (WORKING_MODE 0) with the role (1 central,
 * 2 probe) and further settings in conf/host.properties, and the probes it knows as ProbeDetails rows
 * (PROBENAME "probe-ID") that conf/HostData.xml seeds on the cold start.
 */
public final class OPMEETestInstallation {

    private OPMEETestInstallation() {
    }

    public static TestInstallation create(String name, int serverRole, String settings, long... probeIDs) throws Exception {
        // WORKING_MODE 0 is NetFlow stand-alone. The OpManager role goes into host.properties
        // below.
        TestInstallation inst = TestInstallation.create(name, 0);
        // Appended after what create wrote, creating the file if it is missing. settings must be
        // whole lines, each ending in a newline.
        Files.write(new File(inst.home, "conf/host.properties").toPath(),
                ("isOPM=true\nserverRole=" + serverRole + "\n" + settings).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        StringBuilder rows = new StringBuilder();
        for (long id : probeIDs) {
            rows.append("<ProbeDetails PROBEID=\"").append(id).append("\" PROBENAME=\"probe-").append(id).append("\"/>");
        }
        // Adds one ProbeDetails element per ID before the closing tag. With no IDs, the file stays
        // as it was.
        TestInstallation.replace(new File(inst.home, "conf/HostData.xml"), "</HostData>", rows + "</HostData>");
        return inst;
    }

    public static void waitFor(TestInstallation inst, String sql, Object expected) throws Exception {
        long until = System.currentTimeMillis() + 30000;
        // equals compares types too, so expected must have the type queryValue gives (2 does not
        // equal 2L). Polls every 200 ms for up to 30 seconds, and the assertion reports the SQL.
        while (!expected.equals(inst.queryValue(sql)) && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals(sql, expected, inst.queryValue(sql));
    }
}
