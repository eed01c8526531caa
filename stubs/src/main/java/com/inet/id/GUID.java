// Stand-in for the host's com.inet.id.GUID: a random 128-bit id with a string round trip.
package com.inet.id;

import java.util.UUID;

/**
 * A globally unique id.
 */
public final class GUID implements Comparable<GUID> {

    private final UUID uuid;

    private GUID( UUID uuid ) {
        this.uuid = uuid;
    }

    /**
     * @return a new random id
     */
    public static GUID generateNew() {
        return new GUID( UUID.randomUUID() );
    }

    /**
     * @param text the string form of an id
     * @return the id, or null for null
     * @throws IllegalArgumentException if the text is no id
     */
    public static GUID valueOf( String text ) {
        if( text == null ) {
            return null;
        }
        String hex = text.trim();
        if( hex.length() != 32 || !hex.chars().allMatch( c -> Character.digit( c, 16 ) >= 0 ) ) {
            throw new IllegalArgumentException( "Not a GUID: " + text );
        }
        return new GUID( new UUID( Long.parseUnsignedLong( hex.substring( 0, 16 ), 16 ), Long.parseUnsignedLong( hex.substring( 16 ), 16 ) ) );
    }

    @Override
    public String toString() {
        return String.format( "%016x%016x", uuid.getMostSignificantBits(), uuid.getLeastSignificantBits() );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GUID && uuid.equals( ((GUID)obj).uuid );
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public int compareTo( GUID other ) {
        return toString().compareTo( other.toString() );
    }
}
