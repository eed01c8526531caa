// Stand-in for the host's task planner: an input field of a trigger or series form.
package com.inet.taskplanner.server.api.field;

import java.util.List;

/**
 * An input field; keeps its key, label, preset value and visibility conditions.
 */
public abstract class Field {

    private final String key;

    private final String label;

    private String value;

    private List<FieldCondition> conditions;

    /**
     * @param key the property key the value is stored under
     * @param label the label
     */
    protected Field( String key, String label ) {
        this.key = key;
        this.label = label;
    }

    /**
     * @return the property key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param value the preset value
     */
    public void setValue( String value ) {
        this.value = value;
    }

    /**
     * @param conditions the field is visible when one of them holds
     */
    public void setConditions( List<FieldCondition> conditions ) {
        this.conditions = conditions;
    }
}
