package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.internal.http.HttpResponse;

/**
 * A queued notification has left the queue, written to or dropped from one channel.
 */
public class NotificationCompletionEvent extends NotificationEvent {
    private final HttpResponse response;
    private final long time;

    /**
     * @param response the response of the channel concerned, or null when there was none
     * @param time milliseconds from queuing to completion
     */
    public NotificationCompletionEvent(IServerNotificationChannel channel, HttpResponse response,
            Notification<?> notification, long time) {
        super(channel, notification);
        this.response = response;
        this.time = time;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public long getTime() {
        return time;
    }

    /**
     * The port of the client the channel is connected to, -1 when there is no channel.
     */
    public int getPeerPort() {
        if (response == null) {
            return -1;
        }
        return response.getHttpConnection().getPeerPort();
    }
}
