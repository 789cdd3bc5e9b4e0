/* Stand-in for the host product's (OpManager Enterprise) central-side message receiver: the code a central hands
   the messages of one type from its probes to (registered by type in conf/ProbeMessageReceivers.properties). */
package com.me.opmanager.extranet.remote.communication.fw.central;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

public interface MessageReceiver {

    /** Handles one message of a probe (its region ID, message type and payload map); an exception fails it. */
    void receive(DataObject message) throws Exception;
}
