// Stand-in for the host's key of binary data stored per user.
package com.inet.usersandgroups.api.user;

/**
 * Names a piece of binary data stored per user.
 */
public final class BinaryDataKey {

    private final String name;

    /**
     * @param name the key name
     * @param flag1 host option, not used by the stand-in
     * @param flag2 host option, not used by the stand-in
     */
    public BinaryDataKey( String name, boolean flag1, boolean flag2 ) {
        this.name = name;
    }

    /**
     * @return the key name
     */
    public String getName() {
        return name;
    }
}
