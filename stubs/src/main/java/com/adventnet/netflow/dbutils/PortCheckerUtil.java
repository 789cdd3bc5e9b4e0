/* Stand-in for the host product's (OpManager) PortCheckerUtil: the web ports of a server.xml (Connector
 * elements: SSLEnabled="true" gives HTTPS_PORT, otherwise HTTP_PORT) and the port settings handed to it, kept in memory. */
package com.adventnet.netflow.dbutils;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortCheckerUtil {

    private static final PortCheckerUtil INSTANCE = new PortCheckerUtil();
    private final HashMap<String, String> ports = new HashMap<String, String>();
    private final Properties opmPortProps = new Properties();
    private final Properties startupProps = new Properties();

    public static PortCheckerUtil getInstance() {
        return INSTANCE;
    }

    public void parseXml(String serverXml) {
        ports.clear();
        try {
            NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(serverXml))
                    .getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                if (connector.getAttribute("port").length() > 0) {
                    ports.put("true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")) ? "HTTPS_PORT" : "HTTP_PORT", connector.getAttribute("port"));
                }
            }
        } catch (Exception e) {
            Logger.getLogger("com.adventnet.netflow").log(Level.WARNING, "Cannot read " + serverXml, e);
        }
    }

    /** "HTTP_PORT" / "HTTPS_PORT" -> port of the last parsed server.xml. */
    public HashMap getWebServerPort() {
        return new HashMap<String, String>(ports);
    }

    public void updateOPMPortProps(Properties props) {
        opmPortProps.putAll(props);
    }

    public void updateStartupProperties(Properties props) {
        startupProps.putAll(props);
    }
}
