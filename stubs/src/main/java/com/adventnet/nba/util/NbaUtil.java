/* Stand-in for the host product's (NetFlow Analyzer) NbaUtil: literal find-and-replace in text. */
package com.adventnet.nba.util;

public class NbaUtil {

    public static String findAndReplace(String text, String find, String replace) {
        return text == null || find == null || find.isEmpty() ? text : text.replace(find, replace);
    }
}
