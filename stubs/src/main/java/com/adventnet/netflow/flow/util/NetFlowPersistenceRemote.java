/* Stand-in for the host product's (NetFlow Analyzer) NetFlowPersistenceRemote: hands out the persistence service
   object (reads and writes on the configured PostgreSQL database). */
package com.adventnet.netflow.flow.util;

import com.adventnet.persistence.Persistence;

public class NetFlowPersistenceRemote {
    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }
}
