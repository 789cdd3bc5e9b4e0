/* Stand-in for the host product's (OpManager) HelpUtil: the help message bundle and the instant
 * notifications pushed to the Central Server's UI, kept in memory. */
package com.adventnet.netflow.help;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class HelpUtil {

    private static final HelpUtil INSTANCE = new HelpUtil();
    private static final Map<String, String> MESSAGES = new HashMap<String, String>();

    static {
        MESSAGES.put("bcphelp.errmsg.inforcs", "- reported by Collector");
    }

    public final ResourceBundle bundle = new ResourceBundle() {
        @Override
        protected Object handleGetObject(String key) {
            return MESSAGES.get(key);
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.enumeration(MESSAGES.keySet());
        }
    };
    /** Each entry: {entity, configuration}. */
    final List<Object[]> notifications = Collections.synchronizedList(new ArrayList<Object[]>());

    public static HelpUtil getInstance() {
        return INSTANCE;
    }

    public void pushInstantNotificationForNFACS(String entity, Object configuration) {
        notifications.add(new Object[]{entity, configuration});
    }
}
