/* Stand-in for the host product's (NetFlow Analyzer) RouterNetwork: one device's traffic in a period: total
 * octets and the octets of its busiest minute. */
package com.adventnet.netflow.beans;

public class RouterNetwork {

    private final double total;
    private final double max;

    public RouterNetwork(double total, double max) {
        this.total = total;
        this.max = max;
    }

    public double getMax() {
        return max;
    }

    @Override
    public String toString() {
        return "total=" + total + ", max=" + max;
    }
}
