/* Stand-in for the host product's (OpManager ITOM framework) EEPatchVerificationUtil: before a smart upgrade it
   verifies the downloaded patch (PPM) file: present, a readable zip archive whose entries all read completely. */
package com.adventnet.me.itom.framework.enterprise;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EEPatchVerificationUtil {

    private static final Logger LOGGER = Logger.getLogger(EEPatchVerificationUtil.class.getName());
    private static final EEPatchVerificationUtil INSTANCE = new EEPatchVerificationUtil();

    public static EEPatchVerificationUtil getInstance() {
        return INSTANCE;
    }

    /** @param serverType the asking installation's role (2 = collector/probe) */
    public boolean downloadPatchVerifiers(int serverType, String ppmFilePath) {
        File ppm = new File(ppmFilePath);
        if (!ppm.isFile()) {
            LOGGER.log(Level.INFO, "No patch file at {0}", ppmFilePath);
            return false;
        }
        byte[] buffer = new byte[8192];
        try (ZipFile zip = new ZipFile(ppm)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                try (InputStream in = zip.getInputStream(entries.nextElement())) {
                    while (in.read(buffer) != -1) {
                        // reading checks each entry's CRC
                    }
                }
            }
            LOGGER.log(Level.INFO, "Patch file {0} verified for server type {1}", new Object[] {ppmFilePath, serverType});
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Patch file {0} failed verification: {1}", new Object[] {ppmFilePath, e.getMessage()});
            return false;
        }
    }
}
