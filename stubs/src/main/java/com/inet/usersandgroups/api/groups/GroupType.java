// Stand-in for the host's kind of group.
package com.inet.usersandgroups.api.groups;

/**
 * The kind of a group.
 */
public enum GroupType {
    Standard;

    /**
     * @return the name of the kind
     */
    public String getName() {
        return name();
    }
}
