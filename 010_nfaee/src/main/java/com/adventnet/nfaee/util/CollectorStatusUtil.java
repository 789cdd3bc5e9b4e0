package com.adventnet.nfaee.util;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central Server thread that watches the collectors: each exchange with a collector (build check, runtime
 * configuration) stamps NFAEEConstants.oneMinuteHash[collectorId]. A collector whose stamp is older than
 * three fetch intervals is marked down (NFAEEConstants.downCollectors, critical event); when its stamp is
 * fresh again it is marked up (clear event). Every change is pushed to the connected clients.
 */
public class CollectorStatusUtil extends Thread {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    private static final int STALE_INTERVALS = 3;

    /* collectors this thread raised a down event for */
    private final Set<String> reportedDown = new HashSet<String>();
    private final long startTime = System.currentTimeMillis();

    public CollectorStatusUtil() {
        super("NFAEE-CollectorStatus");
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(NFAEEConstants.runTimeConfFetchInterval);
                checkCollectors();
            }
            catch (InterruptedException ie) {
                LOGGER.log(Level.INFO, " CollectorStatusUtil stopped");
                return;
            }
            catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " CollectorStatusUtil: error while checking the collectors", ex);
            }
        }
    }

    private void checkCollectors() {
        CollectorDetails[] collectors = CollectorDetails.getCollDetailsList();
        if (collectors == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long staleLimit = STALE_INTERVALS * NFAEEConstants.runTimeConfFetchInterval;
        boolean changed = false;
        for (CollectorDetails coll : collectors) {
            if (coll.isInternalColl() || coll.getState() != CollectorDetails.collEnabled) {
                continue;
            }
            String collID = Integer.toString(coll.getCollID());
            if (NFAEEConstants.inCompatibleCollectors.contains(collID)) {
                continue;
            }
            Long lastContact = (Long) NFAEEConstants.oneMinuteHash.get(collID);
            // a collector not heard of since this server started gets the same time to report
            long last = (lastContact != null) ? lastContact : startTime;
            boolean stale = now - last > staleLimit;
            if (stale && !reportedDown.contains(collID)) {
                NFAEEConstants.downCollectors.add(collID);
                reportedDown.add(collID);
                raiseEvent(coll, true, last);
                changed = true;
            }
            else if (!stale && reportedDown.contains(collID)) {
                NFAEEConstants.downCollectors.remove(collID);
                reportedDown.remove(collID);
                raiseEvent(coll, false, last);
                changed = true;
            }
        }
        if (changed) {
            NFAEEUtil.sendDEStatusToClient();
        }
    }

    private void raiseEvent(CollectorDetails coll, boolean down, long lastContact) {
        String name = coll.getCollectorName();
        String message = down
                ? "Collector " + name + " has not contacted the Central Server since " + new java.util.Date(lastContact)
                : "Collector " + name + " is communicating with the Central Server again";
        LOGGER.log(Level.INFO, " CollectorStatusUtil: {0}", message);
        int severity = down ? OpManagerUtil.getInstance().getCriticalSeverity() : OpManagerUtil.getInstance().getClearSeverity();
        OpManagerServerUtil.generateEvent(name, severity, "Collector_Status_" + coll.getCollID(), "Collector Status",
                message, "Collector_Status_Alarm", name, "Collector Status Alarm", System.currentTimeMillis());
    }
}
