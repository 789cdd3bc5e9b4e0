/* Stand-in for the host product's (NetFlow Analyzer) DPIUtil: file name helpers for DPI data files. */
package com.adventnet.dpi.util;

import java.io.File;

public class DPIUtil {

    private static final DPIUtil INSTANCE = new DPIUtil();

    public static DPIUtil getInstance() {
        return INSTANCE;
    }

    /** Text after the last dot of the file's own name; "" when it has none. */
    public String getFileExtension(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
