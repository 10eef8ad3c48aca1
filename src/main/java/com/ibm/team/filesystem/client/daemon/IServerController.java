package com.ibm.team.filesystem.client.daemon;

import java.io.IOException;

/**
 * This interface is used to allow extensions to communicate with the server when 
 * needed. This allows an extension to communicate with the server without needing 
 * direct access to the server itself.
 */
public interface IServerController {
	/**
	 * Signals that the server should be shutdown.
	 * @throws IOException If there was a problem preventing a shutdown
	 */
	public void shutdown() throws IOException;	
}
