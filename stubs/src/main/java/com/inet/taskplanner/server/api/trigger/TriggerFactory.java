// Stand-in for the host's task planner: creates triggers of one type.
package com.inet.taskplanner.server.api.trigger;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * A type of trigger.
 * @param <T> the trigger it creates
 */
public abstract class TriggerFactory<T extends Trigger> {

    private final String extensionName;

    /**
     * @param extensionName the key of the trigger type
     */
    protected TriggerFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    /**
     * @return the key of the trigger type
     */
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @param definition the settings
     * @param taskId the task
     * @throws ValidationException if the settings are not valid
     */
    public abstract void validate( AbstractDefinition definition, GUID taskId ) throws ValidationException;

    /**
     * @param definition the settings
     * @return the summary
     */
    public abstract SummaryInfo getSummary( AbstractDefinition definition );

    /**
     * @param definition the settings
     * @param taskId the task
     * @return the trigger
     */
    protected abstract Object createInstanceFrom( AbstractDefinition definition, GUID taskId );

    /**
     * @param taskId the task, or null for a new one
     * @return the description and fields
     */
    public abstract AbstractInfo getInformation( GUID taskId );

    /**
     * @return true if the trigger type can be used
     */
    public abstract boolean isAvailable();

    /**
     * @param definition the settings
     * @return the coming times the trigger fires at
     */
    public abstract List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition definition );
}
