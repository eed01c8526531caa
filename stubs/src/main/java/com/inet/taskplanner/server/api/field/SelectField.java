// Stand-in for the host's task planner: a choice input field.
package com.inet.taskplanner.server.api.field;

import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * A field with a fixed list of options.
 */
public class SelectField extends Field {

    private final List<LocalizedKey> options;

    /**
     * @param key the property key
     * @param label the label
     * @param options the options
     */
    public SelectField( String key, String label, List<LocalizedKey> options ) {
        super( key, label );
        this.options = options;
    }
}
