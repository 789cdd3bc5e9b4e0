/* Stand-in for the host product's (OpManager ITOM framework) ITOMFosUtil: failover (FOS) state of this
   installation from its settings (conf/host.properties keys fos.enabled, fos.virtualIP, fos.sharedPath,
   fos.httpsPort, fos.httpPort). With FOS off there is no virtual IP and the shared path is the installation. */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.nms.util.HostSettings;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class ITOMFosUtil {

    private static final ITOMFosUtil INSTANCE = new ITOMFosUtil();

    public static ITOMFosUtil getInstance() {
        return INSTANCE;
    }

    public boolean isMickeyFosEnabled() {
        return Boolean.parseBoolean(HostSettings.get("fos.enabled", "false"));
    }

    public String getVirtualIPorHost() {
        return isMickeyFosEnabled() ? HostSettings.get("fos.virtualIP", null) : null;
    }

    /** The folder the FOS peers share, else the installation folder; ends with a separator. */
    public String getSharedPathOrHomeDir() {
        String shared = isMickeyFosEnabled() ? HostSettings.get("fos.sharedPath", null) : null;
        String dir = (shared == null || shared.trim().isEmpty()) ? System.getProperty("server.home", ".") : shared.trim();
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    /** Leaves a note in the shared folder that the peer must reload the SSL settings. */
    public void notifySslUpdateToPeer() throws IOException {
        if (!isMickeyFosEnabled()) {
            return;
        }
        try (Writer out = new FileWriter(getSharedPathOrHomeDir() + "fos_ssl_update.txt")) {
            out.write(String.valueOf(System.currentTimeMillis()));
        }
    }

    public void updatePortsInFosParams(String httpsPort, String httpPort) {
        if (httpsPort != null) {
            HostSettings.set("fos.httpsPort", httpsPort);
        }
        if (httpPort != null) {
            HostSettings.set("fos.httpPort", httpPort);
        }
    }
}
