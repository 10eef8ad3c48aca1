package com.ibm.team.filesystem.client.internal.utils;

/**
 * Describes the location of a daemon (via a key and port).
 */
public interface IDaemonLocation {
	
	/**
	 * Get the server port for this daemon
	 * 
	 * @return the port as an int
	 */
	public int getPort();

	/**
	 * Get the server key for this daemon
	 * 
	 * @return the key as a string
	 */
	public String getKey();

}
