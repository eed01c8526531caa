// Stand-in for the host's key of a user or group entry.
package com.inet.usersandgroups.api;

import java.util.Objects;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A user or group id with its kind; its string form "type:id" makes it a JSON map key.
 */
public final class Hash {

    private final Type type;

    private final GUID id;

    /**
     * @param type user or group
     * @param id the id of the user or group
     */
    public Hash( Type type, GUID id ) {
        this.type = type;
        this.id = id;
    }

    /**
     * @param text the string form "type:id"
     * @return the key
     */
    public static Hash valueOf( String text ) {
        int colon = text.indexOf( ':' );
        return new Hash( Type.valueOf( text.substring( 0, colon ) ), GUID.valueOf( text.substring( colon + 1 ) ) );
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Hash && type == ((Hash)obj).type && Objects.equals( id, ((Hash)obj).id );
    }

    @Override
    public int hashCode() {
        return Objects.hash( type, id );
    }
}
