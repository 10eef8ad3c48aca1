package com.ibm.team.filesystem.client.internal.utils;

/**
 * A running daemon as the daemon registry sees it.
 */
public interface IFSDaemon extends IDaemonLocation {

	/**
	 * @return the port the daemon listens on
	 */
	@Override
	public int getPort();

	/**
	 * @return the key clients must present
	 */
	@Override
	public String getKey();

	/**
	 * @return the registry the daemon is registered with
	 */
	public IDaemonRegistry getDaemonRegistry();

	/**
	 * @return the id of the process the daemon runs in
	 */
	public String getProcessUuid();
}
