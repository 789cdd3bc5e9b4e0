/* Stand-in for the host product's (OpManager) AlarmApiUtil: alarm actions on table Alert (see OpManagerServerUtil).
   Operations of updateNfaAlarms: 37 pick up (WHO = who), 38 unpick, 39 clear, 40 delete, 42 notes only; an action
   is skipped for an alarm changed since the caller saw it (MODTIME differs from the given modification time). */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.HostDB;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlarmApiUtil {

    private static final Logger LOGGER = Logger.getLogger(AlarmApiUtil.class.getName());
    private static final AlarmApiUtil INSTANCE = new AlarmApiUtil();

    public static AlarmApiUtil getInstance() {
        return INSTANCE;
    }

    /** Parses "entity:modTime,entity:modTime" into modTimeMap (entity -> Long). */
    public void getModTime(String modTime, HashMap modTimeMap) {
        for (String item : modTime.split(",")) {
            int sep = item.lastIndexOf(':');
            if (sep > 0) {
                modTimeMap.put(item.substring(0, sep).trim(), Long.valueOf(item.substring(sep + 1).trim()));
            }
        }
    }

    public void updateNfaAlarms(String userName, String[] entities, int operation, HashMap modTimeMap, String who,
            String notes, String clientAddress, long modTime) {
        for (String entity : entities) {
            Object expected = modTimeMap != null && modTimeMap.containsKey(entity) ? modTimeMap.get(entity)
                    : (modTime > 0 ? Long.valueOf(modTime) : null);
            Object current = HostDB.value("SELECT MODTIME FROM Alert WHERE ENTITY = ?", entity);
            if (current == null || expected != null && ((Number) expected).longValue() != ((Number) current).longValue()) {
                LOGGER.log(Level.INFO, "Alarm {0} missing or changed meanwhile; {1} from {2} skipped",
                        new Object[] {entity, operation, clientAddress});
                continue;
            }
            long now = System.currentTimeMillis();
            switch (operation) {
                case 37:
                    HostDB.update("UPDATE Alert SET WHO = ?, MODTIME = ? WHERE ENTITY = ?", who, now, entity);
                    break;
                case 38:
                    HostDB.update("UPDATE Alert SET WHO = NULL, MODTIME = ? WHERE ENTITY = ?", now, entity);
                    break;
                case 39:
                    new OpManagerServerUtil().actionForClearOrDeleteAlarm(null, entity, "Clear", who);
                    break;
                case 40:
                    new OpManagerServerUtil().actionForClearOrDeleteAlarm(null, entity, "Delete", who);
                    break;
                default:
                    break;
            }
            if (notes != null && operation != 40) {
                OpManagerServerUtil.updateNotes(userName, entity, notes);
            }
        }
    }

    /** The alarm's columns (lower-case names) as properties; empty when there is no alarm. */
    public Properties getAlertProperties(String userName, String entity) {
        Properties props = new Properties();
        List<Map<String, Object>> rows = HostDB.query("SELECT * FROM Alert WHERE ENTITY = ?", entity);
        if (!rows.isEmpty()) {
            for (Map.Entry<String, Object> col : rows.get(0).entrySet()) {
                if (col.getValue() != null) {
                    props.put(col.getKey(), col.getValue());
                }
            }
        }
        return props;
    }

    public void customizeTheProperties(String userName, Properties alarmProps) {
        alarmProps.put("who", userName);
        alarmProps.put("modtime", System.currentTimeMillis());
    }

    public void customizeAlarmMessage(Properties alarmProps) {
        String message = "Alarm cleared by " + alarmProps.get("who");
        if (Boolean.FALSE.equals(alarmProps.get("isDeviceAvailable"))) {
            message += " (device state not known here)";
        }
        alarmProps.put("message", message);
    }

    /** "Clear" or "Delete" the alarm of the entity. */
    public boolean performOperation(String entity, String operation, String userName, Properties alarmProps, Object extra) {
        boolean done = new OpManagerServerUtil().actionForClearOrDeleteAlarm(null, entity, operation, userName);
        if (done && "Clear".equalsIgnoreCase(operation) && alarmProps != null && alarmProps.get("message") != null) {
            HostDB.update("UPDATE Alert SET MESSAGE = ? WHERE ENTITY = ?", String.valueOf(alarmProps.get("message")), entity);
        }
        return done;
    }
}
