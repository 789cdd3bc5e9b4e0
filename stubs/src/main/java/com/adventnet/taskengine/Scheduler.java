/* Stand-in for the host product's (AdventNet task engine) Scheduler: runs Task.executeTask of the scheduled
 * class at its period on a ScheduledExecutorService. The schedules are the database rows TaskEngine_Task
 * (TASK_NAME, CLASS_NAME), Schedule (SCHEDULE_ID, SCHEDULE_NAME) and Periodic (SCHEDULE_ID, TIME_PERIOD,
 * UNIT_OF_TIME, START_DATE); a schedule runs the task of the same name. All stored schedules start when the
 * Scheduler is created (BeanUtil.lookup("Scheduler")). */
package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.taskengine");
    private static final String SCHEDULES = "select s.SCHEDULE_NAME, p.TIME_PERIOD, p.UNIT_OF_TIME, p.START_DATE, t.TASK_NAME, t.CLASS_NAME"
            + " from Schedule s inner join Periodic p on p.SCHEDULE_ID=s.SCHEDULE_ID inner join TaskEngine_Task t on t.TASK_NAME=s.SCHEDULE_NAME";

    private final AtomicInteger threadNo = new AtomicInteger();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "TaskEngine-" + threadNo.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private final Map<String, ScheduledFuture<?>> running = new ConcurrentHashMap<String, ScheduledFuture<?>>();

    public Scheduler() {
        start(null);
    }

    /** Starts the stored schedule of that name (all stored schedules for null), replacing a running one. */
    private void start(String scheduleName) {
        String sql = SCHEDULES + (scheduleName == null ? "" : " where s.SCHEDULE_NAME=?");
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            if (scheduleName != null) {
                stmt.setString(1, scheduleName);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    schedule(rs.getString(1), Long.parseLong(rs.getString(2).trim()), rs.getString(3), rs.getTimestamp(4),
                            rs.getString(5), rs.getString(6));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot start schedule " + (scheduleName == null ? "(all)" : scheduleName), e);
        }
    }

    private void schedule(String scheduleName, long timePeriod, String unit, Timestamp startDate, String taskName, String className) throws Exception {
        long period = toUnit(unit).toMillis(timePeriod);
        long now = System.currentTimeMillis();
        long start = startDate == null ? now : startDate.getTime();
        long delay = start >= now ? start - now : (period - (now - start) % period) % period;
        Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
        Row taskRow = new Row("TaskEngine_Task");
        taskRow.set("TASK_NAME", taskName);
        taskRow.set("CLASS_NAME", className);
        TaskContext context = new TaskContext(taskRow);
        Runnable run = () -> {
            try {
                task.executeTask(context);
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "Task " + taskName + " failed", t);
            }
        };
        ScheduledFuture<?> old = running.put(scheduleName, executor.scheduleAtFixedRate(run, delay, period, TimeUnit.MILLISECONDS));
        if (old != null) {
            old.cancel(false);
        }
        LOGGER.log(Level.INFO, "Scheduled {0} ({1}) every {2} {3}, next run {4}",
                new Object[]{scheduleName, className, timePeriod, unit, new Date(now + delay)});
    }

    private static TimeUnit toUnit(String unit) {
        String u = unit == null ? "" : unit.trim().toLowerCase();
        if (u.startsWith("sec")) {
            return TimeUnit.SECONDS;
        } else if (u.startsWith("hour")) {
            return TimeUnit.HOURS;
        } else if (u.startsWith("day")) {
            return TimeUnit.DAYS;
        } else if (u.startsWith("min")) {
            return TimeUnit.MINUTES;
        }
        throw new IllegalArgumentException("Unknown UNIT_OF_TIME " + unit);
    }

    /** Runs the stored schedule scheduleName with the task taskName (the same name here, see the class comment). */
    public void scheduleTask(String scheduleName, String taskName, DataObject taskInput, int adminStatus, int retries) {
        start(scheduleName);
    }

    /** Stores the Periodic row of the DataObject (START_DATE, TIME_PERIOD, UNIT_OF_TIME) and reschedules it. */
    public void updateSchedule(DataObject schedule) throws Exception {
        Row periodic = schedule.getRow("Periodic");
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement stmt = conn.prepareStatement("update Periodic set START_DATE=?, TIME_PERIOD=?, UNIT_OF_TIME=? where SCHEDULE_ID=?")) {
            stmt.setTimestamp(1, (Timestamp) periodic.get("START_DATE"));
            stmt.setObject(2, String.valueOf(periodic.get("TIME_PERIOD")), java.sql.Types.OTHER);
            stmt.setObject(3, String.valueOf(periodic.get("UNIT_OF_TIME")), java.sql.Types.OTHER);
            stmt.setLong(4, ((Number) periodic.get("SCHEDULE_ID")).longValue());
            stmt.executeUpdate();
        }
        Row sched = schedule.getRow("Schedule");
        if (sched != null) {
            start((String) sched.get("SCHEDULE_NAME"));
        } else {
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                 PreparedStatement stmt = conn.prepareStatement("select SCHEDULE_NAME from Schedule where SCHEDULE_ID=?")) {
                stmt.setLong(1, ((Number) periodic.get("SCHEDULE_ID")).longValue());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        start(rs.getString(1));
                    }
                }
            }
        }
    }

    /** Running schedule name -> time of its next run. */
    public Map<String, Date> getAllSchedules() {
        Map<String, Date> all = new LinkedHashMap<String, Date>();
        for (Map.Entry<String, ScheduledFuture<?>> e : running.entrySet()) {
            all.put(e.getKey(), new Date(System.currentTimeMillis() + e.getValue().getDelay(TimeUnit.MILLISECONDS)));
        }
        return all;
    }
}
