// Stand-in for the host's scope that runs a block as a given user.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

/**
 * Makes a user the current user of this thread until it is closed; the previous one is restored then.
 */
public final class UserAccountScope implements AutoCloseable {

    static final ThreadLocal<GUID> CURRENT = new ThreadLocal<>();

    private final GUID previous = CURRENT.get();

    private UserAccountScope( GUID userId ) {
        CURRENT.set( userId );
    }

    /**
     * @param userId the user to run as
     * @return the scope to close
     */
    public static UserAccountScope create( GUID userId ) {
        return new UserAccountScope( userId );
    }

    /**
     * @return a scope running as the privileged account, which has every permission
     */
    public static UserAccountScope createPrivileged() {
        return create( UserManager.PRIVILEGED_ACCOUNT_ID );
    }

    @Override
    public void close() {
        CURRENT.set( previous );
    }
}
