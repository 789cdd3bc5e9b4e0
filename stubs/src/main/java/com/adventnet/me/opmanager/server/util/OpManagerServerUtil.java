/* Stand-in for the host product's (OpManager) OpManagerServerUtil: events and alarms in the database. Every event is
   a row of table Event (SOURCE, SEVERITY, ENTITY, CATEGORY, MESSAGE, ALARMCODE, DISPLAYNAME, EVENTTYPE, EVENTTIME);
   the current state per entity is a row of table Alert (ENTITY, SOURCE, SEVERITY, PREVSEVERITY, CATEGORY, MESSAGE,
   ALARMCODE, DISPLAYNAME, EVENTTYPE, MODTIME, WHO, NOTES). */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.HostDB;
import java.util.List;
import java.util.Map;

public class OpManagerServerUtil {

    public static void generateEvent(String source, Integer severity, String entity, String category, String message,
            String alarmCode, String displayName, String eventType, Long eventTime) {
        long time = eventTime == null ? System.currentTimeMillis() : eventTime;
        HostDB.update("INSERT INTO Event (SOURCE, SEVERITY, ENTITY, CATEGORY, MESSAGE, ALARMCODE, DISPLAYNAME, EVENTTYPE, EVENTTIME)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", source, severity, entity, category, message, alarmCode, displayName,
                eventType, time);
        if (HostDB.update("UPDATE Alert SET PREVSEVERITY = SEVERITY, SEVERITY = ?, SOURCE = ?, CATEGORY = ?, MESSAGE = ?,"
                + " ALARMCODE = ?, DISPLAYNAME = ?, EVENTTYPE = ?, MODTIME = ? WHERE ENTITY = ?", severity, source, category,
                message, alarmCode, displayName, eventType, time, entity) == 0
                && severity != null && severity != OpManagerUtil.CLEAR) {
            HostDB.update("INSERT INTO Alert (ENTITY, SOURCE, SEVERITY, CATEGORY, MESSAGE, ALARMCODE, DISPLAYNAME, EVENTTYPE, MODTIME)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", entity, source, severity, category, message, alarmCode,
                    displayName, eventType, time);
        }
    }

    public static void updateNotes(String userName, String entity, String notes) {
        HostDB.update("UPDATE Alert SET NOTES = ?, MODTIME = ? WHERE ENTITY = ?", notes == null ? null : userName + ": " + notes,
                System.currentTimeMillis(), entity);
    }

    /** action "Clear" sets the alarm to clear (recording a clear event), "Delete" removes it. */
    public boolean actionForClearOrDeleteAlarm(String source, String entity, String action, String who) {
        List<Map<String, Object>> rows = HostDB.query("SELECT * FROM Alert WHERE ENTITY = ?", entity);
        if (rows.isEmpty() || source != null && !source.equals(rows.get(0).get("source"))) {
            return false;
        }
        Map<String, Object> alert = rows.get(0);
        if ("Delete".equalsIgnoreCase(action)) {
            HostDB.update("DELETE FROM Alert WHERE ENTITY = ?", entity);
            return true;
        }
        if (!"Clear".equalsIgnoreCase(action)) {
            return false;
        }
        generateEvent((String) alert.get("source"), OpManagerUtil.CLEAR, entity, (String) alert.get("category"),
                "Alarm cleared by " + who, (String) alert.get("alarmcode"), (String) alert.get("displayname"),
                (String) alert.get("eventtype"), System.currentTimeMillis());
        HostDB.update("UPDATE Alert SET WHO = ? WHERE ENTITY = ?", who, entity);
        return true;
    }
}
