/* Stand-in for the host product's (NetFlow Analyzer) DefaultApiHandler: the snapshot page name for a snapshot
 * type; NetFlow generator (NFG) devices have their own page, "<type>_NFG". */
package com.adventnet.netflow.api.handler;

public class DefaultApiHandler {

    public static String getNFASnapName(String snapType, Boolean isNFG) {
        return Boolean.TRUE.equals(isNFG) ? snapType + "_NFG" : snapType;
    }
}
