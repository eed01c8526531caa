// Stand-in for the host's user account.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

/**
 * An account of the stand-in's user list.
 */
public final class UserAccount {

    private final GUID id;

    private final String displayName;

    private final long lastModified = System.currentTimeMillis();

    /**
     * @param id the account id
     * @param displayName the name shown for the account
     */
    public UserAccount( GUID id, String displayName ) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * @return the account id
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the name shown for the account
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return true: the stand-in's accounts are all active
     */
    public boolean isActive() {
        return true;
    }

    /**
     * @return the kind of the account
     */
    public UserAccountType getAccountType() {
        return UserAccountType.Standard;
    }

    /**
     * @return when the account was last changed (loaded)
     */
    public long getLastModified() {
        return lastModified;
    }
}
