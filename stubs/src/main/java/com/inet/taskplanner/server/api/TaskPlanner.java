// Stand-in for the host's task planner: keeps the tasks and tells the listeners about changes.
package com.inet.taskplanner.server.api;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEvent.TaskEventType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The task planner.
 */
public class TaskPlanner {

    private static final TaskPlanner INSTANCE = new TaskPlanner();

    private final Map<GUID, TaskExecution> tasks = new ConcurrentHashMap<>();

    private final List<Consumer<TaskEvent>> listeners = new CopyOnWriteArrayList<>();

    /**
     * @return the single instance
     */
    public static TaskPlanner getInstance() {
        return INSTANCE;
    }

    /**
     * @param listener called for every change of a task
     */
    public void registerEventListener( Consumer<TaskEvent> listener ) {
        listeners.add( listener );
    }

    /**
     * @param taskId the task
     * @return the task, or null if unknown
     */
    public TaskExecution getTaskExecution( GUID taskId ) {
        return tasks.get( taskId );
    }

    /**
     * Adds a task and fires ADDED.
     * @param taskId the task
     * @param ownerId the account that owns it
     */
    public void addTask( GUID taskId, GUID ownerId ) {
        tasks.put( taskId, new TaskExecution( ownerId ) );
        fire( TaskEventType.ADDED, taskId );
    }

    /**
     * Fires MODIFIED for a changed task.
     * @param taskId the task
     */
    public void modifyTask( GUID taskId ) {
        fire( TaskEventType.MODIFIED, taskId );
    }

    /**
     * Removes a task and fires REMOVED.
     * @param taskId the task
     */
    public void removeTask( GUID taskId ) {
        tasks.remove( taskId );
        fire( TaskEventType.REMOVED, taskId );
    }

    private void fire( TaskEventType type, GUID taskId ) {
        TaskEvent event = new TaskEvent( type, taskId );
        listeners.forEach( listener -> listener.accept( event ) );
    }
}
