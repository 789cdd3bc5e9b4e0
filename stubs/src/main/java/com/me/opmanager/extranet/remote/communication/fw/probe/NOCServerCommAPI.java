/* Stand-in for the host product's (OpManager Enterprise) NOCServerCommAPI on a probe: this probe's region ID
   (conf/host.properties key opmee.regionID, else the host name) and sendData, which POSTs the serialized message to
   the central's URL (key opmee.centralURL) with headers RegionID, MessageType and Priority; a reply other than 2xx
   is an error. */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.nms.util.HostSettings;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class NOCServerCommAPI {

    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    public String getRegionID() {
        String region = HostSettings.get("opmee.regionID", null);
        if (region != null && !region.trim().isEmpty()) {
            return region.trim();
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            throw new IllegalStateException("no region ID set and no host name", e);
        }
    }

    public void sendData(DataObject message, int messageType, int priority) throws IOException {
        String url = HostSettings.get("opmee.centralURL", null);
        if (url == null || url.trim().isEmpty()) {
            throw new IOException("opmee.centralURL is not set");
        }
        message.setMessageType(messageType);
        HttpURLConnection conn = (HttpURLConnection) new URL(url.trim()).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            conn.setRequestProperty("RegionID", message.getRegionID());
            conn.setRequestProperty("MessageType", String.valueOf(messageType));
            conn.setRequestProperty("Priority", String.valueOf(priority));
            try (ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream())) {
                out.writeObject(message);
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("central answered " + code + " for message type " + messageType);
            }
        } finally {
            conn.disconnect();
        }
    }
}
