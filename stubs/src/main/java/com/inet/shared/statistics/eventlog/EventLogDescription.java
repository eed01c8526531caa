// Stand-in for the host's statistics plug-in: describes one event log for its viewer.
package com.inet.shared.statistics.eventlog;

import com.inet.classloader.I18nMessages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.logging.EventLog;

/**
 * An event log: its name, title and columns.
 */
public abstract class EventLogDescription {

    private static final I18nMessages MSG = new I18nMessages( "com.inet.shared.statistics.eventlog.EventLog", EventLogDescription.class );

    /**
     * @return the log name, as registered with EventLog
     */
    public abstract String getExtensionName();

    /**
     * @return the title
     */
    public abstract String getTitle();

    /**
     * @return the columns every event log has; subclasses may add to the list
     */
    protected List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> columns = new ArrayList<>();
        String[] keys = { "eventlog.time", "eventlog.type", "eventlog.user", "eventlog.message", "eventlog.node", "eventlog.data" };
        for( int i = 0; i < keys.length; i++ ) {
            columns.add( new EventLogColumnDescription( MSG, keys[i], 258, i ) );
        }
        return columns;
    }

    /**
     * @return the entries of the log as its viewer shows them: per entry, column label to value
     */
    public final List<Map<String, Object>> getEntries() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for( Object[] entry : EventLog.entries( getExtensionName() ) ) {
            Map<String, Object> row = new LinkedHashMap<>();
            getColumns().forEach( column -> column.put( row, entry ) );
            rows.add( row );
        }
        return rows;
    }
}
