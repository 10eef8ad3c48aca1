/*
 * Keeps HTTP responses open as push channels and streams marshalled notifications to each open
 * one. manage() takes over a response and parks it as uninitialized, and queueNotification()
 * appends to a pending list only while channels are active. Each of these calls, along with
 * shutdown() and remoteClosed(), schedules notificationJob, whose runNotify() writes OK headers on
 * new channels, drains the pending list to every live channel, then closes finished channels and
 * recomputes hasActiveChannels. An optional event source, when one has been set, tells listeners
 * when a notification is queued, sent or dropped, with its time spent in the queue.
 */
package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.daemon.OrderlyShutdownNotification;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.daemon.events.LightweightEventSource;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.filesystem.client.internal.http.IExternalManager;
import com.ibm.team.filesystem.client.internal.http.constants.ResponseCode;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestMarshallingException;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

public class ServerNotificationChannel implements IServerNotificationChannel,
		IExternalManager {
	/**
	 * Pairs a notification with the millisecond clock at enqueue time; sent and dropped events
	 * report the difference, e.g. queued at 1000 and written at 1250 gives 250.
	 */
	private static class QueuedNotification {
		final Notification<?> notification;
		final long queuedAt;

		public QueuedNotification(Notification<?> notification, long queuedAt) {
			this.notification = notification;
			this.queuedAt = queuedAt;
		}
	}

	/**
	 * Wraps one externally managed response; it defines no equals or hashCode, so the channels map
	 * keys it by identity and stores it as its own value.
	 */
	private static class Channel {
		final HttpResponse rp;
		private final Log log;

		public Channel(HttpResponse rp, Log log) {
			this.rp = rp;
			this.log = log;
			if (log == null || !log.isTraceEnabled()) {
				return;
			}
			LoggingHelper.logWithThread(log, NLS.bind(
					"Server notification channel created for {0}.", rp
							.getHttpConnection()));
		}

		boolean isDone() {
			// A channel counts as done once its response should shut down or the client has
			// disconnected; done channels are skipped by sendNotification and removed by
			// closeConnectionsPendingShutDown.
			boolean isDone = rp.shouldShutdown() || !rp.isClientConnected();
			if (log != null && log.isTraceEnabled()) {
				LoggingHelper.logWithThread(log, NLS.bind(
						"Server notification channel for {0} is done {1}.", rp
								.getHttpConnection(), isDone));
			}

			return isDone;
		}
	}

	/* requests we haven't sent headers on yet */
	private final Queue<Channel> uninitializedChannels = new ConcurrentLinkedQueue<Channel>();

	/* all open channels */
	private final Map<Channel, Object> channels = new ConcurrentHashMap<Channel, Object>();

	/* are there unfinished notification channels */
	private boolean hasActiveChannels = false;

	/* lock that protects access to hasActiveChannels */
	private final Object isActiveLock = new Object();

	/* queue of notifications to be sent */
	private final LinkedList<QueuedNotification> pendingNotifications = new LinkedList<QueuedNotification>();

	/* job used to make sure someone eventually processes the queue */
	private final Job notificationJob = new Job("FSD Notifier") {
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			return runNotify(monitor);
		}
	};

	NotificationMarshaller marshaller = new NotificationMarshaller();

	private final FSDaemon fsd;
	private volatile LightweightEventSource<NotificationEvent> eventManager;

	private Log log;

	public ServerNotificationChannel(FSDaemon fsd) {
		this.fsd = fsd;
		this.log = LoggingHelper.getLog(ServerNotificationChannel.class);
	}

	/**
	 * Headers are not written here; the channel only becomes eligible for notifications after the
	 * job writes its headers and moves it into channels.
	 */
	@Override
	public void manage(HttpRequest rq, HttpResponse rp) throws IOException {
		/*
		 * turn off the normal HTTP handling and instead handle the channel as
		 * an eventing channel.
		 */
		rp.setExternallyManaged(this);

		/* we don't expect to receive any more data on this channel */
		rq.setFinishedReading();

		final Channel ch = new Channel(rp, log);

		// Adding the channel and raising the flag under isActiveLock keeps runNotify's
		// recomputation of hasActiveChannels, taken under the same lock, from seeing the channel
		// missing while the flag is set, or the reverse.
		synchronized (isActiveLock) {
			uninitializedChannels.add(ch);
			hasActiveChannels = true;
		}

		/* schedule the notification job so we send headers */
		notificationJob.schedule();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.team.filesystem.client.restproxy.notification.IServerNotificationChannel
	 * #shutdown()
	 */
	@Override
	public void shutdown() {
		/* schedule the notification job so we can shut down connections */
		notificationJob.schedule();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.team.filesystem.client.internal.http.IExternalManager#remoteClosed
	 * ()
	 */
	@Override
	public void remoteClosed() {
		/* schedule the notification job so we can shut down connections */
		notificationJob.schedule();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.team.filesystem.client.restproxy.notification.IServerNotificationChannel
	 * #queueNotification(java.lang.String, java.lang.String,
	 * com.ibm.team.repository.common.transport.IParameterWrapper)
	 */
	@Override
	public void queueNotification(String key, String type,
			IParameterWrapper notification) {
		final Notification<IParameterWrapper> n = new Notification<IParameterWrapper>(
				key, type, notification);
		queueNotification(n);
	}

	/**
	 * Notifications arriving while no channel is active are discarded without any event. The flag
	 * check and the enqueue use separate locks, so a notification can still be queued as the last
	 * channel closes; sendNotification then reports it dropped.
	 */
	public void queueNotification(Notification<?> n) {

		synchronized (isActiveLock) {
			if (!hasActiveChannels) {
				/* there are no open channels - don't queue the notification */
				return;
			}
		}

		synchronized (pendingNotifications) {
			final QueuedNotification qn = new QueuedNotification(n, System
					.currentTimeMillis());
			pendingNotifications.add(qn);
		}

		final LightweightEventSource<NotificationEvent> eventManager = this.eventManager;
		if(eventManager != null)
			eventManager.fireEvent(new NotificationQueuedEvent(this, n));
		notificationJob.schedule();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.team.filesystem.client.restproxy.notification.IServerNotificationChannel
	 * #isLastPendingNotification(java.lang.String)
	 */
	@Override
	public boolean isLastPendingNotification(String key) {
		// Only the tail of the queue is compared, so an equal key earlier in the list yields
		// false; an empty queue also yields false.
		synchronized (pendingNotifications) {
			if (!pendingNotifications.isEmpty()) {
				Notification<?> lastNotification = pendingNotifications
						.getLast().notification;
				if (lastNotification.key.equals(key))
					return true;
			}

			return false;
		}
	}

	/**
	 * Headers go out first so channels opened before this run also receive its notifications; done
	 * channels are closed only after sending, and the active flag is recomputed last from both
	 * collections.
	 */
	protected IStatus runNotify(IProgressMonitor monitor) {
		/* write a 200 OK header on all uninitialized channels */
		writeHeadersOnNewChannels();

		/* while we have pending events, send them */
		QueuedNotification notification;
		while ((notification = nextNotification()) != null) {
			sendNotification(notification);
		}

		/* close all connections that have shut down */
		closeConnectionsPendingShutDown();

		synchronized (isActiveLock) {
			/* See if we have any open channels */
			hasActiveChannels = !uninitializedChannels.isEmpty()
					|| !channels.isEmpty();
		}

		return Status.OK_STATUS;
	}

	private void writeHeadersOnNewChannels() {
		/* write headers on any uninitialized channels */

		if (uninitializedChannels.isEmpty()) {
			return;
		}

		Channel channel;
		// Each new channel is handled once: on success it joins channels, on IOException it is
		// closed with write errors ignored and never joins.
		while ((channel = uninitializedChannels.poll()) != null) {
			try {
				channel.rp.setCode(ResponseCode.OK);

				channel.rp.writeHeader("Content-Type",
						"application/vnd.ibm.jazz-json-notification-1.0");
				OutputStream stream = channel.rp.getResponseStream();
				stream.flush();

				// Registered only after the header flush succeeded, so sendNotification never
				// writes to a channel whose headers failed.
				channels.put(channel, channel);
			} catch (IOException e) {
				channel.rp.setIgnoreWriteErrors(true);
				channel.rp.close();
			}
		}
	}

	private void closeConnectionsPendingShutDown() {
		Iterator<Channel> i = channels.keySet().iterator();

		while (i.hasNext()) {
			Channel channel = i.next();

			if (channel.isDone()) {
				// An orderly shutdown notification is written only when the server side is
				// shutting down and the client is still listening; a write failure here is ignored
				// and the channel is closed anyway.
				if(channel.rp.shouldShutdown() && channel.rp.isClientConnected()){
					try {
						writeNotification(
								marshallNotification(new Notification<OrderlyShutdownNotification>(
										OrderlyShutdownNotification.KEY,
										OrderlyShutdownNotification.TYPE,
										new OrderlyShutdownNotification())),
								channel);
					} catch (IOException e) {
						channel.rp.setIgnoreWriteErrors(true);
					}
				}
				// Removing through the ConcurrentHashMap iterator is allowed while iterating, and
				// removal happens before close so no later send picks this channel up.
				i.remove();
				channel.rp.close();
			}
		}
	}

	protected QueuedNotification nextNotification() {
		synchronized (pendingNotifications) {
			if (pendingNotifications.isEmpty()) {
				return null;
			}

			// Removes from the head, so notifications leave in the order queueNotification added
			// them.
			return pendingNotifications.remove();
		}
	}

	private void sendNotification(QueuedNotification notification) {

		// Marshalled once and the same bytes go to every channel; a null result means marshalling
		// failed and was logged, and the notification is then discarded without a dropped event.
		byte[] bytes = marshallNotification(notification.notification);
		if (bytes == null) {
			return;
		}

		boolean sent = false;

		Iterator<Channel> i = channels.keySet().iterator();
		// sent turns true as soon as the map holds any channel, even if every channel is done and
		// skipped, so the dropped event below fires only when the map is empty.
		while (i.hasNext()) {
			/* if we made it here, at least one channel is defined */
			sent = true;

			Channel channel = i.next();
			if (channel.isDone()) {
				continue;
			}
			try {
				writeNotification(bytes, channel);
				fireSentEvent(channel, notification);
			} catch (IOException e) {
				/* failed - drop this channel */
				i.remove();
				channel.rp.setIgnoreWriteErrors(true);
				channel.rp.close();
				fireDroppedEvent(channel, notification, e.getMessage());
			}
		}

		if (!sent) {
			/* there are no notification channels - drop this notification */
			fireDroppedEvent(null, notification,
					"No available notification channels");
		}
	}

	private void fireSentEvent(Channel channel, QueuedNotification notification) {
		final LightweightEventSource<NotificationEvent> eventManager = this.eventManager;
		if(eventManager != null)
			eventManager.fireEvent(new NotificationSentEvent(this, channel.rp,
					notification.notification, System.currentTimeMillis()
							- notification.queuedAt));
	}

	private void fireDroppedEvent(Channel channel,
			QueuedNotification notification, String reason) {
		final LightweightEventSource<NotificationEvent> eventManager = this.eventManager;
		if(eventManager != null)
			eventManager.fireEvent(new NotificationDroppedEvent(this,
				channel == null ? null : channel.rp, notification.notification,
				System.currentTimeMillis() - notification.queuedAt, reason));
	}

	/**
	 * Returns the serialized bytes, or null after logging when the marshaller rejects the
	 * notification or raises an IOException.
	 */
	private byte[] marshallNotification(Notification<?> notification) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			marshaller.write(buf, notification.getKey(), notification
					.getType(), notification.getNotification());
			return buf.toByteArray();
		} catch (RestMarshallingException e) {
			log.error("Could not marshal notification", e);
		} catch (IOException e) {
			log.error("We should never get an IOException here", e);
		} finally {
			try {
				buf.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	private void writeNotification(byte[] bytes, Channel channel)
			throws IOException {
		OutputStream out = channel.rp.getResponseStream();
		out.write(bytes);
		out.flush();
	}

	/**
	 * With no event source set the listener is silently ignored, and listeners are not carried
	 * over when setEventManager later installs a different source.
	 */
	@Override
	public void addListener(ILightweightEventListener<? super NotificationEvent> listener) {
		final LightweightEventSource<NotificationEvent> eventManager = this.eventManager;
		if(eventManager != null)
			eventManager.addListener(listener);
	}

	@Override
	public void removeListener(ILightweightEventListener<? super NotificationEvent> listener) {
		final LightweightEventSource<NotificationEvent> eventManager = this.eventManager;
		if(eventManager != null)
			eventManager.removeListener(listener);
	}

	@Override
	public FSDaemon getFSDaemon() {
		return fsd;
	}

	/**
	 * eventManager is volatile and each reader copies it into a local before the null check, so a
	 * concurrent replacement cannot turn it null between check and use.
	 */
	public void setEventManager(LightweightEventSource<NotificationEvent> eventManager) {
		this.eventManager = eventManager;
	}
}
