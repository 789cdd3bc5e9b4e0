/* Stand-in for the host product's (NetFlow Analyzer) TimeValue: a traffic value with the first and last
 * collection time it covers. */
package com.adventnet.netflow.utils;

import java.sql.Timestamp;

public class TimeValue {

    private final double value;
    private final Timestamp firstTime;
    private final Timestamp lastTime;

    public TimeValue(double value, Timestamp firstTime, Timestamp lastTime) {
        this.value = value;
        this.firstTime = firstTime;
        this.lastTime = lastTime;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value + " [" + firstTime + " - " + lastTime + "]";
    }
}
