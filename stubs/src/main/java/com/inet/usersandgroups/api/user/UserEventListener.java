// Stand-in for the host's listener of user account changes.
package com.inet.usersandgroups.api.user;

/**
 * Hears of user account changes; registered as an extension.
 */
public interface UserEventListener {

    /**
     * @param account the account that was deleted
     */
    void userAccountDeleted( UserAccount account );
}
