// Stand-in for the host's com.inet.http.servlet.ClientLocale: the client's locale bound to the thread.
package com.inet.http.servlet;

import java.util.Locale;

/**
 * The locale of the client the current thread works for.
 */
public final class ClientLocale {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    private ClientLocale() {
    }

    /**
     * @return the locale bound to this thread, or the JVM default
     */
    public static Locale getThreadLocale() {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Binds a locale to this thread; null returns to the JVM default.
     * @param locale the client's locale
     */
    public static void setThreadLocale( Locale locale ) {
        LOCALE.set( locale );
    }
}
