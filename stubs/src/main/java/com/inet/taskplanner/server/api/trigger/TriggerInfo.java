// Stand-in for the host's task planner: what a trigger offers to the user interface.
package com.inet.taskplanner.server.api.trigger;

import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.List;

/**
 * Description of a trigger type.
 */
public class TriggerInfo extends AbstractInfo {

    private final List<String> placeholders;

    /**
     * @param key the key of the trigger
     * @param displayName the name
     * @param description the description
     * @param icon the icon
     * @param helpKey the help page key
     * @param fields the input fields
     * @param placeholders the placeholder keys a run provides
     */
    public TriggerInfo( String key, String displayName, String description, URL icon, String helpKey, List<Field> fields, List<String> placeholders ) {
        super( key, displayName, description, icon, helpKey, fields );
        this.placeholders = placeholders;
    }
}
