/* Stand-in for the host product's (OpManager Enterprise) communication DataObject: one message from a probe to its
   central: the probe's region ID, the message type and the payload map. Serializable, sent as one object. */
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.Serializable;
import java.util.Map;

public class DataObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Map<String, Object> data;
    private String regionID;
    private int messageType;

    public DataObject(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getRegionID() {
        return regionID;
    }

    public void setRegionID(String regionID) {
        this.regionID = regionID;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    @Override
    public String toString() {
        return "DataObject[region=" + regionID + ", type=" + messageType + ", data=" + data + "]";
    }
}
