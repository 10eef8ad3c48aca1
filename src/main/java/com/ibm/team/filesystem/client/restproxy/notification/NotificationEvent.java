package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;

/**
 * Base of the events a server notification channel fires about one notification.
 */
public class NotificationEvent implements ILightweightEvent {
    private final IServerNotificationChannel channel;
    private final Notification<?> notification;

    public NotificationEvent(IServerNotificationChannel channel, Notification<?> notification) {
        this.channel = channel;
        this.notification = notification;
    }

    /**
     * Gets the channel the notification went through.
     */
    public IServerNotificationChannel getChannel() {
        return channel;
    }

    public Notification<?> getNotification() {
        return notification;
    }
}
