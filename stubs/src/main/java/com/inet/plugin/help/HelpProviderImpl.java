// Stand-in for the host's com.inet.plugin.help.HelpProviderImpl: a plug-in's online help entry.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * An online help entry of a plug-in.
 */
public class HelpProviderImpl {

    private final String name;

    private final int helpId;

    private final Permission permission;

    /**
     * @param name the help's name
     * @param helpId the id of the help page
     * @param permission the permission needed to see it, or null
     */
    public HelpProviderImpl( String name, int helpId, Permission permission ) {
        this.name = name;
        this.helpId = helpId;
        this.permission = permission;
    }
}
