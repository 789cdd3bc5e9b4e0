/* Stand-in for the host product's (OpManager) PureUtils: rootDir is the installation folder (server.home). */
package com.adventnet.nms.util;

public class PureUtils {

    public static String rootDir = System.getProperty("server.home", ".");
}
