/* Stand-in for the host product's (AdventNet update manager) UpdateManagerUtil: the installation folder
   (server.home, else the parent of the working directory). */
package com.adventnet.tools.update;

import java.io.File;

public class UpdateManagerUtil {

    public static String getHomeDirectory() {
        String home = System.getProperty("server.home");
        return home != null ? home : System.getProperty("user.dir") + File.separator + "..";
    }
}
