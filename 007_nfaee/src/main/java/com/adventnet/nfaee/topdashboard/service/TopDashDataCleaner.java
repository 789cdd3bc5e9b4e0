/*
 * Purges expired top-dashboard lookup tables for three time windows. executeTask builds a cutoff
 * for each meta table from a time two minutes in the past, rounded down to an interval and moved
 * back by a per-window offset, then calls cleanTables. cleanTables lists the lookup tables whose
 * END_INDEX is below the cutoff, then drops each table and deletes its meta row. It uses two
 * statements on one connection so the open result set is not closed by the updates.
 */
package com.adventnet.nfaee.topdashboard.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

public class TopDashDataCleaner implements Task {
    private final static Logger DELOGGER = Logger.getLogger("com.adventnet.nfaee");

    public void executeTask(TaskContext tc) {
        DELOGGER.info("TopDash Data Cleaner invoked wiht "+tc.getTaskRow());
        long curTime = System.currentTimeMillis()-(2*60*1000);
        // The hourly and six-hour tables round to ten-minute boundaries; the 24-hour table rounds
        // to hour boundaries.
        cleanTables("TopDboardMetaTable",getPrevCleanUpTime(curTime,TopDashConfHandler.TEN_MIN_INT,TopDashConfHandler.schHlyOnce));
        cleanTables("TopDboard6HourMetaTable",getPrevCleanUpTime(curTime,TopDashConfHandler.TEN_MIN_INT,TopDashConfHandler.sch6HlyOnce));
        cleanTables("TopDboard24HourMetaTable",getPrevCleanUpTime(curTime,TopDashConfHandler.HOUR_MIN_INT,TopDashConfHandler.sch24HlyOnce));
    }

    public void stopTask(){
      DELOGGER.info("TopDash Data Cleaner scheduler stopped.");
    }

    public void cleanTables(String metaTable, long endTime){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DELOGGER.info("TopDash data cleaner started with "+metaTable+" upto endTime "+sdf.format(new Date(endTime))+" ....");
        Connection con = null;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;
      try {
		con =  RelationalAPI.getInstance().getConnection();
        stmt = con.createStatement();
		stmt1 = con.createStatement();
		rs = stmt.executeQuery("select LOOKUP_TABLENAME from " + metaTable + " where END_INDEX < " + endTime);
            while (rs.next()) {
                String tabNm = rs.getString("LOOKUP_TABLENAME");
                DELOGGER.info("TopDashDataCleaner purging : "+tabNm);
                // The table is dropped before its meta row is deleted. If the drop throws, the
                // catch ends the whole loop and the row stays for the next run.
                stmt1.executeUpdate(getDropTabQry(tabNm));
                stmt1.executeUpdate("delete from  " + metaTable + " where LOOKUP_TABLENAME ='" + tabNm + "'");
                }
      }catch(Exception e){
          e.printStackTrace();
      }finally{
          // Resources close in reverse order of creation, and each one is skipped if it was never
          // opened.
          try{
            if(rs!=null){ rs.close(); }
            if(stmt1!=null){ stmt1.close(); }
            if(stmt!=null){ stmt.close(); }
            if(con!=null){ con.close(); }
        }catch(Exception e){
          e.printStackTrace();
        }
      }
    }

    private String getDropTabQry(String tabNm){
    	// dbType 1 checks sysobjects for a user table before dropping it; every other value uses
    	// drop table if exists.
    	switch (NetFlowUtil.dbType) {
			case 1:
			  return "IF  EXISTS (SELECT * FROM sysobjects WHERE name = '"+tabNm+"' AND type = 'U') drop table "+tabNm;
			default:
			  return "drop table if exists "+tabNm;
		}
    }
    private long getPrevCleanUpTime(long time, long rndOfInterval, long adjustInterval){
        // Integer division floors the time to the interval, so 1,250,000 with an interval of
        // 600,000 gives 1,200,000. adjustInterval is then subtracted from that.
        time  =  (time/rndOfInterval)*rndOfInterval;
        return time - adjustInterval;
    }
}
