// Stand-in for the host's statistics plug-in: a column of an event log table.
package com.inet.shared.statistics.eventlog;

import java.util.Map;

import com.inet.classloader.I18nMessages;

/**
 * A column: its label key in a bundle, its value type and the index of its value in a log entry.
 */
public class EventLogColumnDescription {

    private final I18nMessages messages;

    private final String key;

    private final int type;

    private final int index;

    /**
     * @param messages the bundle of the label
     * @param key the label key
     * @param type the value type
     * @param index the index of the value in a log entry
     */
    public EventLogColumnDescription( I18nMessages messages, String key, int type, int index ) {
        this.messages = messages;
        this.key = key;
        this.type = type;
        this.index = index;
    }

    /**
     * @param row receives this column's label and value
     * @param entry the values of a log entry
     */
    void put( Map<String, Object> row, Object[] entry ) {
        row.put( messages.getMsg( key ), index < entry.length ? entry[index] : null );
    }
}
