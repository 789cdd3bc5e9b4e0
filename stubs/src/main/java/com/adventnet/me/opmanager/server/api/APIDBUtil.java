/* Stand-in for the host product's (OpManager) APIDBUtil: dashboard look-up by name (DashboardOperations) and the
   rebranded NFA report logo, kept as ${server.home}/reports/images/<file name>. */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.widgets.DashboardOperations;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class APIDBUtil {

    private static final APIDBUtil INSTANCE = new APIDBUtil();

    public static APIDBUtil getInstance() {
        return INSTANCE;
    }

    public long getDashboardId(String name) {
        return DashboardOperations.findDashboard(name);
    }

    public boolean handleNFAImage(String imagePath) throws Exception {
        File image = new File(imagePath);
        if (!image.isFile()) {
            return false;
        }
        File dir = new File(System.getProperty("server.home", "."), "reports" + File.separator + "images");
        dir.mkdirs();
        Files.copy(image.toPath(), new File(dir, image.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }
}
