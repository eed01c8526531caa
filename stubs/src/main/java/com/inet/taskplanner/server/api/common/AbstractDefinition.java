// Stand-in for the host's task planner: the stored settings of a trigger or series.
package com.inet.taskplanner.server.api.common;

import java.util.Map;

/**
 * The properties a user entered for a trigger or series.
 */
public abstract class AbstractDefinition {

    private final Map<String, String> properties;

    /**
     * @param properties the values by field key
     */
    protected AbstractDefinition( Map<String, String> properties ) {
        this.properties = properties;
    }

    /**
     * @param key the field key
     * @return the value, or null if not set
     */
    public String getProperty( String key ) {
        return properties.get( key );
    }

    /**
     * @return all values by field key
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
