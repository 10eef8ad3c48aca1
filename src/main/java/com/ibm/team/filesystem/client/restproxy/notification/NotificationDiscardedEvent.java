package com.ibm.team.filesystem.client.restproxy.notification;

/**
 * A notification was thrown away because no notification channel was set up to queue it on.
 */
public class NotificationDiscardedEvent extends NotificationEvent {

    public NotificationDiscardedEvent(IServerNotificationChannel channel, Notification<?> n) {
        super(channel, n);
    }
}
