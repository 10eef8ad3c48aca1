package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.restproxy.DaemonRegistry;

import java.util.Collection;

/**
 * Claims the sandboxes of this process for a daemon: keeps the sandbox list of the daemon's
 * registry entry equal to the sandboxes {@link SharingManager} knows, so that clients looking for
 * a sandbox's daemon find this one. The registry adds it as a listener while the daemon is
 * registered.
 */
public class SandboxClaimer implements SharingManager.ISharingListener {

	private static final String PLUGIN_ID = "com.ibm.team.filesystem.client.daemon"; //$NON-NLS-1$

	private final FSDaemon daemon;

	public SandboxClaimer(FSDaemon daemon) {
		this.daemon = daemon;
	}

	/**
	 * Writes the sandboxes known now to the daemon's registry entry, replacing the stored list.
	 * Failures are logged, not thrown.
	 */
	public void storeKnownSandboxes() {
		DaemonRegistry registry = daemon.getDaemonRegistry();
		if (registry == null) {
			return;
		}
		// No lock is taken here: the registry locks itself, and a lock of ours taken before the
		// registry's could deadlock with registerDaemon. A list that changed while it was written,
		// possibly after a newer one, is written again.
		SharingManager manager = SharingManager.getInstance();
		Collection<ISandbox> sandboxes = manager.getSandboxes();
		while (true) {
			try {
				registry.writeSandboxes(daemon, sandboxes, null);
			} catch (IDaemonRegistry.DaemonRegistryException e) {
				LoggingHelper.error(PLUGIN_ID, "Could not store the sandboxes of the daemon on port " + daemon.getPort(), e); //$NON-NLS-1$
				return;
			}
			Collection<ISandbox> now = manager.getSandboxes();
			if (now.equals(sandboxes)) {
				return;
			}
			sandboxes = now;
		}
	}

	@Override
	public void sandboxAdded(ISandbox sandbox) {
		daemon.logAutojoinedSandbox(sandbox.getRoot().toOSString());
		storeKnownSandboxes();
	}

	@Override
	public void sandboxRemoved(ISandbox sandbox) {
		storeKnownSandboxes();
	}
}
