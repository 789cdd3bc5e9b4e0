/*
 * Stand-in for the host product's (OpManager / NetFlow Analyzer) start-up class.
 * It does the host's part of a start: an installation is the folder in the system property "server.home";
 * a cold start is one whose database does not hold the schema yet (conf/schema.sql is run on it and the host's
 * own rows of conf/HostData.xml are added);
 * an embedded Jetty serves, on the web port of conf/server.xml (https with the self-signed key of
 * OPMCertificateManager), the Central Server servlets, the host's /api/json stand-in behind the host's request
 * filter, the host's widget and OpManager Enterprise probe message endpoints;
 * then the task engine starts the stored schedules, the NetFlow device caches are filled (but on OpManager
 * Enterprise), NFAEEInitialize and OPMEENFAInitialize are initialized (and an OpManager Enterprise probe does its
 * start-up renames and data migration and takes its ID range) and the server is reported started.
 * The options -Dnfaee.migrateToCS / -Dnfaee.revertToStandAlone make the host UI's stand-alone migration calls.
 */
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.api.APIRequestFilter;
import com.adventnet.me.opmanager.server.api.APIServlet;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.nfaee.cs.NFAEEMigration;
import com.adventnet.nfaee.service.NFAEEInitialize;
import com.adventnet.nfaee.servlet.BuildNoServlet;
import com.adventnet.nfaee.servlet.CollectorConfInfoServlet;
import com.adventnet.nfaee.servlet.ConfServlet;
import com.adventnet.nfaee.servlet.CriticalDataServlet;
import com.adventnet.nfaee.servlet.FosServlet;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.netflow.dashboard.widgets.WidgetServlet;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.HostSettings;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opmeenfa.service.OPMEENFAInitialize;
import com.adventnet.opmeenfa.service.ProbeDetailHandler;
import com.adventnet.opmeenfa.util.ProbeDataMigrationHandler;
import com.adventnet.opmeenfa.util.ProbeStartupHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.me.opmanager.extranet.remote.communication.fw.central.ProbeMessageServlet;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class Starter {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.mfw");
    private static volatile boolean started = false;
    private static Server webServer = null;

    public static boolean isStarted() {
        return started;
    }

    public static void main(String[] args) throws Exception {
        start();
        webServer.join();
    }

    /* Starts the installation named by the system property server.home; returns the web port it serves. */
    public static synchronized int start() throws Exception {
        String home = System.getProperty("server.home");
        if (home == null) {
            throw new IllegalStateException("the system property server.home must name the installation folder");
        }
        boolean isColdStart = !hasSchema();
        if (isColdStart) {
            createSchema(new File(home, "conf" + File.separator + "schema.sql"));
            DataAccess.add(Xml2DoConverter.transform(home + File.separator + "conf" + File.separator + "HostData.xml"));
        }
        String[] portProto = NFAEEUtil.getPortProtocol();
        int port = Integer.parseInt(portProto[1]);
        webServer = new Server();
        webServer.addConnector(createConnector(webServer, "https".equalsIgnoreCase(portProto[0]), port, home));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        addServlet(context, new BuildNoServlet(), "BuildNoServlet");
        addServlet(context, new ConfServlet(), "ConfServlet");
        addServlet(context, new CollectorConfInfoServlet(), "CollectorConfInfoServlet");
        addServlet(context, new CriticalDataServlet(), "CriticalDataServlet");
        addServlet(context, new FosServlet(), "FosServlet");
        context.addServlet(new ServletHolder(new APIServlet()), "/api/json/*");
        context.addServlet(new ServletHolder(new ProbeMessageServlet()), "/servlets/ProbeMessageServlet");
        context.addFilter(APIRequestFilter.class, "/api/json/*", EnumSet.of(DispatcherType.REQUEST));
        WidgetServlet.register(context);
        webServer.setHandler(context);
        webServer.start();
        BeanUtil.lookup("Scheduler");
        if (!NmsUtil.isOPM) {
            NetFlowUtil.getInstance(); // the int device caches (OpManager Enterprise router IDs are longs)
        }
        NFAEEInitialize.getInstance().initialize(isColdStart);
        OPMEENFAInitialize.getInstance().initialize(isColdStart);
        if (NmsUtil.isOPM && NmsUtil.getServerRole() == 2) {
            startProbe();
        }
        migrate(port);
        started = true;
        LOGGER.info("Server started: " + portProto[0] + " port " + port + ", server.home " + home + ", cold start " + isColdStart);
        return port;
    }

    /*
     * Stand-alone to Central Server migration, as the host's UI starts it on a running stand-alone installation:
     * -Dnfaee.migrateToCS=NAME migrates with an internal collector NAME that keeps this web port (as https);
     * -Dnfaee.revertToStandAlone=true sets the installation back to stand-alone.
     */
    private static void migrate(int port) throws Exception {
        String internalCollName = System.getProperty("nfaee.migrateToCS");
        if (internalCollName != null) {
            NFAEEMigration migration = NFAEEMigration.getInstance();
            migration.setInternalColl(true);
            migration.setCollectorName(internalCollName);
            migration.setHttpsPort(port);
            migration.init(true);
        }
        if (Boolean.getBoolean("nfaee.revertToStandAlone")) {
            NFAEEMigration.getInstance().revertToStandAlone();
        }
    }

    /* An OpManager Enterprise probe renames its data files when its ID range moved, migrates its data tables and takes its ID range. */
    private static void startProbe() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT PARAMVALUE FROM System_Properties WHERE PARAMETER = 'OPMEE_PROBE_NFA_ONEMIN_SCH_FILE_RENAME_NEEDED'")) {
            if (rs.next() && "true".equalsIgnoreCase(rs.getString(1))) {
                ProbeStartupHandler.getInstance().checkAndDoOPMEEProbeOneMinSchDirectoryRename();
            }
        }
        ProbeDataMigrationHandler.getInstance().initMigrationSchedule();
        ProbeDetailHandler.setNetFlowIDForProbe(OpmeeHandler.getInstance().getProbeIDForProbeName(NOCServerCommAPI.getInstance().getRegionID()));
    }

    public static synchronized void stop() throws Exception {
        started = false;
        if (webServer != null) {
            webServer.stop();
        }
    }

    private static void addServlet(ServletContextHandler context, HttpServlet servlet, String name) {
        context.addServlet(new ServletHolder(servlet), "/servlets/NFADE" + name);
    }

    private static ServerConnector createConnector(Server server, boolean isHttps, int port, String home) throws Exception {
        ServerConnector connector;
        if (isHttps) {
            OPMCertificateManager.getInstance().enableSSLWithSelfSignedCerts(false);
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(new File(home, "conf" + File.separator + "server.keystore").getAbsolutePath());
            ssl.setKeyStorePassword(HostSettings.get("ssl.keystorePassword", null));
            ssl.setSniRequired(false);
            HttpConfiguration httpsConf = new HttpConfiguration();
            SecureRequestCustomizer customizer = new SecureRequestCustomizer();
            customizer.setSniHostCheck(false);
            httpsConf.addCustomizer(customizer);
            connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(httpsConf));
        }
        else {
            connector = new ServerConnector(server);
        }
        connector.setPort(port);
        return connector;
    }

    private static boolean hasSchema() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             ResultSet rs = conn.getMetaData().getTables(null, null, "collector_properties", null)) {
            return rs.next();
        }
    }

    private static void createSchema(File schemaFile) throws Exception {
        String sql = new String(Files.readAllBytes(schemaFile.toPath()), StandardCharsets.UTF_8);
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            for (String statement : sql.split(";")) {
                if (!statement.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                    stmt.execute(statement);
                }
            }
        }
        LOGGER.info("Database schema created from " + schemaFile);
    }
}
