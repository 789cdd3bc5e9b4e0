package com.adventnet.nfaee.util;

/**
 * The collector selection of a page the Central Server serves itself: the request parameter that carries the
 * selected collector and whether the "all collectors" entry is offered. Kept in NFAEEThreadLocal ("collCombo").
 */
public class CollectorCombo {

    private final String param;
    private final boolean showAll;

    public CollectorCombo(String param, boolean showAll) {
        this.param = param;
        this.showAll = showAll;
    }

    @Override
    public String toString() {
        return "CollectorCombo[param=" + param + ", showAll=" + showAll + "]";
    }
}
