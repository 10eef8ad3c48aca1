package com.ibm.team.filesystem.client.restproxy;

import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.rest.ILifecycleRestClient;

import java.io.File;

import org.eclipse.core.runtime.Path;

import launcher.Host;

/**
 * A program that embeds a daemon, as a client host does: EmbeddedDaemonHost CONFIG DESCRIPTION
 * SANDBOX. It starts the daemon in process through Discovery2 on the registry in CONFIG, sets its
 * description, makes SANDBOX known, prints "Port:" and "Key:", and shuts the daemon down when its
 * standard input closes.
 */
public class EmbeddedDaemonHost {

	public static void main(String[] args) throws Exception {
		Host.startRegistry();
		Object lifecycle = Discovery2.RESOLVER.resolve(new Discovery2.DiscoveryParams()
				.setInterface(ILifecycleRestClient.class).setRunInProcess(true).setAllowStart(true)
				.setDaemonRegistry(new DaemonRegistry(new File(args[0]))), null);
		IDaemonHandle handle = Discovery2.RESOLVER.find(lifecycle);
		handle.getInProcessServer().setDescription(args[1], null);
		SharingManager.getInstance().addSandbox(() -> new Path(args[2]));
		System.out.println("Port: " + handle.getPort());
		System.out.println("Key: " + handle.getKey());
		System.out.flush();
		while (System.in.read() != -1) {
			// runs until the parent closes the pipe
		}
		handle.shutdown();
		System.exit(0);
	}
}
