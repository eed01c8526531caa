// Stand-in for the host's com.inet.config.ConfigKey: a configuration key, read from the system property of that name.
package com.inet.config;

/**
 * A key of the server configuration.
 */
public final class ConfigKey {

    /** The public base URL of the server. */
    public static final ConfigKey SERVER_URL = new ConfigKey( "serverurl" );

    private final String key;

    private ConfigKey( String key ) {
        this.key = key;
    }

    /**
     * @return the key, also the name of the system property holding the value
     */
    public String getKey() {
        return key;
    }
}
