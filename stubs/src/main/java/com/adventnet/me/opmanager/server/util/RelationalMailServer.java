/* Stand-in for the host product's (OpManager) RelationalMailServer: stores mail server settings, one set per
   settingsId (1 primary, 2 secondary), as name/value rows of table MailServerSettings (SETTINGS_ID, PROP_NAME,
   PROP_VALUE); NmsUtil.loadMailServerSettings reads them back. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.HostDB;
import java.util.Properties;

public class RelationalMailServer {

    private static final RelationalMailServer INSTANCE = new RelationalMailServer();

    public static RelationalMailServer getInstance() {
        return INSTANCE;
    }

    public synchronized boolean updateMailServerSettings(Properties mailProps) {
        String id = mailProps.getProperty("settingsId");
        if (id == null || mailProps.getProperty("mailservername", "").trim().isEmpty()) {
            return false;
        }
        int settingsId = Integer.parseInt(id.trim());
        HostDB.update("DELETE FROM MailServerSettings WHERE SETTINGS_ID = ?", settingsId);
        for (String name : mailProps.stringPropertyNames()) {
            if (!"settingsId".equals(name)) {
                HostDB.update("INSERT INTO MailServerSettings (SETTINGS_ID, PROP_NAME, PROP_VALUE) VALUES (?, ?, ?)",
                        settingsId, name, mailProps.getProperty(name));
            }
        }
        return true;
    }
}
