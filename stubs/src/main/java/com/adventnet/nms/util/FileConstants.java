/* Stand-in for the host product's (OpManager) FileConstants: paths of host files inside the installation
   (server.home). */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    private static final String HOME = System.getProperty("server.home", ".") + File.separator;

    public static final String UVH_PROPS = HOME + "conf" + File.separator + "UVHNames.properties";
    /** Relative to NmsUtil.AIM_ROOT. */
    public static final String FLUIDICV2_IMG_DIR = "webclient" + File.separator + "fluidicv2" + File.separator + "images" + File.separator;
    public static final String NFA_UPGRADE_SUM_SH = HOME + "bin" + File.separator + "UpgradeNFA.sh";
    public static final String NFA_UPGRADE_SUM_BAT = HOME + "bin" + File.separator + "UpgradeNFA.bat";
}
