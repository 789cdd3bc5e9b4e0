/* Stand-in for the host product's (AdventNet update manager) UpdateManager: the service packs of an installation are
   the <version>.ppm files in <home>/Patch, oldest first by file time; the last reverted version is the one recorded
   in <home>/conf/NFAEE/revert.txt. */
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.UpdateManagerUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

public class UpdateManager {

    private static final String EXT = ".ppm";
    private final String homeDir;

    public UpdateManager(String confDir, String homeDir) {
        this.homeDir = homeDir;
    }

    private static File patchDir(String homeDir) {
        return new File(homeDir, "Patch");
    }

    public static String[] getAllServicePackVersions(String homeDir) {
        File[] files = patchDir(homeDir).listFiles((dir, name) -> name.endsWith(EXT));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        return Arrays.stream(files).map(f -> f.getName().substring(0, f.getName().length() - EXT.length())).toArray(String[]::new);
    }

    /** File name of the version's patch in this installation's Patch folder, or null. */
    public String getPatchFileName(String version) {
        return new File(patchDir(homeDir), version + EXT).isFile() ? version + EXT : null;
    }

    public static String getLastRevertedVersion() {
        File file = new File(UpdateManagerUtil.getHomeDirectory(), "conf" + File.separator + "NFAEE" + File.separator + "revert.txt");
        try {
            String version = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
            return version.isEmpty() || "null".equals(version) ? null : version;
        } catch (Exception e) {
            return null;
        }
    }
}
