// Stand-in for the host's task planner: what a trigger or series offers to the user interface.
package com.inet.taskplanner.server.api.common;

import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.List;

/**
 * Name, description, icon, help key and fields of a trigger or series; read field by field by the JSON layer.
 */
public abstract class AbstractInfo {

    private final String extensionName;

    private final String displayName;

    private final String description;

    private final URL icon;

    private final String helpKey;

    private final List<? extends Field> fields;

    /**
     * @param extensionName the key of the extension
     * @param displayName the name
     * @param description the description
     * @param icon the icon
     * @param helpKey the help page key
     * @param fields the input fields
     */
    protected AbstractInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<? extends Field> fields ) {
        this.extensionName = extensionName;
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
        this.helpKey = helpKey;
        this.fields = fields;
    }
}
