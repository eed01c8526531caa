// Stand-in for the host's task planner: a number input field, optionally with units.
package com.inet.taskplanner.server.api.field;

import com.inet.config.structure.model.UnitConfigProperty;

import java.util.List;

/**
 * A number field.
 */
public class NumberField extends Field {

    private final List<UnitConfigProperty.Unit> units;

    /**
     * @param key the property key
     * @param label the label
     * @param units the units the user may choose, the stored value is in factor 1
     */
    public NumberField( String key, String label, List<UnitConfigProperty.Unit> units ) {
        super( key, label );
        this.units = units;
    }

    /**
     * @param key the property key
     * @param label the label
     */
    public NumberField( String key, String label ) {
        this( key, label, List.of() );
    }
}
