/*
 * Marks a notification as sent successfully, handing the channel, HTTP response, notification and
 * total time unchanged to NotificationCompletionEvent.
 */
package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.internal.http.HttpResponse;

/**
 * A notification has been successfully sent
 */
public class NotificationSentEvent extends NotificationCompletionEvent {

    public NotificationSentEvent(IServerNotificationChannel notifier, HttpResponse rp,
            Notification<?> notification, long totalTime) {
        super(notifier, rp, notification, totalTime);
    }
}
