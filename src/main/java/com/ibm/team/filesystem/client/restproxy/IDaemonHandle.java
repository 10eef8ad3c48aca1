/*
 * Handle to a daemon that adds to its location the owning registry, a URL, a notification channel,
 * an in-process server, and blocking join and shutdown calls.
 */
package com.ibm.team.filesystem.client.restproxy;

import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.utils.IDaemonLocation;
import com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry;

public interface IDaemonHandle extends IDaemonLocation {
	IDaemonRegistry getRegistry();
	String getUrl();
	void join() throws InterruptedException;
	FSDaemon getInProcessServer();
	IClientNotificationChannel getNotificationChannel();
	void shutdown() throws InterruptedException;
}
