/* Stand-in for the host product's (OpUtils) OpUtilsLicenseManager: unregistered; the managed IP address (IPAM) and
   switch port (SPM) counts are computed from table ManagedModuleEntity (MODULE_ID, ENTITY_ID), modules 12 and 13. */
package com.adventnet.netutils.fw;

import com.adventnet.nms.util.HostDB;

public class OpUtilsLicenseManager {

    public static final int IPAM_MODULE_ID = 12;
    public static final int SPM_MODULE_ID = 13;

    public static int getManagedIPsCount() {
        return count(IPAM_MODULE_ID);
    }

    public static int getManagedPortsCount() {
        return count(SPM_MODULE_ID);
    }

    private static int count(int moduleId) {
        Object n = HostDB.value("SELECT COUNT(*) FROM ManagedModuleEntity WHERE MODULE_ID = ?", moduleId);
        return n == null ? 0 : ((Number) n).intValue();
    }
}
