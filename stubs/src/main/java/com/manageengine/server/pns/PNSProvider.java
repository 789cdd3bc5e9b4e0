/* Stand-in for the host product's (OpManager) PNSProvider: push notifications to the browser sessions connected to
   this server. No web UI connects to this build, so each message goes to the log only. */
package com.manageengine.server.pns;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PNSProvider {

    private static final Logger LOGGER = Logger.getLogger(PNSProvider.class.getName());

    public static void sendToAllConnectedSessions(String message) {
        LOGGER.log(Level.INFO, "push notification to connected sessions: {0}", message);
    }
}
