/*
 * Unpacks a message's data map into its operation type, resource object and additional parameters,
 * logs them with the sender's region, and hands them to the shared CentralDeviceReceiver instance
 * chosen by the type; only the type 1 call passes the region ID on.
 */
package com.adventnet.opmeenfa.service.central;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.central.MessageReceiver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The central's receiver of message 3101, the device details a probe sends: OperationType 1 (ProbeDeviceSender,
 * new or all devices) goes to CentralDeviceReceiver.updateDeviceDetails, OperationType 2 (ProbeDeviceConfigSender,
 * changed rows) to CentralDeviceReceiver.updateRuntimeConfigDetails.
 */
public class ProbeDeviceMessageReceiver implements MessageReceiver {

	private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");

	@Override
	public void receive(DataObject message) throws Exception {
		Map<String, Object> data = message.getData();
		// Read through Number so any numeric type stored under OperationType works; a missing key
		// gives null and throws NullPointerException here.
		int operationType = ((Number) data.get("OperationType")).intValue();
		LinkedHashMap<String, Object> resourceObject = (LinkedHashMap<String, Object>) data.get("ResourceObject");
		HashMap<String, Object> additionalParams = (HashMap<String, Object>) data.get("AdditionalParameters");
		// A null ResourceObject fails here on keySet(), before anything is dispatched.
		OPMEENFALOGGER.log(Level.INFO, "Received OperationType {0} from region {1} with tables {2}",
				new Object[] { operationType, message.getRegionID(), resourceObject.keySet() });
		switch (operationType) {
			case 1:
				CentralDeviceReceiver.getInstance().updateDeviceDetails(message.getRegionID(), resourceObject, additionalParams);
				break;
			case 2:
				CentralDeviceReceiver.getInstance().updateRuntimeConfigDetails(resourceObject, additionalParams);
				break;
			// Any other type throws instead of being ignored, so the failure reaches whoever
			// called receive.
			default:
				throw new IllegalArgumentException("Unknown OperationType " + operationType + " of message 3101");
		}
	}
}
