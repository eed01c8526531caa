// Stand-in for the host's com.inet.remote.gui.angular.filechooser.FileSystemService: an extra URL protocol.
package com.inet.remote.gui.angular.filechooser;

import com.inet.permissions.Permission;

/**
 * Opens the URLs of an extra protocol.
 */
public interface FileSystemService {

    boolean isResponsible( String url );

    /**
     * @return the permission needed to use the service, or null
     */
    Permission getRequiredPermission();

    String getExtensionName();
}
