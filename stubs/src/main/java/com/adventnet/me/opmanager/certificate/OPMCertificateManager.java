/* Stand-in for the host product's (OpManager) OPMCertificateManager:
   - trustCertificateFromURL fetches the certificate the peer presents in a TLS handshake and records it in the trust
     store ${server.home}/conf/client.keystore (PKCS12, the password the project's registerHttps sets), under the
     alias "<host>_<port>"; the answer holds CertificateName (the alias), Subject, Issuer, NotAfter, SHA256.
   - enableSSLWithSelfSignedCerts makes the server's own self-signed key pair with the JDK keytool in
     ${server.home}/conf/server.keystore (PKCS12); path and password are left in conf/host.properties as
     ssl.keystore and ssl.keystorePassword for the web server, and trusts it in conf/client.keystore. */
package com.adventnet.me.opmanager.certificate;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.nms.util.HostSettings;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class OPMCertificateManager {

    private static final OPMCertificateManager INSTANCE = new OPMCertificateManager();
    private static final char[] TRUST_STORE_PASSWORD = "passwd".toCharArray();

    public static OPMCertificateManager getInstance() {
        return INSTANCE;
    }

    private static File confFile(String name) {
        return new File(System.getProperty("server.home", "."), "conf" + File.separator + name);
    }

    /** @param replace replace a certificate already recorded for this peer */
    public synchronized Map<String, String> trustCertificateFromURL(String url, boolean replace) throws Exception {
        URL u = new URL(url);
        int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
        X509Certificate[][] presented = new X509Certificate[1][];
        TrustManager recorder = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                throw new UnsupportedOperationException();
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                presented[0] = chain;
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {recorder}, null);
        try (SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket(u.getHost(), port)) {
            socket.setSoTimeout(60000);
            socket.startHandshake();
        }
        if (presented[0] == null || presented[0].length == 0) {
            throw new IllegalStateException("no certificate presented by " + url);
        }
        X509Certificate cert = presented[0][0];
        String alias = (u.getHost() + "_" + port).toLowerCase();
        KeyStore store = loadTrustStore();
        if (replace || !store.containsAlias(alias)) {
            store.setCertificateEntry(alias, cert);
            saveTrustStore(store);
        }
        Map<String, String> info = new HashMap<>();
        info.put("CertificateName", alias);
        info.put("Subject", cert.getSubjectX500Principal().getName());
        info.put("Issuer", cert.getIssuerX500Principal().getName());
        info.put("NotAfter", String.valueOf(cert.getNotAfter().getTime()));
        StringBuilder fp = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
            fp.append(String.format("%02X", b));
        }
        info.put("SHA256", fp.toString());
        return info;
    }

    /** @param regenerate make a new key pair even when the server key store exists */
    public synchronized void enableSSLWithSelfSignedCerts(boolean regenerate) throws Exception {
        File storeFile = confFile("server.keystore");
        String password = HostSettings.get("ssl.keystorePassword", null);
        if (storeFile.isFile() && !regenerate && password != null) {
            return;
        }
        password = ITOMSecurityUtil.getInstance().getSecureRandomKey();
        storeFile.getParentFile().mkdirs();
        storeFile.delete();
        String host = InetAddress.getLocalHost().getCanonicalHostName();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        ProcessBuilder pb = new ProcessBuilder(Arrays.asList(keytool, "-genkeypair", "-noprompt", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host + ",dns:localhost", "-storetype", "PKCS12",
                "-keystore", storeFile.getAbsolutePath(), "-storepass:env", "KS_PASS", "-keypass:env", "KS_PASS"));
        pb.environment().put("KS_PASS", password);
        Process p = pb.redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        HostSettings.set("ssl.keystore", storeFile.getAbsolutePath());
        HostSettings.set("ssl.keystorePassword", password);
        trustOwnCertificate(storeFile, password.toCharArray());
    }

    /* The installation trusts its own certificate: it calls its own web API over https (e.g. replayed configuration). */
    private void trustOwnCertificate(File serverStore, char[] password) throws Exception {
        KeyStore server = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(serverStore)) {
            server.load(in, password);
        }
        KeyStore store = loadTrustStore();
        store.setCertificateEntry("own_server", server.getCertificate("server"));
        saveTrustStore(store);
    }

    private KeyStore loadTrustStore() throws Exception {
        File storeFile = confFile("client.keystore");
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (storeFile.isFile()) {
            try (InputStream in = new FileInputStream(storeFile)) {
                store.load(in, TRUST_STORE_PASSWORD);
            }
        } else {
            store.load(null, TRUST_STORE_PASSWORD);
        }
        return store;
    }

    private void saveTrustStore(KeyStore store) throws Exception {
        File storeFile = confFile("client.keystore");
        storeFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(storeFile)) {
            store.store(out, TRUST_STORE_PASSWORD);
        }
    }
}
