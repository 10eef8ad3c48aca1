package com.ibm.team.filesystem.client.internal.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * An exclusive lock on a file, respected by other processes (through an operating system file
 * lock) and by this JVM (through a set of the files locked here, since a JVM cannot take two
 * operating system locks on one file). The lock is not reentrant: while one instance holds it,
 * every acquire of the same file fails, on that instance as well. The file and its missing parent
 * folders are created on acquire and are left in place on release.
 */
public class FilesystemLock {

	private static final String PLUGIN_ID = "com.ibm.team.filesystem.client.daemon"; //$NON-NLS-1$

	/**
	 * Time between attempts while waiting for a lock held by someone else.
	 */
	private static final long RETRY_INTERVAL = 50;

	/**
	 * The canonical files locked in this JVM. Guards all lock state, and is notified on release.
	 */
	private static final Set<File> LOCKED_IN_JVM = new HashSet<File>();

	private final File file;

	/** The state of a held lock; all null while not held. Guarded by LOCKED_IN_JVM. */
	private File lockedFile;
	private RandomAccessFile raf;
	private FileLock lock;

	public FilesystemLock(File file) {
		this.file = file;
	}

	/**
	 * Tries once to take the lock, without waiting.
	 * 
	 * @return OK if the lock is now held by this instance; an ERROR status if it is held elsewhere
	 *         or could not be taken
	 */
	public IStatus acquire(IProgressMonitor monitor) {
		return acquire(0, monitor);
	}

	/**
	 * Tries to take the lock, retrying for up to waitMillis milliseconds while it is held elsewhere.
	 * 
	 * @return OK if the lock is now held by this instance; ERROR if it was still held elsewhere when
	 *         the time ran out, or if the lock file could not be created or locked; CANCEL if the
	 *         monitor was canceled or the thread interrupted while waiting
	 */
	public IStatus acquire(long waitMillis, IProgressMonitor progress) {
		SubMonitor monitor = SubMonitor.convert(progress, 1);
		try {
			long deadline = System.currentTimeMillis() + Math.max(0, waitMillis);
			synchronized (LOCKED_IN_JVM) {
				while (true) {
					IStatus status = tryAcquire();
					if (status != null) {
						return status;
					}
					long remaining = deadline - System.currentTimeMillis();
					if (remaining <= 0) {
						return new Status(IStatus.ERROR, PLUGIN_ID, "Lock is held by someone else: " + file); //$NON-NLS-1$
					}
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					try {
						// Woken early when a lock of this JVM is released; locks of other
						// processes are noticed on the next attempt.
						LOCKED_IN_JVM.wait(Math.min(remaining, RETRY_INTERVAL));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return new Status(IStatus.CANCEL, PLUGIN_ID, "Interrupted while waiting for lock: " + file, e); //$NON-NLS-1$
					}
				}
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * One attempt. Called holding LOCKED_IN_JVM.
	 * 
	 * @return OK or a final ERROR status, or null if the lock is busy
	 */
	private IStatus tryAcquire() {
		if (lock != null) {
			return null;
		}
		File canonical;
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
				return new Status(IStatus.ERROR, PLUGIN_ID, "Could not create folder for lock: " + parent); //$NON-NLS-1$
			}
			canonical = file.getCanonicalFile();
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Could not resolve lock file: " + file, e); //$NON-NLS-1$
		}
		if (LOCKED_IN_JVM.contains(canonical)) {
			return null;
		}
		RandomAccessFile newRaf = null;
		FileLock newLock = null;
		try {
			newRaf = new RandomAccessFile(canonical, "rw"); //$NON-NLS-1$
			try {
				newLock = newRaf.getChannel().tryLock();
			} catch (OverlappingFileLockException e) {
				// locked in this JVM by something other than a FilesystemLock
				newLock = null;
			}
		} catch (IOException e) {
			closeQuietly(newRaf);
			return new Status(IStatus.ERROR, PLUGIN_ID, "Could not lock file: " + file, e); //$NON-NLS-1$
		}
		if (newLock == null) {
			closeQuietly(newRaf);
			return null;
		}
		raf = newRaf;
		lock = newLock;
		lockedFile = canonical;
		LOCKED_IN_JVM.add(canonical);
		return Status.OK_STATUS;
	}

	/**
	 * Lets go of the lock. Does nothing if this instance does not hold it.
	 */
	public void release(IProgressMonitor monitor) {
		synchronized (LOCKED_IN_JVM) {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					// closing the file below lets go of the lock as well
				}
				closeQuietly(raf);
				LOCKED_IN_JVM.remove(lockedFile);
				lock = null;
				raf = null;
				lockedFile = null;
				LOCKED_IN_JVM.notifyAll();
			}
		}
		if (monitor != null) {
			monitor.done();
		}
	}

	private static void closeQuietly(RandomAccessFile f) {
		if (f != null) {
			try {
				f.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	@Override
	public String toString() {
		return "FilesystemLock[" + file + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
