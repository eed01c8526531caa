// Stand-in for the host's task planner: a date input field.
package com.inet.taskplanner.server.api.field;

/**
 * A date field.
 */
public class DateField extends Field {

    /**
     * @param key the property key
     * @param label the label
     */
    public DateField( String key, String label ) {
        super( key, label );
    }
}
