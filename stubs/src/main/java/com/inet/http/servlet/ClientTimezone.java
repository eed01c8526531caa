// Stand-in for the host's com.inet.http.servlet.ClientTimezone: the client's time zone bound to the thread.
package com.inet.http.servlet;

import java.util.TimeZone;

/**
 * The time zone of the client the current thread works for.
 */
public final class ClientTimezone {

    private static final ThreadLocal<TimeZone> ZONE = new ThreadLocal<>();

    private ClientTimezone() {
    }

    /**
     * @return the time zone bound to this thread, or the JVM default
     */
    public static TimeZone getTimeZone() {
        TimeZone zone = ZONE.get();
        return zone != null ? zone : TimeZone.getDefault();
    }

    /**
     * Binds a time zone to this thread; null returns to the JVM default.
     * @param zone the client's time zone
     */
    public static void setTimeZone( TimeZone zone ) {
        ZONE.set( zone );
    }
}
