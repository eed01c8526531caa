// Stand-in for the host's com.inet.notification.NotificationManager: keeps the notifications sent to each user.
package com.inet.notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.id.GUID;

/**
 * Keeps the notifications sent to each user in memory.
 */
public class NotificationManager {

    private static final NotificationManager INSTANCE = new NotificationManager();

    private final Map<GUID, List<Notification>> notifications = new ConcurrentHashMap<>();

    private NotificationManager() {
    }

    public static NotificationManager getInstance() {
        return INSTANCE;
    }

    public void sendNotification( GUID userId, Notification notification ) {
        List<Notification> list = notifications.computeIfAbsent( userId, key -> new ArrayList<>() );
        synchronized( list ) {
            list.add( notification );
        }
    }

    /**
     * @param userId the user
     * @return a copy of the notifications sent to the user, oldest first
     */
    public List<Notification> getNotifications( GUID userId ) {
        List<Notification> list = notifications.getOrDefault( userId, List.of() );
        synchronized( list ) {
            return new ArrayList<>( list );
        }
    }
}
