/* Stand-in for the host product's (OpManager persistence) PersistenceInitializer: persistence configuration values,
   from the system property of that name, else from ${server.home}/conf/persistence.properties; null if unset. */
package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PersistenceInitializer {
    public static String getConfigurationValue(String name) {
        String v = System.getProperty(name);
        if (v != null) {
            return v;
        }
        File f = new File(System.getProperty("server.home", "."), "conf" + File.separator + "persistence.properties");
        if (!f.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            return null;
        }
        return p.getProperty(name);
    }
}
