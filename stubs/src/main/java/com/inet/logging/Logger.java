// Stand-in for the host's com.inet.logging.Logger: a wrapper of java.util.logging.
package com.inet.logging;

import java.util.logging.Level;

/**
 * A named logger. debug is logged at level FINE.
 */
public class Logger {

    private final java.util.logging.Logger log;

    Logger( String name ) {
        log = java.util.logging.Logger.getLogger( name );
    }

    /**
     * @param msg the message
     */
    public void error( String msg ) {
        log.log( Level.SEVERE, msg );
    }

    /**
     * @param e the error
     */
    public void error( Throwable e ) {
        log.log( Level.SEVERE, String.valueOf( e ), e );
    }

    /**
     * @param msg the message
     * @param e the error
     */
    public void error( String msg, Throwable e ) {
        log.log( Level.SEVERE, msg, e );
    }

    /**
     * @param msg the message
     */
    public void warn( String msg ) {
        log.log( Level.WARNING, msg );
    }

    /**
     * @param e the error
     */
    public void warn( Throwable e ) {
        log.log( Level.WARNING, String.valueOf( e ), e );
    }

    /**
     * @param msg the message
     * @param e the error
     */
    public void warn( String msg, Throwable e ) {
        log.log( Level.WARNING, msg, e );
    }

    /**
     * @param msg the message
     */
    public void info( String msg ) {
        log.log( Level.INFO, msg );
    }

    /**
     * @param msg the message
     */
    public void debug( String msg ) {
        log.log( Level.FINE, msg );
    }

    /**
     * @param e the error
     */
    public void debug( Throwable e ) {
        log.log( Level.FINE, String.valueOf( e ), e );
    }
}
