// Stand-in for the host's com.inet.lib.ui.UIGroup: a titled group of form fields.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.List;

import com.inet.config.structure.model.UnitConfigProperty;

/**
 * A titled group of form fields. Fields without an explicit label get the message "prefix + key" of their builder.
 */
public class UIGroup {

    private final String name;

    private final String label;

    private final List<UIProperty> properties = new ArrayList<>();

    private final transient UIBuilder builder;

    UIGroup( UIBuilder builder, String name, String label ) {
        this.builder = builder;
        this.name = name;
        this.label = label;
    }

    public Iterable<UIProperty> getProperties() {
        return properties;
    }

    /**
     * @param property the field to add
     * @return the field
     */
    public UIProperty custom( UIProperty property ) {
        properties.add( property );
        return property;
    }

    public Fields checkbox() {
        return new Fields();
    }

    public Fields input() {
        return new Fields();
    }

    public Fields label() {
        return new Fields();
    }

    public Fields chooser() {
        return new Fields();
    }

    /**
     * Adds the fields of the kinds checkbox(), input(), label() and chooser().
     */
    public class Fields {

        private UIProperty add( String type, String key ) {
            return custom( new UIProperty( type, key, builder.label( key ), null ) );
        }

        public UIProperty create( String key, String label ) {
            return custom( new UIProperty( "checkbox", key, label, null ) );
        }

        public UIProperty text( String key ) {
            return add( "text", key );
        }

        public UIProperty password( String key ) {
            return add( "password", key );
        }

        public UIProperty unitNumber( String key, List<UnitConfigProperty.Unit> units ) {
            return add( "unitnumber", key ).units( units );
        }

        /**
         * @param key the field's key
         * @param allowEmpty accepted as the host takes it; the stand-in ignores it
         * @return the field
         */
        public UIProperty color( String key, boolean allowEmpty ) {
            return add( "color", key );
        }

        public UIProperty text( String key, String label, String description, String value ) {
            return custom( new UIProperty( "label", key, label, description ) ).value( value );
        }

        public UIProperty warning( String key, String label, String description, String value ) {
            return custom( new UIProperty( "warning", key, label, description ) ).value( value );
        }
    }
}
