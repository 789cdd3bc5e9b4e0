package com.adventnet.nfaee;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.Statement;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;

/**
 * An installation for a test: a fresh copy of the template server_home on a free web port, in this JVM's
 * server.home, with an empty database schema so that the start is a cold one.
 */
public final class TestInstallation {

    private TestInstallation() {
    }

    /** Lays out the installation and points server.home at it; returns its web port. */
    public static int create(String name) throws Exception {
        File home = new File("target/installations/" + name).getAbsoluteFile();
        FileUtils.deleteDirectory(home);
        FileUtils.copyDirectory(new File("server_home"), home);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path serverXml = new File(home, "conf/server.xml").toPath();
        String xml = new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8);
        Files.write(serverXml, xml.replaceAll("port=\"\\d+\"", "port=\"" + port + "\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty("server.home", home.getPath());
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute("DROP SCHEMA public CASCADE");
            stmt.execute("CREATE SCHEMA public");
        }
        return port;
    }

    /** An HTTPS connection to this machine that trusts the installation's self-signed certificate. */
    public static HttpURLConnection open(int port, String path) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://localhost:" + port + path).openConnection();
        conn.setSSLSocketFactory(ssl.getSocketFactory());
        conn.setHostnameVerifier((host, session) -> true);
        return conn;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
