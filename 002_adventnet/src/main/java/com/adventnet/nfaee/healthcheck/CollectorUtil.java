package com.adventnet.nfaee.healthcheck;

import com.adventnet.nfaee.util.NFAEEConstants;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps, on the collector, the time of the last successful exchange with the Central Server.
 */
public class CollectorUtil {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    private static CollectorUtil collUtil = null;

    private volatile long lastCommunicationTime = -1;

    public static synchronized CollectorUtil getInstance() {
        if (collUtil == null) {
            collUtil = new CollectorUtil();
        }
        return collUtil;
    }

    private CollectorUtil() {
    }

    /**
     * Records now as the last communication with the Central Server; logs when the one before was
     * longer ago than two probe intervals (the collector was cut off from the Central Server).
     */
    public void checkAndUpdateLastCommunicationTimeInCollector() {
        long now = System.currentTimeMillis();
        long last = lastCommunicationTime;
        lastCommunicationTime = now;
        if (last > 0 && now - last > 2 * NFAEEConstants.probeTimerInterval) {
            LOGGER.log(Level.INFO, "Communication with the Central Server resumed, last one was at {0}", new Date(last));
        }
    }
}
