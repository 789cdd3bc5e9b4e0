/* Stand-in for the host product's (OpManager) OpmStartupUtil: records the web server protocol and SSL state in the
   installation's settings (conf/host.properties keys webserver.protocol, webserver.ssl) for the next start. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.HostSettings;

public class OpmStartupUtil {

    private static final OpmStartupUtil INSTANCE = new OpmStartupUtil();

    public static OpmStartupUtil getInstance() {
        return INSTANCE;
    }

    public void setHttpsProperties(String protocol, String sslState) {
        HostSettings.set("webserver.protocol", protocol);
        HostSettings.set("webserver.ssl", sslState);
    }
}
