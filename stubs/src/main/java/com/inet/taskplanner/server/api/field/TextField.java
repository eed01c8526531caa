// Stand-in for the host's task planner: a text input field.
package com.inet.taskplanner.server.api.field;

/**
 * A text field.
 */
public class TextField extends Field {

    /**
     * @param key the property key
     * @param label the label
     */
    public TextField( String key, String label ) {
        super( key, label );
    }
}
