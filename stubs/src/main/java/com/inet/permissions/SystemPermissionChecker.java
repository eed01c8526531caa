// Stand-in for the host's com.inet.permissions.SystemPermissionChecker: asks a settable check about the current user.
package com.inet.permissions;

import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Checks the system permissions of the current user.
 */
public final class SystemPermissionChecker {

    /** Whether system permissions are in force (always in the stand-in). */
    public static final Supplier<Boolean> SYSTEMPERMISSION_ENABLED = () -> Boolean.TRUE;

    private static volatile Predicate<Permission> currentUserCheck = permission -> false;

    private SystemPermissionChecker() {
    }

    /**
     * @param check whether the current user has a permission; set by the stand-in's start
     */
    public static void setCurrentUserCheck( Predicate<Permission> check ) {
        currentUserCheck = check;
    }

    /**
     * @param permission a permission
     * @return true if the current user has it
     */
    public static boolean checkAccess( Permission permission ) {
        return currentUserCheck.test( permission );
    }
}
