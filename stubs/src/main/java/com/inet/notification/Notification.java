// Stand-in for the host's com.inet.notification.Notification: a message for a user.
package com.inet.notification;

/**
 * A message for a user.
 */
public class Notification {

    private final String title;

    private final String message;

    private String groupingKey;

    private String targetUrl;

    private boolean critical;

    private boolean permanent;

    public Notification( String title, String message ) {
        this.title = title;
        this.message = message;
    }

    /**
     * @param groupingKey the extension name of the {@link NotificationGroup}
     */
    public void setGroupingKey( String groupingKey ) {
        this.groupingKey = groupingKey;
    }

    /**
     * @param targetUrl what opens when the user clicks the notification
     */
    public void setTargetUrl( String targetUrl ) {
        this.targetUrl = targetUrl;
    }

    public void setCritical( boolean critical ) {
        this.critical = critical;
    }

    public void setPermanent( boolean permanent ) {
        this.permanent = permanent;
    }
}
