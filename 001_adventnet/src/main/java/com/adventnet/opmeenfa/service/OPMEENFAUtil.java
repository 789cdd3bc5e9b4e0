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
        synchronized (OPMEENFAUtil.class) {
            if (instance == null) {
                instance = new OPMEENFAUtil();
            }
        }
        return instance;
    }

    /**
     * Checks if OpManager Central or OpManager Probe installed
     *
     * @return true if OpManager Central or OpManager Probe installed else
     * returns false
     */
    public boolean isOPMEEInstallation() {
        return NmsUtil.isOPM && (NmsUtil.getServerRole() == 2 || NmsUtil.getServerRole() == 1);
    }

    public boolean isOPMEECentral() {
        return (NmsUtil.isOPM && NmsUtil.getServerRole() == 1);
    }

    public boolean isOPMEEProbe() {
        return (NmsUtil.isOPM && NmsUtil.getServerRole() == 2);
    }
}
