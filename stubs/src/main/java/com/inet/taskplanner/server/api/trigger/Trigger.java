// Stand-in for the host's task planner: starts a task's actions.
package com.inet.taskplanner.server.api.trigger;

import com.inet.id.GUID;

import java.util.Map;

/**
 * A trigger of a task.
 */
public interface Trigger {

    /**
     * What a trigger starts.
     */
    interface TriggerAction {

        /**
         * @param values the placeholder values of this run
         */
        void execute( Map<String, String> values );
    }

    /**
     * Starts watching.
     * @param taskId the task
     * @param action what to run when the trigger fires
     */
    void activate( GUID taskId, TriggerAction action );

    /**
     * Stops watching.
     */
    void deactivate();
}
