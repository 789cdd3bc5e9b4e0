/*
 * Fetches the top conversations for a time window from GenerateQuery's ConversationIN crunch and
 * formats them through TopDashUtil.getConvString.
 */
package com.adventnet.nfaee.topdashboard.collector;

import com.adventnet.netflow.beans.GenerateQuery;

import java.util.Vector;

public class TopConvInfo {

    private static TopConvInfo topConv = null;

    private TopConvInfo() {

    }

    public static TopConvInfo getInstance() {
        if (topConv == null) {
            return topConv = new TopConvInfo();
        }
        return topConv;
    }

    public StringBuilder getData(long startTime, long endTime, int rows, String timeZone) {
        Vector resVect = new Vector();
        // As in the application view, rows - 1 is passed, so 5 requested rows hand 4 to the
        // crunch; an empty result makes the method return null.
        GenerateQuery.getInstance().getConversationCrunch("ConversationIN", "", startTime, endTime, "-1", rows - 1, null, resVect, false, 1, false, false, false, 0, 0, false, false, timeZone);
        return TopDashUtil.getInstance().getConvString(resVect);
    }

}
