/*
 * Builds a top-dashboard data zip for a scheduled task and delivers it. executeTask logs the task
 * row and passes the context to sendData. sendData picks a time-window handler from the task's
 * TASK_NAME and zips that handler's data. The zip goes to the in-process collector configuration
 * handler when the migration singleton reports an internal collector; otherwise it is sent out as
 * a file.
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

import java.util.logging.Logger;

public class TopDBoardScheduler implements Task {

    private final static Logger DELOGGER = Logger.getLogger("com.adventnet.nfaee");

    public void executeTask(TaskContext tc) {
        DELOGGER.info("TopDBoardScheduler called for "+tc.getTaskRow());
        sendData(tc);
    }

    public void stopTask(){
      DELOGGER.info("TopDBoardScheduler to stop  is called");
    }

    private void sendData(TaskContext tc){
        Row ctxtRow = tc.getTaskRow();
        String schName = (String)ctxtRow.get("TASK_NAME");
        // The window end comes from getQueryTime on the current clock with the ten-minute
        // interval, and each window below counts back from it.
        long toTime  = TopDashConfHandler.getInstance().getQueryTime(System.currentTimeMillis(),TopDashConfHandler.TEN_MIN_INT);
        TopDashHandler dataHand;
        // Names match case-insensitively. Any name other than the six-hour or 24-hour schedule
        // falls back to the one-hour window, which starts at toTime minus one HOUR_MIN_INT.
        if(TopDashConfHandler.SIXHOUR_SCH.equalsIgnoreCase(schName)){
           dataHand = new TopDashLast6Hr(toTime-(6*TopDashConfHandler.HOUR_MIN_INT),toTime);
        }else if(TopDashConfHandler.LST_24_SCH.equalsIgnoreCase(schName)){
          dataHand = new TopDashLast24Hr(toTime-(24*TopDashConfHandler.HOUR_MIN_INT),toTime);
        }else{
          dataHand = new TopDashLastHr(toTime-TopDashConfHandler.HOUR_MIN_INT,toTime);
        }
        if(NFAEEMigration.getInstance().isInternalColl()){
            CollectorConfInfoServlet confInfo = new CollectorConfInfoServlet();
            confInfo.handleInternalCollConf(dataHand.zipDataNow());
        }else{
            SendFiles.sendZipFile(dataHand.zipDataNow());
        }
    }

}
