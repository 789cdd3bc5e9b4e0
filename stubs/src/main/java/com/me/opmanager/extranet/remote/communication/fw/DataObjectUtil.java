/* Stand-in for the host product's (OpManager Enterprise) DataObjectUtil: wraps a payload map into a message. */
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Map;

public class DataObjectUtil {

    public static DataObject getDataObject(Map<String, Object> data) {
        return new DataObject(data);
    }
}
