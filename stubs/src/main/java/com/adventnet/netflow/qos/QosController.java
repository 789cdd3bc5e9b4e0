/* Stand-in for the host product's (NetFlow Analyzer) QoS QosController: the interfaces polled per router;
 * the instance exists once polling was started. */
package com.adventnet.netflow.qos;

import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class QosController {

    private static QosController instance;
    /** router ip -> polled interface ids. */
    private final ConcurrentHashMap<String, Set<String>> polled = new ConcurrentHashMap<String, Set<String>>();

    public static synchronized boolean isInstanceAvailable() {
        return instance != null;
    }

    public static synchronized QosController getInstance() {
        if (instance == null) {
            instance = new QosController();
        }
        return instance;
    }

    /** Stops polling the given interfaces of the router. */
    public void remove(String routerIP, Vector interfaces) {
        Set<String> set = polled.get(routerIP);
        if (set != null) {
            for (Object intf : interfaces) {
                set.remove(String.valueOf(intf));
            }
        }
    }
}
