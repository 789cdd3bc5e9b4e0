/*
 * Tags its handler's files Lst24Hr, e.g. TopAppLst24Hr.txt; the window times pass unchanged to
 * TopDashHandler.
 */
package com.adventnet.nfaee.topdashboard.timeslider;

public class TopDashLast24Hr extends TopDashHandler {

    public TopDashLast24Hr(final long fromTime, final long toTime) {
        super(fromTime, toTime);
    }

    @Override
    public String getDashType() {
        return "Lst24Hr";
    }
}
