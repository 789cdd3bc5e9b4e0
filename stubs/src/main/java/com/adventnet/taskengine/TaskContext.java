/* Stand-in for the host product's (AdventNet task engine) TaskContext: what a task run gets, the task's
 * TaskEngine_Task row (TASK_NAME, CLASS_NAME). */
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;

public class TaskContext {

    private final Row taskRow;

    TaskContext(Row taskRow) {
        this.taskRow = taskRow;
    }

    public Row getTaskRow() {
        return taskRow;
    }
}
