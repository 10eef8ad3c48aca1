/*
 * Routes every request it receives to a server notification channel. The channel is created only
 * when the handler is registered, and the daemon is handed the same channel, so registered must
 * run before handle.
 */
package com.ibm.team.filesystem.client.daemon;

import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.http.HttpContext;
import com.ibm.team.filesystem.client.internal.http.HttpHandler;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.filesystem.client.internal.http.HttpServer;
import com.ibm.team.filesystem.client.restproxy.notification.ServerNotificationChannel;

import java.io.IOException;
import java.util.Collection;

public class NotificationHandler extends HttpHandler {
    public final static String NOTIFICATION_PREFIX = "notification/";

    private ServerNotificationChannel notifier;

    @Override
    public boolean willManage(HttpRequest request, HttpResponse response) {
        // Claims every request without checking its path.
        return true;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response)
            throws IOException {
        notifier.manage(request, response);
    }

    @Override
    public void registered(FSDaemon daemon, HttpServer httpServer, Collection<HttpContext> httpContexts) {
        // Each registration builds a new channel and points the daemon at it, replacing any
        // channel set before.
        notifier = new ServerNotificationChannel(daemon);
        daemon.setNotificationChannel(notifier);
    }
    
}
