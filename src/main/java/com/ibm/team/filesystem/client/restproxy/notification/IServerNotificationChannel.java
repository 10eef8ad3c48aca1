package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.io.IOException;

/**
 * Channel that carries server notifications to a client over a managed HTTP response. Progress is
 * queued here under each operation's key.
 */
public interface IServerNotificationChannel {

	/**
	 * Stores within the notification channel the provided request/response
	 * (connection).<br>
	 * This saved request/response should be monitored and have notifications
	 * queued via this channel.<br>
	 * The response should be closed once the caller is finished.
	 * 
	 * @param request
	 *            request associated with the response.
	 * @param response
	 *            HTTP response for the open connection.
	 * @throws IOException
	 *            if the connection cannot be managed.
	 */
	public void manage(HttpRequest request, HttpResponse response) throws IOException;

	/**
	 * Adds an uncommitted notification to the channel for follow-on marshaling
	 * and transmission.
	 * 
	 * @param key
	 *            identifier for the operation in progress
	 * @param type
	 *            notification type
	 * @param parm
	 *            interface to parameter containing data to be marshaled for
	 *            this notification
	 */
	public void queueNotification(String key, String type, IParameterWrapper parm);

	/**
	 * Check if the notification represented by key is the last pending event
	 * for this channel.
	 * 
	 * @param key
	 *            key uniquely identifying this notification
	 * @return true if the provided notification is the last pending one, otherwise false
	 */
	public boolean isLastPendingNotification(String key);

	/**
	 * Add a listener to receive events that occurred when writing to the
	 * channel.
	 * 
	 * @param l
	 *            listener for notification events
	 */
	public void addListener(ILightweightEventListener<? super NotificationEvent> l);

	/**
	 * Remove a listener from the channel.
	 * 
	 * @param l
	 *            previously added with
	 *            {@link #addListener(ILightweightEventListener)}.
	 */
	public void removeListener(ILightweightEventListener<? super NotificationEvent> l);

	public FSDaemon getFSDaemon();
	
}
