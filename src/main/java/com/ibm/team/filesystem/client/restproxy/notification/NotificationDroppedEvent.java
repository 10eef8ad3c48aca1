package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.internal.http.HttpResponse;

/**
 * A notification could not be sent on a channel (or on any, when the response is null).
 */
public class NotificationDroppedEvent extends NotificationCompletionEvent {
    private final String reason;

    public NotificationDroppedEvent(IServerNotificationChannel notifier, HttpResponse rp,
            Notification<?> notification, long totalTime, String reason) {
        super(notifier, rp, notification, totalTime);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
