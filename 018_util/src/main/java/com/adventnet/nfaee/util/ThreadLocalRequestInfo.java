package com.adventnet.nfaee.util;

import java.util.HashMap;

/**
 * What NFAEEReportUtil.setThreadLocal keeps of a request the Central Server serves itself:
 * NFAEEThreadLocal key -> name of the request parameter (or session attribute) the value is read from.
 */
public class ThreadLocalRequestInfo {

    private final HashMap threadLocalParams;

    public ThreadLocalRequestInfo(HashMap threadLocalParams) {
        this.threadLocalParams = (threadLocalParams == null) ? new HashMap() : threadLocalParams;
    }

    public boolean isUpdateThreadLocal() {
        return !threadLocalParams.isEmpty();
    }

    public HashMap getThreadLocalParams() {
        return threadLocalParams;
    }

    @Override
    public String toString() {
        return "ThreadLocalRequestInfo" + threadLocalParams;
    }
}
