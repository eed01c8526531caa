// Stand-in for the host's com.inet.logging.LogManager.
package com.inet.logging;

/**
 * Gives the loggers of the server.
 */
public final class LogManager {

    private static final Logger APPLICATION = new Logger( "Application" );

    private LogManager() {
    }

    /**
     * @param name the logger name
     * @return the logger of that name
     */
    public static Logger getLogger( String name ) {
        return new Logger( name );
    }

    /**
     * @return the logger of the server application
     */
    public static Logger getApplicationLogger() {
        return APPLICATION;
    }
}
