/* Stand-in for the host product's (AdventNet framework) BeanUtil: looks up the host's services by name; only
 * "Scheduler" (the task engine, created on first look-up, which starts the stored schedules) is known here. */
package com.adventnet.mfw.bean;

import com.adventnet.taskengine.Scheduler;

public class BeanUtil {

    private static Scheduler scheduler;

    public static synchronized Object lookup(String name) {
        if ("Scheduler".equals(name)) {
            if (scheduler == null) {
                scheduler = new Scheduler();
            }
            return scheduler;
        }
        throw new IllegalArgumentException("No bean named " + name);
    }
}
