/* Stand-in for the host product's (OpManager) PatchVersionChecker: the custom patch (QPM) issue IDs applied to this
   installation come from its settings (conf/host.properties key customPatchIssueIDs, comma list); the Central Server
   keeps in memory each collector's reported patch version and issue IDs. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.HostSettings;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PatchVersionChecker {

    private static final PatchVersionChecker INSTANCE = new PatchVersionChecker();
    private final Map<String, String[]> probeDetails = new ConcurrentHashMap<>();

    public static PatchVersionChecker getInstance() {
        return INSTANCE;
    }

    public String getCustomPatchIssueIDs() {
        return String.join(",", split(HostSettings.get("customPatchIssueIDs", "")));
    }

    /** Records the collector's patch state; true when it lacks one of this installation's custom patches. */
    public boolean checkforCustomPatch(String centralPatchVersion, String probePatchVersion, String probeId, String probeIssueIds) {
        if (probeId != null) {
            probeDetails.put(probeId, new String[] {probePatchVersion, probeIssueIds});
        }
        Set<String> probeIssues = split(probeIssueIds);
        for (String issue : split(HostSettings.get("customPatchIssueIDs", ""))) {
            if (!probeIssues.contains(issue)) {
                return true;
            }
        }
        return false;
    }

    public void deleteProbeDetails(String probeId) {
        probeDetails.remove(probeId);
    }

    private static Set<String> split(String ids) {
        Set<String> set = new LinkedHashSet<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    set.add(id.trim());
                }
            }
        }
        return set;
    }
}
