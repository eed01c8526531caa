// Stand-in for the host's empty UserEventListener to extend.
package com.inet.usersandgroups.api.user;

/**
 * A {@link UserEventListener} that does nothing.
 */
public class UserEventAdapter implements UserEventListener {

    @Override
    public void userAccountDeleted( UserAccount account ) {
    }
}
