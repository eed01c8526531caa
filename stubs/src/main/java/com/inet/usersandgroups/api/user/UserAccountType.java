// Stand-in for the host's kind of user account.
package com.inet.usersandgroups.api.user;

/**
 * The kind of a user account.
 */
public enum UserAccountType {
    Standard, Temp
}
