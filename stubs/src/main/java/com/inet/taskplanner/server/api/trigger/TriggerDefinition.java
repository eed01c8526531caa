// Stand-in for the host's task planner: the stored settings of a trigger.
package com.inet.taskplanner.server.api.trigger;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

import java.util.Map;

/**
 * The properties of a trigger.
 */
public class TriggerDefinition extends AbstractDefinition {

    /**
     * @param properties the values by field key
     */
    public TriggerDefinition( Map<String, String> properties ) {
        super( properties );
    }
}
