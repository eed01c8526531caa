// Stand-in for the host's users-and-groups constants and helpers.
package com.inet.usersandgroups;

import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * Constants and helpers of the users and groups.
 */
public final class UsersAndGroups {

    /** The permission to manage users and groups, needed to set calendar shares. */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER = Permission.valueOfExistingOrCreate( "usersandgroupsmanager" );

    private UsersAndGroups() {
    }

    /**
     * @param group a group
     * @return its name with the names of its parents; the stand-in's groups have no parents
     */
    public static String getFullGroupDisplayName( UserGroupInfo group ) {
        return group.getDisplayName();
    }
}
