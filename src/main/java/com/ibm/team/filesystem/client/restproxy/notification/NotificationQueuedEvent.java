package com.ibm.team.filesystem.client.restproxy.notification;

/**
 * A notification has been queued to be sent
 */
public class NotificationQueuedEvent extends NotificationEvent {

    /**
     * Fired by queueNotification once the notification joins the pending list.
     */
    public NotificationQueuedEvent(IServerNotificationChannel channel, Notification n) {
        super(channel, n);
    }
}
