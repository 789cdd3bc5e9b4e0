/* Stand-in for the host product's (OpManager) SnapshotDetails: the widget layout of a snapshot page, read from
   ${server.home}/conf/SnapshotDetails.json ({snapName: {"snapList": [{"name": .., ...}]}}). */
package com.adventnet.me.opmanager.server.widgets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotDetails {

    public static JSONObject getSnapDetailsList(String snapName) {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "SnapshotDetails.json");
        JSONObject all = new JSONObject();
        if (file.isFile()) {
            try {
                all = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new JSONException("cannot read " + file, e);
            }
        }
        JSONObject snap = all.optJSONObject(snapName);
        if (snap == null) {
            snap = new JSONObject();
        }
        if (!snap.has("snapList")) {
            snap.put("snapList", new JSONArray());
        }
        snap.put("snapName", snapName);
        return snap;
    }
}
