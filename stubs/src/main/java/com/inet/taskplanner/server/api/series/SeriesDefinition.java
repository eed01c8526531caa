// Stand-in for the host's task planner: the stored settings of a series.
package com.inet.taskplanner.server.api.series;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

import java.util.Map;

/**
 * The properties of a series.
 */
public class SeriesDefinition extends AbstractDefinition {

    /**
     * @param properties the values by field key
     */
    public SeriesDefinition( Map<String, String> properties ) {
        super( properties );
    }
}
