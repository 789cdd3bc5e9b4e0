/* Stand-in for the host product's (OpManager) ProxyUtil: the HTTP proxy of this installation from its settings
   (conf/host.properties keys proxy.host, proxy.port, proxy.username, proxy.password, proxy.noProxyFor as a comma
   list). No proxy unless proxy.host is set. When set, the JVM and HTTPClient are pointed at it. */
package com.adventnet.me.opmanager.server.util;

import HTTPClient.HTTPConnection;
import com.adventnet.nms.util.HostSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyUtil {

    private static final Logger LOGGER = Logger.getLogger(ProxyUtil.class.getName());
    private static final ProxyUtil INSTANCE = new ProxyUtil();
    private final List<String> noProxyHosts = new ArrayList<>();

    private ProxyUtil() {
        if (isProxyEnabled()) {
            String host = HostSettings.get("proxy.host", null).trim();
            int port = Integer.parseInt(HostSettings.get("proxy.port", "80").trim());
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", String.valueOf(port));
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", String.valueOf(port));
            HTTPConnection.setProxyServer(host, port);
            for (String h : HostSettings.get("proxy.noProxyFor", "").split(",")) {
                if (!h.trim().isEmpty()) {
                    addToDontProxyFor(h.trim());
                }
            }
        }
    }

    public static ProxyUtil getInstance() {
        return INSTANCE;
    }

    public boolean isProxyEnabled() {
        String host = HostSettings.get("proxy.host", null);
        return host != null && !host.trim().isEmpty();
    }

    /** host, port, username, password of the proxy; empty when there is none. */
    public Properties getProxyProps() {
        Properties props = new Properties();
        if (isProxyEnabled()) {
            props.setProperty("host", HostSettings.get("proxy.host", "").trim());
            props.setProperty("port", HostSettings.get("proxy.port", "80").trim());
            String user = HostSettings.get("proxy.username", null);
            String password = HostSettings.get("proxy.password", null);
            if (user != null) {
                props.setProperty("username", user);
            }
            if (password != null) {
                props.setProperty("password", password);
            }
        }
        return props;
    }

    public synchronized void addToDontProxyFor(String host) {
        if (host == null || noProxyHosts.contains(host)) {
            return;
        }
        noProxyHosts.add(host);
        System.setProperty("http.nonProxyHosts", String.join("|", noProxyHosts));
        try {
            HTTPConnection.dontProxyFor(host);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "cannot exclude {0} from the proxy: {1}", new Object[] {host, e.getMessage()});
        }
    }

    public synchronized List<String> getNoProxyHostList() {
        return new ArrayList<>(noProxyHosts);
    }
}
