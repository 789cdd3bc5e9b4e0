/* Stand-in for the host product's (OpManager Enterprise) NOCServerCommAPI on a probe: this probe's region ID
   (conf/host.properties key opmee.regionID, else the host name) and sendData, which POSTs the serialized message to
   the central's URL (key opmee.centralURL, the central's /servlets/ProbeMessageServlet) with headers RegionID,
   MessageType and Priority; a reply other than 2xx is an error. Over https the probe trusts its central's certificate,
   recorded in the probe's trust store (conf/client.keystore) on the first contact as the probe's registration does. */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.nms.util.HostSettings;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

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
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(centralTrust(url.trim()));
        }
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

    private static SSLSocketFactory centralTrust(String url) throws IOException {
        try {
            OPMCertificateManager.getInstance().trustCertificateFromURL(url, false);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(System.getProperty("server.home", "."), "conf" + File.separator + "client.keystore"))) {
                store.load(in, "passwd".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx.getSocketFactory();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot trust the central " + url, e);
        }
    }
}
