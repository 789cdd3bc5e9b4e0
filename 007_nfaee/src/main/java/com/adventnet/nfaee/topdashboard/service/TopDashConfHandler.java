/*
 * Lazily builds one shared handler that, on a reporting server, reads TopDashboard.xml from the
 * server conf directory and caches two maps keyed by each Table element's Name: that table's query
 * text for the current database dialect, and its column text. The handler also registers periodic
 * task-engine schedules for the three dashboard jobs and a data cleaner, and can move the start
 * dates of existing schedules. Start times come from getNextRuntime, which aligns the current time
 * to an interval and adds a minute offset; the dashboard offsets are derived from
 * NFAEEConstants.deltaTime. The parsed XML root and the query maps are filled once and reused on
 * later calls.
 */
package com.adventnet.nfaee.topdashboard.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TopDashConfHandler {


    /**
     * Public, mutable millisecond intervals; TEN_MIN_INT is a compile-time constant, so it already
     * holds its value here even though it is declared below.
     */
    public static long schHlyOnce  = TopDashConfHandler.TEN_MIN_INT;
    public static long sch6HlyOnce  = TopDashConfHandler.TEN_MIN_INT;
    public static long sch24HlyOnce  = 3*TopDashConfHandler.TEN_MIN_INT;

    /**
     * 600000 ms, the alignment step for the ten-minute schedules and the cleaner.
     */
    public static final long TEN_MIN_INT  = 10*60*1000;
    /**
     * 3600000 ms.
     */
    public static final long HOUR_MIN_INT  = 60*60*1000;

    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static TopDashConfHandler topashConfHand =null;

    private final static Logger DELOGGER = Logger.getLogger("com.adventnet.nfaee");
    /**
     * Table Name to query text for the current dialect; a later Table with the same Name
     * overwrites an earlier one.
     */
    private HashMap<String, String > queryMap = new HashMap<String, String>();
    /**
     * Table Name to Column text, or null for each table when NetFlowUtil.dbType is 1.
     */
    private HashMap<String, String> columnMap = new HashMap<String, String>();

    /**
     * These names serve as both task and schedule names, so updateScheduleTime can find by
     * SCHEDULE_NAME what addTopDashSchedule created.
     */
    public final static String HOUR_SCH = "DBOARDLASTHOUR";
     public final static String SIXHOUR_SCH = "DBOARDLAST6HOUR";
     public final static String LST_24_SCH = "DBOARDLAST24HOUR";

    private TopDashConfHandler() {
    }

    /**
     * Only the first call loads the XML, and only on a reporting server; otherwise both maps stay
     * empty and getCreateTblQry returns null for every table type.
     */
    public static TopDashConfHandler getInstance(){
        if(topashConfHand != null){
          return topashConfHand;
        }
        topashConfHand = new TopDashConfHandler();
        if (NFAEEUtil.getInstance().isReportingServer()) {
            topashConfHand.loadTopDashQuery();
        }
        return topashConfHand;
    }

    /**
     * Any failure, such as a missing file or a Table without a dialect child, is printed and ends
     * the loop, so tables already read stay in the maps and the rest are skipped.
     */
    public void loadTopDashQuery(){
        DELOGGER.log(Level.INFO,"Coming to parse TopDashboard.xml");
        try{

            Element dashEle = getRoot();
            String dbType =  getDBString();            
            NodeList tabList = dashEle.getElementsByTagName("Table");
            for (int i = 0; i < tabList.getLength(); i++) {
                Element  singleTable = (Element) tabList.item(i);
                // Takes the first child whose tag equals the dialect name, e.g. dbType 2 gives
                // "Mysql"; if there is none, item(0) is null and getTextContent throws.
                queryMap.put(singleTable.getAttribute("Name"), singleTable.getElementsByTagName(dbType).item(0).getTextContent());
                columnMap.put(singleTable.getAttribute("Name"), getColumnMap(singleTable));
             }
           }catch(Exception e){
               e.printStackTrace();
           }

    }

    /**
     * Returns null when dbType is 1; any other value returns the text of the first Column element,
     * which throws if no such element exists.
     */
    public String getColumnMap(Element singleTable){		
		switch (NetFlowUtil.dbType) {
				case 1:
				  return null;
				default:
				  return singleTable.getElementsByTagName("Column").item(0).getTextContent();
		}
    }
  
    /**
     * Logs every entry of both maps at INFO, queries first and then columns.
     */
    public void printQueryMap(){
      DELOGGER.log(Level.INFO,"TopDash Dynamic table queries : ");
      for(Map.Entry<String, String> ind : queryMap.entrySet()){
        DELOGGER.log(Level.INFO,"{0} : {1} ", new Object[] { ind.getKey() , ind.getValue()});
      }
      DELOGGER.log(Level.INFO,"TopDash Dynamic table Colum List : ");
      for(Map.Entry<String, String> ind : columnMap.entrySet()){
        DELOGGER.log(Level.INFO,"{0} : {1} ", new Object[] { ind.getKey() , ind.getValue()});
      }
    }

    /**
     * Maps NetFlowUtil.dbType to the XML tag that holds the query: 1 is Mssql, 2 is Mysql, any
     * other value is Pgsql.
     */
    private String  getDBString(){
          switch(NetFlowUtil.dbType){
           case 1: return "Mssql"; 
           case 2: return "Mysql";
           default : return "Pgsql";
        }
    }

     private Element dashEle ;
    /**
     * Parses the file only while dashEle is null; once set, later calls return the same element
     * even if the file has changed.
     */
    private Element getRoot() throws Exception{
     if(dashEle != null){
        return dashEle;
      }
       FileInputStream fis  = null;
      try{

         fis = new FileInputStream(NFAEEConstants.SERVER_CONF_DIR + "NFAEE"+File.separator+"TopDashboard.xml");
         DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
         Document document = builder.parse(fis);
         dashEle = document.getDocumentElement();
         return dashEle;

       }finally{
          try{
                if(fis != null){
                    fis.close();
                }
            }catch(Exception e){
              e.printStackTrace();
            }
       }

    }

    /**
     * Returns null for an unknown table type or when the XML was never loaded.
     */
    public String getCreateTblQry(String tableType){
        return this.queryMap.get(tableType);
    }

    /**
     * Returns the internal map itself, so changes made by callers alter this handler's state.
     */
    public HashMap<String,String>  getQueryMap(){
        return this.queryMap;
    }
    public HashMap<String,String>  getTabColMap(){
        return this.columnMap;
    }


    /**
     * Writes the TaskEngine_Task, Schedule and Periodic rows in one update, then hands the
     * scheduler a second, separate data object that holds only an empty Task_Input row. Exceptions
     * are printed and not rethrown, so callers cannot tell whether the schedule exists.
     */
    public void  addTopDashSchedule(String schName, String schClass,String schTimeUnit,String schInterval , long rndOfInterval, long adjustInterval){
                try
		{
                                DELOGGER.info("Adding Schdule "+schName);
			        DataObject dataObj = NetFlowPersistenceRemote.getPersistence().constructDataObject();
				Row taskEngine_Task = new Row("TaskEngine_Task");
				taskEngine_Task.set("TASK_NAME", schName);
				taskEngine_Task.set("CLASS_NAME", schClass);
				Row schedule_Row = new Row("Schedule");
				schedule_Row.set("SCHEDULE_NAME", schName);
				Row periodic_Row = new Row("Periodic");
				// Links the Periodic row to the Schedule row through SCHEDULE_ID before both are
				// persisted in the same update.
				periodic_Row.set("SCHEDULE_ID",schedule_Row.get("SCHEDULE_ID"));
                                periodic_Row.set("TIME_PERIOD",schInterval);
                                periodic_Row.set("UNIT_OF_TIME",schTimeUnit);

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // With rndOfInterval 600000 and adjustInterval 180000 at 10:07:30,
                                // the start time is 10:00 plus 3 min, which is 10:03; that is
                                // past, so it becomes 10:13.
                                long time  = getNextRuntime( rndOfInterval,  adjustInterval);
                                DELOGGER.info(schName+" start time : "+sdf.format(new Date(time)));
				periodic_Row.set("START_DATE",new Timestamp(time));
				dataObj.addRow(taskEngine_Task);
				dataObj.addRow(schedule_Row);
                                dataObj.addRow(periodic_Row);
					
				NetFlowPersistenceRemote.getPersistence().update(dataObj);
				dataObj = NetFlowPersistenceRemote.getPersistence().constructDataObject();
				Row task_input = new Row("Task_Input");
				dataObj.addRow(task_input);
                

                Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
		scheduler.scheduleTask(schName, schName, dataObj, Integer.valueOf(3), 0);
                DELOGGER.info(schName+" schedlued successfully."); 
		}
		catch(Exception e)
		{
                   e.printStackTrace();
		}
     }

    /**
     * Uses the same offset arithmetic as addTopDashSchedulers, but only shifts START_DATE on
     * schedules that already exist.
     */
    public void rescheduleAllToCSTime(){
                   DELOGGER.info(" Rescheduling w.r.t to CS time "+NFAEEConstants.deltaTime);
                   long time = System.currentTimeMillis();
                   // Rounds down to a ten-minute boundary before subtracting deltaTime, so
                   // ScheduleMin reflects only the sub-ten-minute part of deltaTime in local time.
                   time  =  (time/TopDashConfHandler.TEN_MIN_INT)*TopDashConfHandler.TEN_MIN_INT;
                   time  =  time - (NFAEEConstants.deltaTime);
                   Date newDate = new Date(time);
                   int ScheduleMin = newDate.getMinutes()%10;
                   // Example: rounded 10:40 minus a 3-minute delta is 10:37, so ScheduleMin is 7
                   // and the offsets are 9, 0 and 1 minutes; the 30-minute schedule's offset is
                   // also reduced mod 10 minutes.
                   updateScheduleTime(HOUR_SCH, TEN_MIN_INT, (((ScheduleMin+2)%10)*60*1000), 10);
                   updateScheduleTime(SIXHOUR_SCH, TEN_MIN_INT, (((ScheduleMin+3)%10)*60*1000), 10);
                   updateScheduleTime(LST_24_SCH, 3*TEN_MIN_INT, (((ScheduleMin+4)%10)*60*1000), 30);
	}

    /**
     * Loads the schedule through the Schedule_Pers personality by name and returns silently when
     * none is found. Only the Periodic START_DATE changes, so TIME_PERIOD and UNIT_OF_TIME keep
     * their stored values.
     */
    public void  updateScheduleTime(String schName ,long rndOfInterval, long adjustInterval, int schInterval){
                    try{

                    DELOGGER.info(" Rescheduling for "+schName);
                    DataObject dObj = NetFlowPersistenceRemote.getPersistence().getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), schName,QueryConstants.EQUAL));
                    DELOGGER.info(schName+" Rescheduling for "+dObj);
                            if(dObj == null || dObj.isEmpty()){
                                DELOGGER.info(schName+" dataObj is coming  "+dObj);
                                return;
                            }
                            long time  = getNextRuntime( rndOfInterval,  adjustInterval);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            DELOGGER.info(schName+" start time : "+sdf.format(new Date(time)));
                            Row periodicRow = dObj.getRow("Periodic");
                            periodicRow.set("START_DATE", new Timestamp(time));
                            dObj.updateRow(periodicRow);
                            DELOGGER.info(" updateScheduleTime : "+dObj+"for schedule :"+schName);
                            Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
                            // The new start date takes effect only through this scheduler call,
                            // not through the row update alone.
                            scheduler.updateSchedule(dObj);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
    }

    // Next run: current time rounded down to the interval plus the offset, pushed one interval ahead if already past.
    private  long getNextRuntime(long rndOfInterval, long adjustInterval){
                long time = System.currentTimeMillis();
                // Example: rndOfInterval 600000 and adjustInterval 240000 at 10:02 give 10:00 plus
                // 4 min, which is 10:04; that is not in the past, so it is kept.
                time  =  (time/rndOfInterval)*rndOfInterval;
               time = time + adjustInterval;
                // Compared with a second clock read, so a start equal to the current instant is
                // kept and only a strictly earlier time moves one interval ahead.
                if(time < System.currentTimeMillis()){
                  time  = time + rndOfInterval;
                }
                return time;
    }
    
    /**
     * Same row layout and scheduling path as addTopDashSchedule, with the task and schedule name
     * fixed to TopDashDataCleaner and its class name fixed.
     */
    public void  addTopDashCleaner(String schTimeUnit,String schInterval, long rndOfInterval, long adjustInterval){
                try
		{
                        DELOGGER.info("Adding TopDashDataCleaner Schedule....");
			        DataObject dataObj = NetFlowPersistenceRemote.getPersistence().constructDataObject();
				Row taskEngine_Task = new Row("TaskEngine_Task");
				taskEngine_Task.set("TASK_NAME", "TopDashDataCleaner");
				taskEngine_Task.set("CLASS_NAME", "com.adventnet.nfaee.topdashboard.service.TopDashDataCleaner");
				Row schedule_Row = new Row("Schedule");
				schedule_Row.set("SCHEDULE_NAME", "TopDashDataCleaner");
				Row periodic_Row = new Row("Periodic");
				periodic_Row.set("SCHEDULE_ID",schedule_Row.get("SCHEDULE_ID"));
                                periodic_Row.set("TIME_PERIOD",schInterval);
                                periodic_Row.set("UNIT_OF_TIME",schTimeUnit);

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                long time  = getNextRuntime( rndOfInterval,  adjustInterval);
                                DELOGGER.info("Cold start - TopDash Data Cleaner start Time : "+sdf.format(new Date(time)));
				periodic_Row.set("START_DATE",new Timestamp(time));
				dataObj.addRow(taskEngine_Task);
				dataObj.addRow(schedule_Row);
                                dataObj.addRow(periodic_Row);

				NetFlowPersistenceRemote.getPersistence().update(dataObj);
				dataObj = NetFlowPersistenceRemote.getPersistence().constructDataObject();
				Row task_input = new Row("Task_Input");
				dataObj.addRow(task_input);


                Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
		scheduler.scheduleTask("TopDashDataCleaner", "TopDashDataCleaner", dataObj, Integer.valueOf(3), 0);
                DELOGGER.info("TopDashDataCleaner successfully schedlued");
		}
		catch(Exception e)
		{
                   e.printStackTrace();
		}
     }

    /**
     * Only logs the scheduler's list of schedules; lookup failures are printed.
     */
    public void getAllSchedulerInfo(){
        try{
            Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
            DELOGGER.info("All Scheduler info : "+scheduler.getAllSchedules());
        }catch(Exception e){
          e.printStackTrace();
        }
    }

    /**
     * Floors time to a multiple of rndOfInterval, e.g. 10:47:12 with 600000 gives 10:40:00; an
     * interval of zero throws ArithmeticException.
     */
    public long getQueryTime(long time, long rndOfInterval){
        return (time/rndOfInterval)*rndOfInterval;
	}

    /**
     * Creates all three dashboard schedules: two every 10 minutes aligned to ten-minute
     * boundaries, and LST_24_SCH every 30 minutes aligned to thirty-minute boundaries. Going
     * through getInstance can load the XML first if no instance exists yet.
     */
    public void addTopDashSchedulers(){
          DELOGGER.info(" Rescheduling w.r.t to CS time "+NFAEEConstants.deltaTime);
                   long time = System.currentTimeMillis();
                   time  =  (time/TopDashConfHandler.TEN_MIN_INT)*TopDashConfHandler.TEN_MIN_INT;
                   time  = time - (NFAEEConstants.deltaTime);
                   Date newDate = new Date(time);
                   int ScheduleMin = newDate.getMinutes()%10;
          TopDashConfHandler.getInstance().addTopDashSchedule(HOUR_SCH, "com.adventnet.nfaee.topdashboard.service.TopDBoardScheduler","Minutes","10", TEN_MIN_INT, (((ScheduleMin+2)%10)*60*1000));
          TopDashConfHandler.getInstance().addTopDashSchedule(SIXHOUR_SCH, "com.adventnet.nfaee.topdashboard.service.TopDBoardScheduler","Minutes","10", TEN_MIN_INT, (((ScheduleMin+3)%10)*60*1000));
          TopDashConfHandler.getInstance().addTopDashSchedule(LST_24_SCH, "com.adventnet.nfaee.topdashboard.service.TopDBoardScheduler","Minutes","30", 3*TEN_MIN_INT, (((ScheduleMin+4)%10)*60*1000));
    }

    public void addTopDashCleaner(){
           // Runs every 10 minutes, starting 4 minutes after a ten-minute boundary.
           addTopDashCleaner("Minutes","10", TEN_MIN_INT, 4*60*1000);
    }

    /**
     * Adds one Collector_Properties row; exceptions are printed, so a failed add is not reported
     * to the caller.
     */
    public void initCSdboardProperties(){
        try{
            DataObject dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();
            Row collProp = new Row("Collector_Properties");
            // setAll assigns the values by position, so this list must follow the column order of
            // Collector_Properties.
            List<Serializable> childList = Arrays.asList(new Serializable[]{-1, NFAEEConstants.centralInstallationKey, "All Collector", CollectorDetails.collDisabled,-1,-1, -1,-1, "All Collector","All Collector", "ALL_COLL_DUMMY","false"});
            collProp.setAll(childList);
			dataObject.addRow(collProp);
            NetFlowPersistenceRemote.getPersistence().add(dataObject);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
