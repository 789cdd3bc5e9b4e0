package com.adventnet.nfaee.service;

import com.adventnet.nfaee.util.CollectorConfHandler;
import com.adventnet.nfaee.util.CriticalDataHandler;
import com.adventnet.nfaee.util.NFAEEConstants;

import java.io.File;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs on the collector at every probe interval: writes the collector tables' new rows and the
 * critical data not yet delivered into collectorConf/ConfData_<time>.zip and hands it to SendFiles
 * for the Central Server.
 */
public class CollectorConfSender extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    private static final String CONF_DATA_PREFIX = SendFiles.CONFDATA_FILENAME_PATTERN + "_";
    private static final Object SEND_LOCK = new Object();
    private static volatile boolean inProgress = false;

    @Override
    public void run() {
        writeDate(false);
    }

    public static boolean isConfSenderInprogres() {
        return inProgress;
    }

    /**
     * Writes and queues the conf data zip.
     *
     * @param isSyncAll true sends all rows of the tables, and the Central Server replaces the collector's rows.
     */
    public void writeDate(boolean isSyncAll) {
        synchronized (SEND_LOCK) {
            inProgress = true;
            String name = CONF_DATA_PREFIX + System.currentTimeMillis();
            File dir = new File(NFAEEConstants.CONF_DIRECTORY, name);
            try {
                if (NFAEEConstants.collDetails == null) {
                    return;
                }
                // created before the zip, as a new SendFiles drops the files it does not know
                SendFiles sendFiles = SendFiles.getInstance();
                dir.mkdirs();
                // critical data first: what it refers to is then in the tables written after it
                CriticalDataHandler.getCritialHandle().moveInsertFile(dir.getPath());
                CriticalDataHandler.getCritialHandle().moveUpdateFile(dir.getPath());
                HashMap<String, Long> sentIDs = CollectorConfHandler.getInstance().getAllConfigDetails(dir.getPath(), isSyncAll);
                String[] files = dir.list();
                if (files == null || files.length == 0) {
                    return;
                }
                new Zip(dir.getPath(), dir.getPath()).zipNow();
                String zipName = name + ".zip";
                sendFiles.addConfFileToTable(zipName);
                SendFiles.sendZipFile(zipName);
                if (sentIDs != null && !sentIDs.isEmpty()) {
                    CollectorConfHandler.getInstance().updateLastSendByID(sentIDs);
                }
                LOGGER.log(Level.INFO, "CollectorConfSender queued {0} with {1}, sent ids {2}", new Object[]{zipName, files.length, sentIDs});
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "CollectorConfSender unable to send the conf data", ex);
            } finally {
                deleteDir(dir);
                inProgress = false;
            }
        }
    }

    /**
     * Removes the work folders left by a sender that was stopped while writing.
     */
    public static void cleanOldConfig() {
        File[] files = new File(NFAEEConstants.CONF_DIRECTORY).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory() && file.getName().startsWith(CONF_DATA_PREFIX)) {
                LOGGER.log(Level.INFO, "CollectorConfSender removing old conf folder {0}", file);
                deleteDir(file);
            }
        }
    }

    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }
}
