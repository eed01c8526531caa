// Stand-in for the host's com.inet.shared.utils.Version: a dotted version number.
package com.inet.shared.utils;

/**
 * A version such as "26.10.216"; parts are compared as numbers, non-digits ignored, missing parts count as 0.
 */
public class Version {

    private final String version;

    /**
     * @param version the version text
     */
    public Version( String version ) {
        this.version = version;
    }

    /**
     * @param other another version
     * @return true if this version is the same or a later one
     */
    public boolean isHigherOrEquals( Version other ) {
        String[] a = version.split( "\\." );
        String[] b = other.version.split( "\\." );
        for( int i = 0; i < Math.max( a.length, b.length ); i++ ) {
            int cmp = Long.compare( part( a, i ), part( b, i ) );
            if( cmp != 0 ) {
                return cmp > 0;
            }
        }
        return true;
    }

    private static long part( String[] parts, int i ) {
        String digits = i < parts.length ? parts[i].replaceAll( "\\D", "" ) : "";
        return digits.isEmpty() ? 0 : Long.parseLong( digits );
    }

    @Override
    public String toString() {
        return version;
    }
}
