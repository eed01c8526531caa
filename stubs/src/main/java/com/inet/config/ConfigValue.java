// Stand-in for the host's com.inet.config.ConfigValue: the value of a configuration key, taken from the system property of that name.
package com.inet.config;

/**
 * The current value of a configuration key.
 * @param <T> the value type (String in the stand-in)
 */
public class ConfigValue<T> {

    private final ConfigKey key;

    /**
     * @param key the configuration key
     */
    public ConfigValue( ConfigKey key ) {
        this.key = key;
    }

    /**
     * @return the configured value, or null if none is set
     */
    @SuppressWarnings( "unchecked" )
    public T get() {
        return (T)System.getProperty( key.getKey() );
    }
}
