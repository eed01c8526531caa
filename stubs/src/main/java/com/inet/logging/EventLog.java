// Stand-in for the host's com.inet.logging.EventLog: writes each entry to the server log and keeps it in memory.
package com.inet.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.usersandgroups.api.user.UserManager;

/**
 * A named event log.
 * @param <T> the type of the event types
 */
public class EventLog<T> {

    private static final Map<String, List<Object[]>> ENTRIES = new ConcurrentHashMap<>();

    private final String name;

    private final Logger log;

    private EventLog( String name ) {
        this.name = name;
        this.log = LogManager.getLogger( "EventLog" );
    }

    /**
     * @param name the name of the event log
     * @param <T> the type of the event types
     * @return the event log
     */
    public static <T> EventLog<T> register( String name ) {
        return new EventLog<>( name );
    }

    /**
     * Writes an entry as "name type: message columns" and keeps it as the row
     * time, type, user, message, node, data, columnValues...
     * @param type the event type
     * @param message the message
     * @param json details as JSON
     * @param columnValues the values of the log's columns
     */
    public void log( T type, String message, String json, Object... columnValues ) {
        log.info( name + " " + type + ": " + message + " " + Arrays.toString( columnValues ) );
        List<Object> row = new ArrayList<>( List.of( System.currentTimeMillis(), String.valueOf( type ) ) );
        row.addAll( Arrays.asList( UserManager.getInstance().getCurrentUserAccountID(), message, "local", json ) );
        row.addAll( Arrays.asList( columnValues ) );
        List<Object[]> entries = ENTRIES.computeIfAbsent( name, key -> new ArrayList<>() );
        synchronized( entries ) {
            entries.add( row.toArray() );
        }
    }

    /**
     * @param name the name of an event log
     * @return a copy of its entries, oldest first, each as the row written by {@link #log}
     */
    public static List<Object[]> entries( String name ) {
        List<Object[]> entries = ENTRIES.getOrDefault( name, List.of() );
        synchronized( entries ) {
            return new ArrayList<>( entries );
        }
    }
}
