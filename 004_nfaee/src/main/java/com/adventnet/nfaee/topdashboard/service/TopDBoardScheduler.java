/*
 * Runs as a scheduled task that derives a ten-minute query end time from the current time, skips
 * the run if the same task name was already handled for that end time, then builds a 6-hour,
 * 24-hour or 1-hour data handler ending there according to the task name. The zipped data from
 * that handler goes to the internal collector configuration handler when the collector is
 * internal, otherwise to the central server.
 */
package com.adventnet.nfaee.topdashboard.service;

import com.adventnet.nfaee.cs.NFAEEMigration;
import com.adventnet.nfaee.service.SendFiles;
import com.adventnet.nfaee.servlet.CollectorConfInfoServlet;
import com.adventnet.nfaee.topdashboard.timeslider.TopDashHandler;
import com.adventnet.nfaee.topdashboard.timeslider.TopDashLast24Hr;
import com.adventnet.nfaee.topdashboard.timeslider.TopDashLast6Hr;
import com.adventnet.nfaee.topdashboard.timeslider.TopDashLastHr;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopDBoardScheduler implements Task {

    private static final Logger DELOGGER = Logger.getLogger("com.adventnet.nfaee");
    /**
     * Last end time handled per task name; static, so it is shared by every instance of this task.
     */
    private static Map<String, Long> schedulerQueryTime = new HashMap<String, Long>();

    public void executeTask(TaskContext context) {
        DELOGGER.info("TopDBoardScheduler called for " + context.getTaskRow());
        sendData(context);
    }

    public void stopTask() {
        DELOGGER.info("TopDBoardScheduler to stop  is called");
    }

    private void sendData(TaskContext context) {
        Row ctxtRow = context.getTaskRow();
        String schName = (String) ctxtRow.get("TASK_NAME");
        long toTime = TopDashConfHandler.getInstance().getQueryTime(System.currentTimeMillis(), TopDashConfHandler.TEN_MIN_INT);

        // The check and the put happen under one lock so two concurrent runs with the same name
        // and end time cannot both proceed.
        synchronized (schedulerQueryTime) {
            Long previousExecutionTime = schedulerQueryTime.get(schName);
            if (previousExecutionTime != null
                    && previousExecutionTime.longValue() == toTime) { // already executed for this Endtime
                DELOGGER.log(Level.INFO, "TopDBoardScheduler for {0} is already executed for {1}. Hence ignoring the second call."
                        , new Object[]{schName, new Date(previousExecutionTime)});
                return;
            } else {
                // Recorded before zipping, so a later failure still marks this end time as done.
                schedulerQueryTime.put(schName, toTime);
            }
        }
        TopDashHandler dataHand;
        if (TopDashConfHandler.SIXHOUR_SCH.equalsIgnoreCase(schName)) {
            // 21600000 ms is 6 hours, so the window spans toTime minus 6 hours up to toTime.
            dataHand = new TopDashLast6Hr(toTime - 21600000L, toTime);
        } else if (TopDashConfHandler.LST_24_SCH.equalsIgnoreCase(schName)) {
            dataHand = new TopDashLast24Hr(toTime - 86400000L, toTime);
        } else {
            // Any other task name, including a null one, falls back to a 1-hour window (3600000
            // ms).
            dataHand = new TopDashLastHr(toTime - 3600000L, toTime);
        }

        if (NFAEEMigration.getInstance().isInternalColl()) {
            CollectorConfInfoServlet confInfo = new CollectorConfInfoServlet();
            confInfo.handleInternalCollConf(dataHand.zipDataNow());
        } else {
            SendFiles.sendZipFile(dataHand.zipDataNow()); // send to Central Server
        }
    }
}
