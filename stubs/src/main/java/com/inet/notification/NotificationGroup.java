// Stand-in for the host's com.inet.notification.NotificationGroup: a kind of notification a user can switch.
package com.inet.notification;

import java.net.URL;

import com.inet.config.structure.model.LocalizedKey;

/**
 * A kind of notification; its extension name is the notifications' grouping key.
 */
public interface NotificationGroup {

    String getExtensionName();

    /**
     * @return the group this one is shown under, or null
     */
    LocalizedKey getParentGroup();

    String getDisplayName();

    URL getIconURL();

    boolean isDefaultActiveForWebnotifications();
}
