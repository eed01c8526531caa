// Stand-in for the host's task planner: one planned task as it runs.
package com.inet.taskplanner.server.api;

import com.inet.id.GUID;

/**
 * A task known to the task planner.
 */
public class TaskExecution {

    private final GUID ownerId;

    /**
     * @param ownerId the account that owns the task
     */
    public TaskExecution( GUID ownerId ) {
        this.ownerId = ownerId;
    }

    /**
     * @return the account that owns the task
     */
    public GUID getOwnerId() {
        return ownerId;
    }
}
