/* Stand-in for the host product's (NetFlow Analyzer) Util: hex form of a byte array (addresses for MSSQL). */
package com.adventnet.netflow.utils;

public class Util {

    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder("0x");
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
