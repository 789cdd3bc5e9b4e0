/* Stand-in for the host product's (OpManager) installation settings: reads key=value settings of this
   installation from ${server.home}/conf/host.properties.
   Used by the host stand-ins only. */
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class HostSettings {

    private HostSettings() {
    }

    public static File getFile() {
        return new File(System.getProperty("server.home", "."), "conf" + File.separator + "host.properties");
    }

    public static synchronized String get(String key, String def) {
        return load().getProperty(key, def);
    }

    public static synchronized void set(String key, String value) {
        Properties props = load();
        props.setProperty(key, value);
        File file = getFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "host settings");
        } catch (Exception e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    private static Properties load() {
        Properties props = new Properties();
        File file = getFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return props;
    }
}
