/* Stand-in for the host product's (NetFlow Analyzer) NetFlowParamsHandler: the web server ports of this
 * installation, read from ${server.home}/conf/server.xml. */
package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.dbutils.PortCheckerUtil;

import java.io.File;
import java.util.HashMap;

public class NetFlowParamsHandler {

    private static final NetFlowParamsHandler INSTANCE = new NetFlowParamsHandler();

    public static NetFlowParamsHandler getInstance() {
        return INSTANCE;
    }

    /** "HTTP_PORT" / "HTTPS_PORT" -> port (string). */
    public HashMap getWebServerPort() {
        PortCheckerUtil checker = new PortCheckerUtil();
        checker.parseXml(System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml");
        return checker.getWebServerPort();
    }
}
