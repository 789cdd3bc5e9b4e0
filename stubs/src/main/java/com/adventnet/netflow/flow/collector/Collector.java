/* Stand-in for the host product's (NetFlow Analyzer) flow Collector: the flow receiving channels. No flow
 * receiver runs here; closeChannels marks them closed so nothing is received afterwards. */
package com.adventnet.netflow.flow.collector;

import java.util.logging.Logger;

public class Collector {

    private static volatile boolean channelsOpen = true;

    public static void closeChannels() {
        channelsOpen = false;
        Logger.getLogger("com.adventnet.netflow").info("Flow receiving channels closed");
    }
}
