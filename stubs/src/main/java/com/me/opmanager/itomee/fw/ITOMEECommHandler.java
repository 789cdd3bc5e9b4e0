/* Stand-in for the host product's (OpManager Enterprise) ITOMEECommHandler on a Central Server: takes the ITOM EE
   data a collector sends. No module of this build consumes it, so it is checked and logged. */
package com.me.opmanager.itomee.fw;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMEECommHandler {

    private static final Logger LOGGER = Logger.getLogger(ITOMEECommHandler.class.getName());
    private static final ITOMEECommHandler INSTANCE = new ITOMEECommHandler();

    public static ITOMEECommHandler getInstance() {
        return INSTANCE;
    }

    public void processDataFromSlave(Object data) {
        if (data == null) {
            throw new IllegalArgumentException("no data");
        }
        LOGGER.log(Level.INFO, "ITOM EE data received: {0}", data);
    }
}
