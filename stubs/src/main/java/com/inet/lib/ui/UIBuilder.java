// Stand-in for the host's com.inet.lib.ui.UIBuilder: builds a form of groups with default values.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.classloader.I18nMessages;

/**
 * Builds a form: groups of fields whose labels are the messages "keyPrefix + name", and default values.
 */
public class UIBuilder {

    private final I18nMessages messages;

    private final String keyPrefix;

    private final Map<String, UIGroup> groups = new LinkedHashMap<>();

    private final Map<String, Object> defaultValues = new HashMap<>();

    /**
     * @param messages the labels
     * @param keyPrefix put before a group's or field's name to get its label key
     */
    public UIBuilder( I18nMessages messages, String keyPrefix ) {
        this.messages = messages;
        this.keyPrefix = keyPrefix;
    }

    /**
     * @param name the group's name
     * @return the group of that name; a new one labelled by the message "keyPrefix + name" if there is none
     */
    public UIGroup group( String name ) {
        return groups.computeIfAbsent( name, key -> new UIGroup( this, key, label( key ) ) );
    }

    /**
     * @param name the group's name
     * @param label the label of a new group, or null
     * @return the group of that name
     */
    public UIGroup group( String name, String label ) {
        return groups.computeIfAbsent( name, key -> new UIGroup( this, key, label ) );
    }

    public List<UIGroup> getGroups() {
        return new ArrayList<>( groups.values() );
    }

    public void defaultValue( String key, Object value ) {
        defaultValues.put( key, value );
    }

    public Map<String, Object> getDefaultValues() {
        return defaultValues;
    }

    String label( String name ) {
        return messages.getMsg( keyPrefix + name );
    }
}
