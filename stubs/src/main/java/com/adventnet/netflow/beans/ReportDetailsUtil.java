/* Stand-in for the host product's (NetFlow Analyzer) ReportDetailsUtil: traffic values in readable units. */
package com.adventnet.netflow.beans;

import java.util.Locale;

public class ReportDetailsUtil {

    private static final ReportDetailsUtil INSTANCE = new ReportDetailsUtil();

    public static ReportDetailsUtil getInstance() {
        return INSTANCE;
    }

    /** Bytes as B, KB, MB, GB or TB (1024 based). */
    public String getKiloMegaBytes(double bytes) {
        return scale(bytes, 1024, new String[]{"B", "KB", "MB", "GB", "TB"});
    }

    /** A rate as bps, Kbps, Mbps, Gbps or Tbps (1000 based). */
    public String getKiloMegaBytesPS(double rate) {
        return scale(rate, 1000, new String[]{"bps", "Kbps", "Mbps", "Gbps", "Tbps"});
    }

    private String scale(double value, double base, String[] units) {
        int i = 0;
        while (Math.abs(value) >= base && i < units.length - 1) {
            value /= base;
            i++;
        }
        return String.format(Locale.ENGLISH, "%.2f %s", value, units[i]);
    }
}
