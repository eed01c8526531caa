// Stand-in for the host's task planner: what a series offers to the user interface.
package com.inet.taskplanner.server.api.series;

import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.List;

/**
 * Description of a series type.
 */
public class SeriesInfo extends AbstractInfo {

    /**
     * @param extensionName the key of the series
     * @param displayName the name
     * @param description the description
     * @param icon the icon
     * @param helpKey the help page key
     * @param fields the input fields
     */
    public SeriesInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<? extends Field> fields ) {
        super( extensionName, displayName, description, icon, helpKey, fields );
    }
}
