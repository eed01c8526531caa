// Stand-in for the host's com.inet.logging.EventLog: writes each entry to the server log.
package com.inet.logging;

import java.util.Arrays;

/**
 * A named event log.
 * @param <T> the type of the event types
 */
public class EventLog<T> {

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
     * Writes an entry as "name type: message columns".
     * @param type the event type
     * @param message the message
     * @param json details as JSON (not written by the stand-in)
     * @param columnValues the values of the log's columns
     */
    public void log( T type, String message, String json, Object... columnValues ) {
        log.info( name + " " + type + ": " + message + " " + Arrays.toString( columnValues ) );
    }
}
