// Stand-in for the host's task planner event.
package com.inet.taskplanner.server.api.event;

import com.inet.id.GUID;

/**
 * A change of a task.
 */
public class TaskEvent {

    /**
     * The kinds of change.
     */
    public enum TaskEventType {
        ADDED, MODIFIED, DEACTIVATED, REMOVED
    }

    private final TaskEventType type;

    private final GUID taskId;

    /**
     * @param type the kind of change
     * @param taskId the changed task
     */
    public TaskEvent( TaskEventType type, GUID taskId ) {
        this.type = type;
        this.taskId = taskId;
    }

    /**
     * @return the kind of change
     */
    public TaskEventType getType() {
        return type;
    }

    /**
     * @return the changed task
     */
    public GUID getTaskID() {
        return taskId;
    }
}
