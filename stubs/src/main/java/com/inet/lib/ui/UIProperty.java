// Stand-in for the host's com.inet.lib.ui.UIProperty: one field of a form.
package com.inet.lib.ui;

import java.util.List;

import com.inet.config.structure.model.UnitConfigProperty;

/**
 * One field of a form; the type names the client component.
 */
public class UIProperty {

    private final String type;

    private final String key;

    private final String label;

    private final String description;

    private Object value;

    private List<UnitConfigProperty.Unit> units;

    private UICondition visibleWhen;

    private UICondition enabledWhen;

    /**
     * @param type the client component, e.g. "text" or "ui-calendar-permissions"
     * @param key the key of the field's value
     * @param label the label, or null
     * @param description the help text, or null
     */
    public UIProperty( String type, String key, String label, String description ) {
        this.type = type;
        this.key = key;
        this.label = label;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public void setVisibleWhen( UICondition condition ) {
        this.visibleWhen = condition;
    }

    public void setEnabledWhen( UICondition condition ) {
        this.enabledWhen = condition;
    }

    UIProperty value( Object value ) {
        this.value = value;
        return this;
    }

    UIProperty units( List<UnitConfigProperty.Unit> units ) {
        this.units = units;
        return this;
    }
}
