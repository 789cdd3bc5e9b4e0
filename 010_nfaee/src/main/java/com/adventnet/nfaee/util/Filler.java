/*
 * Waits on fillerMonitor until hasZips is set, clears the flag, then drains each collector's queue
 * and starts one CollectorLoader per collector on the shared executor. LOADING holds the ids with
 * a loader in flight, so two loaders never run for one collector. A collector skipped because it
 * is busy is taken up when its loader ends, since the loader sets hasZips again and notifies if
 * its queue is not empty. Loaders of different collectors may run side by side on the executor.
 */
package com.adventnet.nfaee.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central Server thread that loads the zips the collectors upload. CollectorConfInfoServlet queues each received
 * file name in NFAEEConstants.collector_Zips (per collector id), sets hasZips and notifies fillerMonitor; this
 * thread hands the queued files of each collector, in the order they came, to BasicConfHandler on the
 * NFAEEConstants.dataLoader executor. The files of one collector are loaded one after the other, oldest first.
 */
public class Filler extends Thread {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");

    /**
     * Guards hasZips; a producer has to set the flag and notify while holding it, or this thread
     * can wait past the signal.
     */
    public static Object fillerMonitor = new Object();

    /* ids of the collectors whose files are being loaded now */
    private static final Set<String> LOADING = new HashSet<String>();

    public Filler() {
        super("NFAEE-Filler");
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            try {
                synchronized (fillerMonitor) {
                    // The flag is checked again after every wakeup, so a spurious wakeup is
                    // harmless and a flag set before waiting is not missed. Clearing it under the
                    // lock means files queued after this point set it again and cause another
                    // pass.
                    while (!NFAEEConstants.hasZips) {
                        fillerMonitor.wait();
                    }
                    NFAEEConstants.hasZips = false;
                }
                submitQueuedZips();
            }
            catch (InterruptedException ie) {
                LOGGER.log(Level.INFO, " Filler stopped");
                return;
            }
            catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " Filler: error while loading the collector files", ex);
            }
        }
    }

    private void submitQueuedZips() {
        List<String> collIDs = new ArrayList<String>();
        // Ids are copied while holding the map's monitor, so the loop below never iterates the
        // shared map while others add to it.
        synchronized (NFAEEConstants.collector_Zips) {
            for (Object key : NFAEEConstants.collector_Zips.keySet()) {
                collIDs.add((String) key);
            }
        }
        for (String collID : collIDs) {
            synchronized (LOADING) {
                if (LOADING.contains(collID)) {
                    continue; // taken up again when the running load of this collector ends
                }
            }
            // Files are taken off the queue before LOADING is marked; only this thread adds to
            // LOADING, so the gap between the check and the add can't start a second loader.
            List<String> files = takeFiles(collID);
            if (files.isEmpty()) {
                continue;
            }
            synchronized (LOADING) {
                LOADING.add(collID);
            }
            LOGGER.log(Level.INFO, " Filler: loading {0} file(s) of CollectorId {1}", new Object[]{files.size(), collID});
            NFAEEConstants.dataLoader.execute(new CollectorLoader(collID, files));
        }
    }

    /**
     * Empties the collector's queue and sorts its zip names by the text after the first
     * underscore. For example, DATA_0900_5.zip sorts before CONF_1000_5.zip because 0900_5.zip
     * comes before 1000_5.zip.
     */
    private static List<String> takeFiles(String collID) {
        List<String> files = new ArrayList<String>();
        Vector queue = (Vector) NFAEEConstants.collector_Zips.get(collID);
        if (queue == null) {
            return files;
        }
        synchronized (queue) {
            for (Iterator it = queue.iterator(); it.hasNext();) {
                String name = (String) it.next();
                // Names not ending in .zip, in any case, are dropped from the queue without being
                // loaded.
                if (name.toLowerCase().endsWith(".zip")) {
                    files.add(name);
                }
                it.remove();
            }
        }
        // CONF_<time>_<id>.zip and DATA_<time>_<id>.zip: load in the order they were made
        files.sort(Comparator.comparing((String name) -> name.substring(name.indexOf('_') + 1)));
        return files;
    }

    private static class CollectorLoader implements Runnable {

        private final String collID;
        private final List<String> files;

        CollectorLoader(String collID, List<String> files) {
            this.collID = collID;
            this.files = files;
        }

        @Override
        public void run() {
            try {
                // A non-numeric id throws before any file is loaded, and finally still frees the
                // collector.
                int id = Integer.parseInt(collID);
                for (String file : files) {
                    long stTime = System.currentTimeMillis();
                    // A failing file is logged and the next one still loads, so one bad zip
                    // doesn't block the later ones.
                    try {
                        new BasicConfHandler(file, id).run();
                    }
                    catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, " Filler: unable to load " + file + " of CollectorId " + collID, ex);
                    }
                    LOGGER.log(Level.INFO, " Filler: {0} of CollectorId {1} loaded in {2}ms",
                            new Object[]{file, collID, System.currentTimeMillis() - stTime});
                }
            }
            finally {
                // Released in finally so the collector is never left marked busy. If files arrived
                // meanwhile, the flag is raised again so run picks them up.
                synchronized (LOADING) {
                    LOADING.remove(collID);
                }
                Vector queue = (Vector) NFAEEConstants.collector_Zips.get(collID);
                if (queue != null && !queue.isEmpty()) {
                    synchronized (fillerMonitor) {
                        NFAEEConstants.hasZips = true;
                        fillerMonitor.notify();
                    }
                }
            }
        }
    }
}
