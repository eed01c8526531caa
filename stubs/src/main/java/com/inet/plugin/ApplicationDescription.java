// Stand-in for the host's com.inet.plugin.ApplicationDescription: the running server application.
package com.inet.plugin;

import com.inet.shared.utils.Version;

/**
 * Describes the running server application.
 */
public final class ApplicationDescription {

    private static final ApplicationDescription INSTANCE = new ApplicationDescription();

    /** The release of this stand-in server. */
    private final Version version = new Version( "26.10" );

    private ApplicationDescription() {
    }

    public static ApplicationDescription get() {
        return INSTANCE;
    }

    public Version getVersion() {
        return version;
    }
}
