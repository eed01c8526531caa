// Stand-in for the host's kind of a users-and-groups entry.
package com.inet.usersandgroups.api.ui;

/**
 * Whether an entry is a user or a group.
 */
public enum Type {
    user, group
}
