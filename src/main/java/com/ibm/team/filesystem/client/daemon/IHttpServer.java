package com.ibm.team.filesystem.client.daemon;

import com.ibm.team.filesystem.client.daemon.events.IHttpServerEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;

import java.io.IOException;

/**
 * Methods that a handler can use to interact with the server
 */
public interface IHttpServer {
	/**
	 * The port the server is actually bound to, which callers need in order to address the daemon.
	 */
	public int getLocalPort();
	public void shutdown() throws IOException;

	/**
	 * The wildcard accepts a listener declared for IHttpServerEvent or any of its supertypes, so
	 * one general listener can receive server events.
	 */
	public void addListener(ILightweightEventListener<? super IHttpServerEvent> listener);
	public void removeListener(ILightweightEventListener<? super IHttpServerEvent> listener);
	
	/**
	 * If we have any active connections then we are not idle. Note that the interactions
	 * over one JSON connection may result in more connections being opened in the future.
	 * @return True if we have any pending connections that we could block on. False if
	 * it appears that we are idle. If there is any chance that further activity will be
	 * seen we will return true.
	 */
	public boolean hasConnections();

	/**
	 * Test if there are active requests being processed.
	 * @return True if we have any pending requests that we could block on. False if
	 * it appears that we are idle. If there is any chance that further activity will be
	 * seen we will return true.
	 */
	public boolean isWorking();
}
