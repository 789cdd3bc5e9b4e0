/*
 * Lazily built singleton whose checks combine the NmsUtil product flags with the server role
 * number.
 */
package com.adventnet.opmeenfa.service;

import com.adventnet.nms.util.NmsUtil;

public class OPMEENFAUtil {

	private static OPMEENFAUtil instance = null;

	private OPMEENFAUtil() {

	}

	public static OPMEENFAUtil getInstance() {
		if (instance != null) {
			return instance;
		}
		// Rechecking null under the lock stops two racing threads from both creating an instance.
		synchronized (OPMEENFAUtil.class) {
			if (instance == null) {
				instance = new OPMEENFAUtil();
			}
		}
		return instance;
	}

	public boolean isOPMEEInstallation() {
		// Role 1 or 2, so true whenever either check below is true.
		return (((NmsUtil.isOPM || NmsUtil.isOPMPLUS)) && (NmsUtil.getServerRole() == 2 || NmsUtil.getServerRole() == 1));
	}

	public boolean isOPMEECentral() {
		return (((NmsUtil.isOPM || NmsUtil.isOPMPLUS)) && (NmsUtil.getServerRole() == 1));
	}

	public boolean isOPMEEProbe() {
		return (((NmsUtil.isOPM || NmsUtil.isOPMPLUS)) && (NmsUtil.getServerRole() == 2));
	}
}
