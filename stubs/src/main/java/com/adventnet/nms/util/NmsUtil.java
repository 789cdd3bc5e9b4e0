/* Stand-in for the host product's (OpManager) NmsUtil: product flags and the OpManager Enterprise server role come
   from the installation's settings (conf/host.properties keys isOPM, isNetFlow, serverRole 0 none / 1 central /
   2 probe, batchEndID); messages from conf/messages.properties; mail server settings from table MailServerSettings. */
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NmsUtil {

    private static final Logger LOGGER = Logger.getLogger(NmsUtil.class.getName());

    public static final String AIM_ROOT = System.getProperty("server.home", ".") + File.separator;
    public static boolean isOPM = Boolean.parseBoolean(HostSettings.get("isOPM", "false"));
    public static boolean isNetFlow = Boolean.parseBoolean(HostSettings.get("isNetFlow", "true"));
    public static final Map<Integer, Properties> mailServerDetailsHash = new Hashtable<>();
    private static Properties messages;

    static {
        try {
            loadMailServerSettings();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "mail server settings not loaded: {0}", e.getMessage());
        }
    }

    public static int getServerRole() {
        return Integer.parseInt(HostSettings.get("serverRole", "0").trim());
    }

    public static long getBatch_EndID() {
        return Long.parseLong(HostSettings.get("batchEndID", String.valueOf(Long.MAX_VALUE)).trim());
    }

    public static synchronized String GetString(String key) {
        if (messages == null) {
            messages = new Properties();
            File file = new File(AIM_ROOT + "conf" + File.separator + "messages.properties");
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    messages.load(in);
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "cannot read {0}", file);
                }
            }
        }
        return messages.getProperty(key, key);
    }

    public static boolean hasPrimaryMailServerSettings() {
        return mailServerDetailsHash.containsKey(1);
    }

    public static void loadMailServerSettings() {
        Map<Integer, Properties> loaded = new Hashtable<>();
        for (Map<String, Object> row : HostDB.query("SELECT SETTINGS_ID, PROP_NAME, PROP_VALUE FROM MailServerSettings")) {
            Integer id = ((Number) row.get("settings_id")).intValue();
            Properties props = loaded.computeIfAbsent(id, k -> new Properties());
            props.setProperty("settingsId", id.toString());
            if (row.get("prop_value") != null) {
                props.setProperty((String) row.get("prop_name"), (String) row.get("prop_value"));
            }
        }
        synchronized (mailServerDetailsHash) {
            mailServerDetailsHash.clear();
            mailServerDetailsHash.putAll(loaded);
        }
    }
}
