/*
 * Immutable holder of three ID ranges, each a start and end long, for routers, interfaces and
 * network interfaces; all six values are set once in the constructor and are only read afterwards,
 * through the getters and toString.
 */
package com.adventnet.opmeenfa.service;

/**
 * The NFA ID ranges of one OpManager Enterprise probe: routers, interfaces
 * (also APMAC, sensors, DPI) and network interfaces, as computed by
 * ProbeDetailHandler.calculateRangeForProbe.
 */
public class ProbeIDRange {

    private final long nfaRouterStartID;
    private final long nfaInterfaceStartID;
    private final long nfaNetworkInterfaceStartID;
    private final long nfaRouterEndID;
    private final long nfaInterfaceEndID;
    private final long nfaNetworkInterfaceEndID;

    /**
     * Arguments come as all three starts, then all three ends, each group in router, interface,
     * network interface order, not as start/end pairs; because all six are long, a swapped
     * argument compiles and silently mixes the ranges.
     */
    public ProbeIDRange(long nfaRouterStartID, long nfaInterfaceStartID, long nfaNetworkInterfaceStartID,
            long nfaRouterEndID, long nfaInterfaceEndID, long nfaNetworkInterfaceEndID) {
        this.nfaRouterStartID = nfaRouterStartID;
        this.nfaInterfaceStartID = nfaInterfaceStartID;
        this.nfaNetworkInterfaceStartID = nfaNetworkInterfaceStartID;
        this.nfaRouterEndID = nfaRouterEndID;
        this.nfaInterfaceEndID = nfaInterfaceEndID;
        this.nfaNetworkInterfaceEndID = nfaNetworkInterfaceEndID;
    }

    public long getNFARouterStartID() {
        return nfaRouterStartID;
    }

    public long getNFARouterEndID() {
        return nfaRouterEndID;
    }

    public long getNFAInterfaceStartID() {
        return nfaInterfaceStartID;
    }

    public long getNFAInterfaceEndID() {
        return nfaInterfaceEndID;
    }

    public long getNFANetworkInterfaceStartID() {
        return nfaNetworkInterfaceStartID;
    }

    public long getNFANetworkInterfaceEndID() {
        return nfaNetworkInterfaceEndID;
    }

    @Override
    public String toString() {
        // Prints each range as start-end in router, interface, network interface order; e.g. a
        // router range from 1 to 100 shows as Router 1-100.
        return "ProbeIDRange [Router " + nfaRouterStartID + "-" + nfaRouterEndID
                + ", Interface " + nfaInterfaceStartID + "-" + nfaInterfaceEndID
                + ", NetworkInterface " + nfaNetworkInterfaceStartID + "-" + nfaNetworkInterfaceEndID + "]";
    }
}
