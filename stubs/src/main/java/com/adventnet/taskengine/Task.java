/* Stand-in for the host product's (AdventNet task engine) Task: a scheduled job; the Scheduler calls
 * executeTask at every run of its schedule. */
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext context);

    void stopTask();
}
