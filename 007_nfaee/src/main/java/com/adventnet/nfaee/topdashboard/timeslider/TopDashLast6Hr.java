/*
 * Tags its handler's files Lst6Hr, e.g. TopConvLst6Hr.txt; fromTime and toTime go unchanged to
 * TopDashHandler.
 */
package com.adventnet.nfaee.topdashboard.timeslider;

public class TopDashLast6Hr extends TopDashHandler {

    public TopDashLast6Hr(final long fromTime, final long toTime) {
        super(fromTime, toTime);
    }

    @Override
    public String getDashType() {
        return "Lst6Hr";
    }
}
