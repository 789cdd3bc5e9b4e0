/* Stand-in for the host product's (NetFlow Analyzer) VWUtil: the numeric form of an IPv4 address. */
package com.adventnet.netflow.vectorwise;

public class VWUtil {

    public static long toIPAddrLongValue(String ipAddress) {
        long value = 0;
        for (String part : ipAddress.trim().split("\\.")) {
            value = (value << 8) | (Integer.parseInt(part) & 0xff);
        }
        return value;
    }
}
