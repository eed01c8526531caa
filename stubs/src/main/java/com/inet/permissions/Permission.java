// Stand-in for the host's com.inet.permissions.Permission: a named system permission, one instance per name.
package com.inet.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A system permission. There is one instance per name, so instances compare by identity.
 */
public final class Permission {

    private static final Map<String, Permission> ALL = new ConcurrentHashMap<>();

    /** The permission to configure the server. */
    public static final Permission CONFIGURATION = valueOfExistingOrCreate( "configuration" );

    private final String name;

    private Permission( String name ) {
        this.name = name;
    }

    /**
     * @param name the permission name
     * @return the permission of that name, created on first use
     */
    public static Permission valueOfExistingOrCreate( String name ) {
        return ALL.computeIfAbsent( name, Permission::new );
    }

    /**
     * @return the name shown to users (the stand-in shows the name)
     */
    public String getDisplayName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
