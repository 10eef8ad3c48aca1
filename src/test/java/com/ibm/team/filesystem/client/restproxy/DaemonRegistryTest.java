/*
 * Tests the on-disk daemon registry against daemons in separate processes: an embedded host run
 * with this JVM's java, the stubs/scm command, and a stubs/eclipse application. Each child is
 * recorded in started and killed after each test, with its stderr discarded; its stdout prints a
 * Port: line and then a Key: line, which portAndKey reads. Assertions compare what DaemonRegistry
 * lists with those coordinates and with the per-daemon folders under the registry root, and check
 * that a stopped or killed daemon loses both. The lock test holds each lock registration needs in
 * turn and expects registration to fail until that lock is released.
 */
package com.ibm.team.filesystem.client.restproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.daemon.InProcessDaemon;
import com.ibm.team.filesystem.client.internal.utils.FilesystemLock;
import com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry.IRegistryEntry;
import com.ibm.team.filesystem.client.rest.ILifecycleRestClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Daemons run in processes of their own (started as users start them), and this JVM reads the
 * registry they share.
 */
class DaemonRegistryTest {

	/**
	 * Upper bound, in seconds, on each wait for a child process to print, exit or write its lock.
	 */
	private static final long WAIT_SECONDS = 30;

	@TempDir
	File tmp;

	private final List<Process> started = new ArrayList<Process>();

	@AfterEach
	void killStarted() throws InterruptedException {
		for (Process p : started) {
			// Forcibly ends each child, including ones a test already stopped, and waits up to
			// WAIT_SECONDS for it to exit.
			p.destroyForcibly().waitFor(WAIT_SECONDS, TimeUnit.SECONDS);
		}
	}

	private Process start(ProcessBuilder pb) throws IOException {
		// Stderr is discarded so an unread error pipe cannot fill and stall the child; stdout
		// stays piped for portAndKey.
		Process p = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		started.add(p);
		return p;
	}

	private Process scm(File config) throws IOException {
		// Runs the scm stub from the working directory with the given config folder, so its daemon
		// registers under that folder.
		return start(new ProcessBuilder(new File("stubs/scm").getAbsolutePath(), "--config", config.getPath(),
				"daemon", "start"));
	}

	/** The port and key a process prints once its daemon listens. */
	private static String[] portAndKey(Process p) throws Exception {
		// The read runs on another thread so that a child that never prints makes get time out
		// after WAIT_SECONDS instead of blocking in readLine.
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		return CompletableFuture.supplyAsync(() -> {
			try {
				String port = r.readLine(), key = r.readLine();
				// Expects lines like "Port: 4711"; a missing line gives null and a
				// NullPointerException, which get reports as an ExecutionException.
				return new String[] { port.substring("Port: ".length()), key.substring("Key: ".length()) };
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}).get(WAIT_SECONDS, TimeUnit.SECONDS);
	}

	/** The ports a fresh registry on config lists; like the first use in a new process, it purges first. */
	private static Set<Integer> listedPorts(File config) {
		return new DaemonRegistry(config).listDaemons(null).stream().map(IRegistryEntry::getPort)
				.collect(Collectors.toSet());
	}

	private static Set<String> folders(File daemons) {
		// Names only subfolders, so plain files such as the registry's own lock file are left out.
		return new HashSet<String>(Arrays.asList(daemons.list((d, name) -> new File(d, name).isDirectory())));
	}

	@Test
	void listsEmbeddedDaemonWithDescriptionAndSandboxesUntilItStops() throws Exception {
		File config = new File(tmp, "config"), sandbox = new File(tmp, "sandbox");
		// Starts EmbeddedDaemonHost in a new JVM on the build's class folders, passing the config
		// folder, a description containing a colon, and the sandbox the daemon owns.
		Process host = start(new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				"target/test-classes:target/classes:target/lib/*", EmbeddedDaemonHost.class.getName(),
				config.getPath(), "Test daemon: one", sandbox.getPath()));
		String[] portAndKey = portAndKey(host);

		DaemonRegistry registry = new DaemonRegistry(config);
		List<IRegistryEntry> listed = new ArrayList<IRegistryEntry>(registry.listDaemons(null));
		assertEquals(1, listed.size());
		IRegistryEntry entry = listed.get(0);
		assertEquals(Integer.parseInt(portAndKey[0]), entry.getPort());
		assertEquals(portAndKey[1], entry.getKey());
		assertEquals("Test daemon: one", entry.getDescription());
		// findSandboxOwners answers each file in the order given, with an empty list for the
		// folder no daemon owns.
		assertEquals(List.of(entry), registry.findSandboxOwner(sandbox, null));
		assertEquals(List.of(List.of(entry), List.of()),
				registry.findSandboxOwners(List.of(sandbox, new File(tmp, "other")), null));

		// Closing the host's stdin makes it stop; afterwards the registry must list nothing and
		// its daemon folder must be gone.
		host.getOutputStream().close();
		assertTrue(host.waitFor(WAIT_SECONDS, TimeUnit.SECONDS));
		assertEquals(Set.of(), listedPorts(config));
		assertEquals(Set.of(), folders(new File(config, DaemonRegistry.REGISTRY_ROOT)));
	}

	@Test
	void scmDaemonsGetTheirOwnFoldersAndShutdownRemovesOne() throws Exception {
		File config = new File(tmp, "config");
		Process first = scm(config), second = scm(config);
		// Both scm daemons share one config, so they must get different ports and separate
		// folders.
		int firstPort = Integer.parseInt(portAndKey(first)[0]), secondPort = Integer.parseInt(portAndKey(second)[0]);
		File daemons = new File(config, DaemonRegistry.REGISTRY_ROOT);
		assertEquals(Set.of(firstPort, secondPort), listedPorts(config));
		Set<String> both = folders(daemons);
		assertEquals(2, both.size());

		DaemonRegistry registry = new DaemonRegistry(config);
		IRegistryEntry entry = registry.listDaemons(null).stream().filter(e -> e.getPort() == firstPort).findFirst().get();
		// Resolves a lifecycle client for the first daemon's entry only, so postShutdown stops
		// that one and not the second.
		ILifecycleRestClient lifecycle = Discovery2.RESOLVER.resolve(
				new Discovery2.DiscoveryParams(registry, entry).setInterface(ILifecycleRestClient.class), null);
		lifecycle.postShutdown();
		assertTrue(first.waitFor(WAIT_SECONDS, TimeUnit.SECONDS));

		assertEquals(Set.of(secondPort), listedPorts(config));
		Set<String> left = folders(daemons);
		assertEquals(1, left.size());
		// The remaining folder must be one of the two seen before, so the surviving daemon keeps
		// the folder it had.
		assertTrue(both.containsAll(left));
	}

	@Test
	void registrationThatCannotTakeALockFailsAndLeavesTheHolderAlone() throws Exception {
		// A daemon running in this JVM supplies the port to register; it is given its own folder,
		// apart from config.
		try (InProcessDaemon d = new InProcessDaemon(new File(tmp, "own"))) {
			File config = new File(tmp, "config"), daemons = new File(config, DaemonRegistry.REGISTRY_ROOT);
			// Expected folder name: "D" and the hex of the port with its bytes reversed; port 4711
			// (0x1267) gives D67120000.
			File folder = new File(daemons, "D" + Integer.toHexString(Integer.reverseBytes(d.daemon.getPort())));
			DaemonRegistry registry = new DaemonRegistry(config);
			// held in turn: the folder's lock, another live daemon's alive lock, the registry's lock
			for (File held : new File[] { new File(folder, "lock"), new File(folder, DaemonRegistry.ALIVELOCK_NAME),
					new File(daemons, "lock") }) {
				FilesystemLock lock = new FilesystemLock(held);
				assertTrue(lock.acquire(null).isOK());
				try {
					if (held.getParentFile().equals(daemons)) {
						// the wait for the registry's lock ends at once, as when it times out
						Thread.currentThread().interrupt();
					}
					assertThrows(FileSystemException.class, () -> registry.registerDaemon(d.daemon, null));
				} finally {
					// Clears the interrupt flag whether or not registration consumed it, so later
					// lock waits are not cut short.
					Thread.interrupted();
					lock.release(null);
				}
				// A failed registration must leave the lock file that another holder has in place.
				assertTrue(held.exists(), held.getPath());
				// Once the lock is free, registration succeeds and returns the expected folder;
				// deregistering resets for the next lock in the array.
				assertEquals(folder, registry.registerDaemon(d.daemon, null));
				registry.deregisterDaemon(d.daemon, null);
			}
		}
	}

	@Test
	void killedDaemonIsPurgedFromTheDefaultRegistryByTheNextProcess() throws Exception {
		File root = new File(tmp, "cfa");
		// This test works in the default registry, which may already hold folders, so it records
		// them first and only looks at what is added.
		File config = ((DaemonRegistry) DaemonRegistry.getInstance()).getRegistryLocation();
		File daemons = new File(config, DaemonRegistry.REGISTRY_ROOT);
		daemons.mkdirs();
		Set<String> before = folders(daemons);
		ProcessBuilder pb = new ProcessBuilder(new File("stubs/eclipse").getAbsolutePath(), "-application",
				"com.ibm.team.filesystem.client.daemon.application", root.getPath());
		// Passes this JVM's user.home to the child through JAVA_TOOL_OPTIONS, so both use the same
		// default registry.
		pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + System.getProperty("user.home"));
		Process daemon = start(pb);
		FSDaemon.ILockFile location = null;
		// Polls every 100 ms for up to WAIT_SECONDS until the daemon has written its active lock
		// under root; if it never does, location stays null and the next line throws.
		for (long end = System.currentTimeMillis() + WAIT_SECONDS * 1000; location == null
				&& System.currentTimeMillis() < end; Thread.sleep(100)) {
			location = FSDaemon.readActiveLock(root);
		}
		int port = location.getPort();
		String key = location.getKey();
		assertTrue(DaemonRegistry.getInstance().listDaemons(null).stream()
				.anyMatch(e -> e.getPort() == port && e.getKey().equals(key)));
		Set<String> added = folders(daemons);
		added.removeAll(before);
		// Exactly one new folder under the registry root belongs to the new daemon.
		assertEquals(1, added.size());
		File folder = new File(daemons, added.iterator().next());

		// the daemon's process holds its alive lock: a wait for it ends with a failure
		FilesystemLock alive = new FilesystemLock(new File(folder, DaemonRegistry.ALIVELOCK_NAME));
		long t0 = System.nanoTime();
		assertFalse(alive.acquire(300, null).isOK());
		assertTrue(System.nanoTime() - t0 >= TimeUnit.MILLISECONDS.toNanos(300));

		daemon.destroyForcibly();
		assertTrue(daemon.waitFor(WAIT_SECONDS, TimeUnit.SECONDS));
		// A forced kill leaves the folder in place; only the next listing, from a fresh registry,
		// purges the entry and deletes the folder.
		assertTrue(folder.isDirectory());
		assertFalse(listedPorts(config).contains(port));
		assertFalse(folder.exists());
	}
}
