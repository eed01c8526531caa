// Stand-in for the host's com.inet.remote.gui.IModule: an entry of the web UI's module list.
package com.inet.remote.gui;

import java.net.URL;

import com.inet.permissions.Permission;

/**
 * A module of the web UI.
 */
public interface IModule {

    String getName();

    /**
     * @return the path the module's page is served under
     */
    String getPath();

    String getDescription();

    URL getBigIconUrl( int size );

    boolean isInternal();

    /**
     * @return the permission needed to open the module, or null
     */
    Permission getRequiredPermission();

    boolean authenticationRequired();

    /**
     * @return the module's color, e.g. "#2E86C1"
     */
    String getColor();
}
