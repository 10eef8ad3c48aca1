/*
 * Checks that FilesystemLock is exclusive within one JVM: a second lock on the file times out, the
 * holder cannot take it twice, and a waiter gets it once another thread releases it.
 */
package com.ibm.team.filesystem.client.internal.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesystemLockTest {

	@TempDir
	File tmp;

	@Test
	void lockHeldInThisJvmIsRefusedAfterTheWaitAndHandedOnWhenReleased() throws Exception {
		File file = new File(tmp, "daemons/D1/lock");
		FilesystemLock holder = new FilesystemLock(file), other = new FilesystemLock(file);
		assertTrue(holder.acquire(null).isOK());
		assertTrue(file.isFile());

		long t0 = System.nanoTime();
		assertFalse(other.acquire(200, null).isOK());
		// At least 150 of the 200 ms must have passed, so the refusal came after waiting, not at
		// once.
		assertTrue(System.nanoTime() - t0 >= TimeUnit.MILLISECONDS.toNanos(150));
		assertFalse(holder.acquire(null).isOK());

		Thread releaser = new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// release at once
			}
			holder.release(null);
		});
		releaser.start();
		// The 10 s limit covers the releaser's 100 ms sleep, so this succeeds only when release
		// hands the lock on.
		assertTrue(other.acquire(10_000, null).isOK());
		releaser.join();
		other.release(null);
		assertTrue(holder.acquire(null).isOK());
		holder.release(null);
	}
}
