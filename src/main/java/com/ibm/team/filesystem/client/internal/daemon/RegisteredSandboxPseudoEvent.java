package com.ibm.team.filesystem.client.internal.daemon;

import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;

/**
 * FSDaemon.logAutojoinedSandbox passes this event straight to the tracing logger, not through the
 * daemon's event source.
 */
public class RegisteredSandboxPseudoEvent implements ILightweightEvent {

	private final String sandboxPath;

	/** 
	 * Pseudo event for logging Autojoined Sandboxes.
	 * @param sandboxPath sandbox path of autojoined sandbox
	 */
	public RegisteredSandboxPseudoEvent(String sandboxPath) {
		this.sandboxPath = sandboxPath;
	}

	public String getSandboxPath() {
		return sandboxPath;
	}
}
