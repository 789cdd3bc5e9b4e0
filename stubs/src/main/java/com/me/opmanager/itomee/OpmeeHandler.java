/* Stand-in for the host product's (OpManager Enterprise) OpmeeHandler: the probes known to the installation, rows of
   its table ProbeDetails (PROBEID, PROBENAME); a probe's name is its region ID. A central holds a row per probe, a
   probe its own row (the host writes them when a probe registers; here conf/HostData.xml seeds them on a cold start). */
package com.me.opmanager.itomee;

import com.adventnet.nms.util.HostDB;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpmeeHandler {

    private static final OpmeeHandler INSTANCE = new OpmeeHandler();

    public static OpmeeHandler getInstance() {
        return INSTANCE;
    }

    /** [{PROBEID (as String), PROBENAME}] */
    public List<HashMap> getProbeList() {
        List<HashMap> probes = new ArrayList<>();
        for (Map<String, Object> row : HostDB.query("SELECT PROBEID, PROBENAME FROM ProbeDetails ORDER BY PROBEID")) {
            HashMap<String, String> probe = new HashMap<>();
            probe.put("PROBEID", String.valueOf(row.get("probeid")));
            probe.put("PROBENAME", (String) row.get("probename"));
            probes.add(probe);
        }
        return probes;
    }

    /** PROBEID of the probe with this name (region ID), -1 when unknown. */
    public long getProbeIDForProbeName(String probeName) {
        Object id = HostDB.value("SELECT PROBEID FROM ProbeDetails WHERE PROBENAME = ?", probeName);
        return id == null ? -1L : ((Number) id).longValue();
    }
}
