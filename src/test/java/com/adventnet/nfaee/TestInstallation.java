package com.adventnet.nfaee;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;

/**
 * An installation for a test: a fresh copy of the template server_home in target/installations/NAME, on a free
 * web port, with its own empty database nfaee_NAME on the PostgreSQL of the template's setting, so that its first
 * start is a cold one (a Collector serves http, a Central Server https). An installation is started in this JVM (server.home) or in a JVM of its own.
 */
public final class TestInstallation {

    public final String name;
    public final File home;
    public final int port;
    public final String dbUrl;
    private final Properties dbSetting;
    private Process process;

    private TestInstallation(String name, File home, int port, String dbUrl, Properties dbSetting) {
        this.name = name;
        this.home = home;
        this.port = port;
        this.dbUrl = dbUrl;
        this.dbSetting = dbSetting;
    }

    /** Lays out the installation with the working mode (1 Central Server, 2 Collector) and an empty database. */
    public static TestInstallation create(String name, int workingMode) throws Exception {
        // several test runs at once on one machine keep apart by a prefix of their own
        name = System.getProperty("nfaee.test.prefix", "") + name;
        // The path is made absolute because the own-JVM start runs in bin, where a relative
        // server.home would point somewhere else.
        File home = new File("target/installations/" + name).getAbsoluteFile();
        // An earlier run's copy is removed first, so no file it wrote survives into this cold
        // start.
        FileUtils.deleteDirectory(home);
        FileUtils.copyDirectory(new File("server_home"), home);
        int port;
        // Binding port 0 asks the system for a free port. The socket is closed at once so the
        // installation can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Every port attribute in server.xml gets the same number, so the installation has one web
        // port.
        replace(new File(home, "conf/server.xml"), "port=\"\\d+\"", "port=\"" + port + "\"");
        // The pattern matches one digit after WORKING_MODE=, so only modes 0 to 9 fit.
        replace(new File(home, "conf/netflow/nfa.properties"), "WORKING_MODE=\\d", "WORKING_MODE=" + workingMode);
        if (workingMode == 2) {
            // a Collector serves plain http, as the README starts it: the HTTPClient library it calls itself with has no https
            replace(new File(home, "conf/server.xml"), "SSLEnabled=\"true\"", "SSLEnabled=\"false\"");
        }
        Properties db = new Properties();
        // The template settings are read before url is rewritten. They give the PostgreSQL server
        // to create the database on, and the credentials kept for this class's own queries.
        try (InputStream in = new FileInputStream(new File(home, "conf/database_params.properties"))) {
            db.load(in);
        }
        String templateUrl = db.getProperty("url");
        // '-' becomes '_' so the name works as an unquoted identifier: "coll-scope-cs" gives
        // nfaee_coll_scope_cs.
        String database = "nfaee_" + name.replace('-', '_');
        try (Connection conn = DriverManager.getConnection(templateUrl, db.getProperty("username"), db.getProperty("password"));
             Statement stmt = conn.createStatement()) {
            // WITH (FORCE) ends sessions still open on an earlier run's database, so the drop does
            // not fail on them.
            stmt.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            stmt.execute("CREATE DATABASE " + database);
        }
        // Only the text after the last '/' changes: ".../nfa" becomes ".../nfaee_sequence_cs".
        String dbUrl = templateUrl.substring(0, templateUrl.lastIndexOf('/') + 1) + database;
        // Each backslash is doubled because replaceAll reads a backslash in the replacement as an
        // escape, so the file gets it once.
        replace(new File(home, "conf/database_params.properties"), "url=.*", "url=" + dbUrl.replace("\\", "\\\\"));
        return new TestInstallation(name, home, port, dbUrl, db);
    }

    /**
     * Rewrites the file in place as UTF-8, replacing every match. A file with no match is written
     * back unchanged.
     */
    public static void replace(File file, String regex, String replacement) throws IOException {
        Path path = file.toPath();
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        Files.write(path, text.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }

    /** Makes this installation the one of this JVM: com.adventnet.mfw.Starter.start() then starts it. */
    public TestInstallation useInThisJvm() {
        // This only sets the property, so it must come before Starter.start().
        System.setProperty("server.home", home.getPath());
        return this;
    }

    /**
     * Starts the installation in a JVM of its own, from its bin folder as the host starts it, and waits until it
     * serves its web port; the log is server.log in the installation.
     */
    public TestInstallation startInOwnJvm(String... jvmOptions) throws Exception {
        List<String> cmd = new ArrayList<>();
        // The child uses this JVM's java and class path, so it runs the same classes as the tests.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dserver.home=" + home.getPath());
        cmd.addAll(Arrays.asList(jvmOptions));
        cmd.add("com.adventnet.mfw.Starter");
        File log = new File(home, "server.log");
        File bin = new File(home, "bin");
        // bin is created if the copy lacks it, since the process cannot start in a missing
        // directory.
        bin.mkdirs();
        // The old log is deleted so a "Server started" from an earlier start of the same
        // installation cannot end the wait at once.
        Files.deleteIfExists(log.toPath());
        // Error output goes into the same log, the file the failure message points to.
        process = new ProcessBuilder(cmd).directory(bin).redirectErrorStream(true).redirectOutput(log).start();
        // Polls every 200 ms for up to 120 s. A process that exits early fails at once rather than
        // waiting out the time.
        long until = System.currentTimeMillis() + 120000;
        while (!TestInstallation.read(log).contains("Server started")) {
            if (!process.isAlive() || System.currentTimeMillis() > until) {
                throw new IllegalStateException(name + " did not start, see " + log);
            }
            Thread.sleep(200);
        }
        return this;
    }

    public void stop() throws Exception {
        // An installation used only in this JVM has no process, so stop does nothing for it.
        // Otherwise stop returns after at most 30 s.
        if (process != null) {
            process.destroy();
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }

    /** Waits for the installation's own JVM to end by itself; returns its exit code. */
    public int waitForExit(long seconds) throws Exception {
        // Only valid after startInOwnJvm; before that process is null.
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            throw new IllegalStateException(name + " is still running, see " + new File(home, "server.log"));
        }
        return process.exitValue();
    }

    /** Points this Collector at a Central Server: its installation key and its host and web port. */
    public void joinCentralServer(TestInstallation cs) throws Exception {
        // The Central Server must already have started on its database, since the row COLLECTOR_ID
        // = -1 holds the key.
        Object key = cs.queryValue("SELECT UNIQUE_ID FROM Collector_Properties WHERE COLLECTOR_ID = -1");
        replace(new File(home, "conf/NFAEE/Collector.properties"), "CENTRAL_INSTALLATION_KEY=.*", "CENTRAL_INSTALLATION_KEY=" + key);
        // The Collector reaches the Central Server on the port create picked for it.
        replace(new File(home, "conf/NFAEE/ReportingServerInfo.xml"), "HTTPS_PORT=\"\\d+\"", "HTTPS_PORT=\"" + cs.port + "\"");
    }

    /** Runs a statement on this installation's database. */
    public void execute(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(dbUrl, dbSetting.getProperty("username"), dbSetting.getProperty("password"));
             Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    /** A value of the first row of a query on this installation's database, or null. */
    public Object queryValue(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(dbUrl, dbSetting.getProperty("username"), dbSetting.getProperty("password")); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            // Only column 1 of the first row is read. An empty result and a SQL NULL both give
            // null.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** An HTTPS connection to this installation that trusts its self-signed certificate. */
    public HttpURLConnection open(String path) throws Exception {
        // Every certificate chain and every host name is accepted. This works only for an https
        // installation, not a Collector serving http.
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
        // A missing file reads as "", so the start loop keeps polling until the child writes its
        // log.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
