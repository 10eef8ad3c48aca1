/*
 * Keeps an on-disk registry of running daemons, with one subdirectory per daemon under a registry
 * root, coordinated through lock files plus an in-memory record set that also serves as this
 * process's monitor. Registration takes the registry-wide lock, creates a directory named from the
 * daemon's port, and keeps that directory's alive lock held. Any process that can itself grab a
 * directory's alive lock treats that daemon as gone. Listing, purging and the per-daemon writes
 * (sandbox list, description properties) each take the registry lock first and then a directory's
 * lock file. The first of register, deregister, list or writeSandboxes to run also purges dead
 * directories once.
 */
package com.ibm.team.filesystem.client.restproxy;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.daemon.Messages;
import com.ibm.team.filesystem.client.internal.utils.FilesystemLock;
import com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry;
import com.ibm.team.filesystem.client.internal.utils.IFSDaemon;
import com.ibm.team.filesystem.client.internal.utils.PropertiesLoader;
import com.ibm.team.filesystem.client.internal.utils.SandboxClaimer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class DaemonRegistry implements IDaemonRegistry {
	/**
	 * Milliseconds to wait for the registry-wide lock file; once it elapses, acquireRegistryLock
	 * returns null and the caller gives up or skips its locked work.
	 */
	private static final long MAX_REGISTRY_WAIT = 20000; // 20s;
	
	public static final String REGISTRY_ROOT = "daemons";//$NON-NLS-1$
	private static final String LOCK_FILE_NAME = "lock";//$NON-NLS-1$
	private static final String SANDBOX_LIST_NAME = "sandboxes";//$NON-NLS-1$
	public static final String ALIVELOCK_NAME = "alivelock";//$NON-NLS-1$
	public static final String DESCRIPTION_NAME = "daemon.properties";//$NON-NLS-1$
	public static final String PROP_DESCRIPTION = "daemon.description";//$NON-NLS-1$
	public static final String PROP_VERSION = "version";//$NON-NLS-1$
	public static final String PROP_PORT = "daemon.port";//$NON-NLS-1$
	public static final String PROP_KEY = "daemon.key";//$NON-NLS-1$
	public static final String PROP_PROCESS_UUID = "process.uuid";//$NON-NLS-1$
	/**
	 * File inside each daemon directory that writeLocation fills at registration and that
	 * FSDaemon.readLock reads back when listing.
	 */
	public static String DAEMON_LOCATION = "location"; //$NON-NLS-1$

	private static final String ENCODING = "UTF-8";//$NON-NLS-1$
	
	/**
	 * Work that runInDaemonContext runs against a daemon's directory while it holds that
	 * directory's lock file.
	 */
	private abstract static class DaemonRunnable {
		public abstract void run(IFSDaemon daemon, File daemonRoot, IProgressMonitor progress) throws DaemonRegistryException;
	}
	
	/**
	 * Bookkeeping for a daemon registered by this process; equals and hashCode use only the
	 * daemon, so a new record matches an existing one even before its lock or directory fields are
	 * set.
	 */
	private static class DaemonRecord {
		public final FSDaemon daemon;
		public File directory;
		public FilesystemLock lock;
		public FilesystemLock aliveLock;
		
		private final SandboxClaimer sandboxClaimer;
		public DaemonRecord(FSDaemon daemon) {
			this.daemon = daemon;
			sandboxClaimer = new SandboxClaimer(daemon);
		}
		@Override
		public boolean equals(Object o) {
			if(o instanceof DaemonRecord) {
				DaemonRecord other = (DaemonRecord) o;
				return daemon.equals(other.daemon);
			}
			return false;
		}
		@Override
		public int hashCode() {
			return daemon.hashCode();
		}
		/**
		 * Subscribes the claimer to SharingManager and then has it store the sandboxes already
		 * known, in that order.
		 */
		protected void startClaimer() {
			SharingManager.getInstance().addListener(sandboxClaimer);
			sandboxClaimer.storeKnownSandboxes();
		}
		protected void stopClaimer() {
			SharingManager.getInstance().removeListener(sandboxClaimer);
		}
		
	}
	
	/**
	 * Besides holding the records, this set is the monitor that serializes registry work inside
	 * this process; the lock files cover other processes.
	 */
	private HashSet<DaemonRecord> daemons = new HashSet<DaemonRecord>();
	/**
	 * Set to true before the purge starts; once it is true, later calls skip purging and only
	 * finish their monitor.
	 */
	private volatile boolean hasPurged = false;
	private final File registryLocation;

	public static final String PROPERTY_DAEMON_DIR = "fsdaemon.directory.location"; //$NON-NLS-1$
	private DaemonRegistry() throws IOException {
		registryLocation = getDefaultRegistryLocation();
	}

	/**
	 * The registry lives in a "daemons" subdirectory of the given location, so getRegistryLocation
	 * hands back that location.
	 */
	public DaemonRegistry(File location) {
		registryLocation = new File(location, REGISTRY_ROOT);
	}
	
	private synchronized static File getDefaultRegistryLocation() throws IOException {
		String location = System.getProperty(PROPERTY_DAEMON_DIR);
		// A non-empty system property is used as the registry directory itself; unlike the
		// config-dir default, "daemons" is not appended to it.
		if(location != null && !"".equals(location)) { //$NON-NLS-1$
			return new File(location);
		} else {
			return new File(FileSystemCore.getUserConfigDir().getConfigDirAsFile(), REGISTRY_ROOT);
		}
	}
	
	/**
	 * Find a record and acquire a lock. Locks the daemon registry while searching.
	 */
	private DaemonRecord findRecordAndAcquire(IFSDaemon daemon, long wait,
			IProgressMonitor progress) throws IllegalStateException, DaemonRegistryException {
		SubMonitor monitor = SubMonitor.convert(progress, 3);
		synchronized(daemons) {
			FilesystemLock registryLock = acquireRegistryLock(registryLocation, monitor.newChild(1));
			if(registryLock == null) {
				return null;
			}
			try {
				for(DaemonRecord rec : daemons) {
					if(daemon.equals(rec.daemon)) {
						// On success the record's directory lock stays held after the registry
						// lock is released; the caller owns it and must release it, as
						// runInDaemonContext does.
						IStatus status = rec.lock.acquire(wait, monitor.newChild(1));
						if(status.isOK()) {
							return rec;
						} else {
							throw new DaemonRegistryException(Messages.getString("DaemonRegistry_FAILED_TO_ACQUIRE_LOCK")); //$NON-NLS-1$
						}
					}
				}
				return null;
			} finally {
				registryLock.release(monitor.newChild(1));
			}
		}
	}
	
	public File registerDaemon(FSDaemon daemon, IProgressMonitor progress)
			throws FileSystemException, IllegalArgumentException, IOException {
		SubMonitor monitor = SubMonitor.convert(progress, 11);
		purgeStaleDaemonsConditionally(monitor.newChild(1));
		DaemonRecord rec = new DaemonRecord(daemon);
		synchronized(daemons) {
			// Uses DaemonRecord.equals, so a second registration of the same daemon fails before
			// any file work.
			if(daemons.contains(rec)) {
				throw new FileSystemException("Double registration of daemon");
			}
			// Added before the directory work so that deregisterDaemon, run on failure, can find
			// this record and release whatever locks it got.
			daemons.add(rec);
			boolean failed = true;
			try {
				File ret = createLockedDaemonDirFor(registryLocation, rec, monitor.newChild(8));
				rec.startClaimer();
				failed = false;
				return ret;
			} finally {
				if(failed) {
					deregisterDaemon(daemon, monitor.newChild(1));
					daemons.remove(rec);
				}
			}
		}
	}
	public void deregisterDaemon(FSDaemon daemon, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 12);
		purgeStaleDaemonsConditionally(monitor.newChild(1));
		synchronized (daemons) {
			DaemonRecord toRemove = null;
			for(DaemonRecord rec : daemons) {
				if(daemon.equals(rec.daemon)) {
					toRemove = rec;
					break;
				}
			}
			if(toRemove == null) {
				return;
			}
			// The claimer is stopped before the registry lock is tried, so it stops even when that
			// lock times out.
			toRemove.stopClaimer();
			FilesystemLock registryLock = acquireRegistryLock(registryLocation,
					monitor.newChild(5));
			try {
				// Both locks are released even without the registry lock, but the directory is
				// deleted only while the registry lock is held. A failed registration may have left
				// no locks, and no directory of its own.
				if(toRemove.lock != null) {
					toRemove.lock.release(monitor.newChild(1));
					toRemove.aliveLock.release(monitor.newChild(1));
				}
				if(registryLock != null && toRemove.directory != null) {
					recursivelyDelete(toRemove.directory);
				}
			} finally {
				if(registryLock != null) {
					registryLock.release(monitor.newChild(1));
				}
			}
			// The record leaves the set even when the registry lock could not be had and the
			// directory was kept.
			daemons.remove(toRemove);
		}
	}
	
	/**
	 * Create a lock file within the daemon registry, fail if creation of the
	 * daemon dir already exists.
	 */
	private File createLockedDaemonDirFor(File registryDir, DaemonRecord rec, SubMonitor monitor) throws FileSystemException, IllegalArgumentException, IOException {
		monitor.beginTask(
				Messages.getString("DaemonRegistry_REGISTERING_STATUS"), 22); //$NON-NLS-1$
		FilesystemLock registryLock = acquireRegistryLock(registryDir, monitor.newChild(1));
		if(registryLock == null) {
			System.out.println(Messages.getString("DaemonRegistry_UNABLE_TO_LOCK")); //$NON-NLS-1$
			throw new FileSystemException(Messages.getString("DaemonRegistry_COULD_NOT_CREATE_REGISTRY_DIR"));
		}
		try {
			// directory name is derived from the daemon's port
			File candidateDir = new File(registryDir,
					'D' + Integer.toHexString(Integer.reverseBytes(rec.daemon.getPort())));
			// Directory name example: port 8080 is 0x00001F90, byte-reversed 0x901F0000, giving
			// "D901f0000". Two daemons on one port map to the same directory, and the lock files
			// inside decide which one gets it.
			FilesystemLock dirLock = new FilesystemLock(new File(candidateDir, LOCK_FILE_NAME));
			if(dirLock.acquire(monitor.newChild(1)).isOK()) {
				try {
					rec.lock = dirLock;
					rec.aliveLock = new FilesystemLock(new File(candidateDir, ALIVELOCK_NAME));
					IStatus aliveStatus = rec.aliveLock.acquire(monitor.newChild(1));
					if(aliveStatus.isOK()) {
						// The directory is this daemon's only once it holds the alive lock.
						rec.directory = candidateDir;
						// Writes the location file that listDaemons later reads to get the key and
						// port.
						rec.daemon.writeLocation(new File(candidateDir, DAEMON_LOCATION));
						return candidateDir;
					} else {
						System.err.println(Messages.getString("DaemonRegistry_LOCK_COULD_NOT_BE_ACQUIRED") + rec.aliveLock.toString());
						System.err.println(aliveStatus.getMessage());
						throw new FileSystemException(Messages.getString("DaemonRegistry_COULD_NOT_CREATE_REGISTRY_DIR"));
					}
				} finally {
					// Released even on success: only the alive lock stays held for the daemon's
					// lifetime, and runInDaemonContext re-acquires this lock for each later write.
					dirLock.release(monitor.newChild(1));
				}
			} else {
				throw new FileSystemException(Messages.getString("DaemonRegistry_COULD_NOT_CREATE_REGISTRY_DIR"));
			}
		} finally {
			registryLock.release(monitor.newChild(1));
		}
		
	}

	
	/**
	 * Only subdirectories are daemon entries, so the registry's own lock file at the root is
	 * skipped.
	 */
	private static final FileFilter REGISTRY_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};
	
	@Override
	public Collection<IRegistryEntry> listDaemons(IProgressMonitor progress) {
		// Waits up to 5000 ms for each daemon directory's lock.
		return listDaemons(5000, progress);
	}
	/**
	 * Reports a daemon only if its directory lock is acquired within the timeout, its location
	 * file reads, and its alive lock is held elsewhere. Directories that fail any of these checks
	 * are skipped, not deleted.
	 */
	public Collection<IRegistryEntry> listDaemons(long timeout, IProgressMonitor progress) {
		SubMonitor monitor = SubMonitor.convert(progress, 11);
		purgeStaleDaemonsConditionally(monitor.newChild(1));
		LinkedList<IRegistryEntry> toReturn = new LinkedList<IRegistryEntry>();
		synchronized(daemons) {
			FilesystemLock registryLock = acquireRegistryLock(registryLocation, monitor.newChild(1));
			if(registryLock == null) {
				return Collections.emptyList();
			}
			try {
				File[] toVisit = registryLocation.listFiles(REGISTRY_FILTER);
				// Three ticks per directory, for example 4 directories give 100 * 4 * 3 / 100 =
				// 12.
				monitor.beginTask(Messages.getString("DaemonRegistry_SEARCH_STATUS"), 100 * toVisit.length * 3 / 100);
				for(File f : toVisit) {
					FilesystemLock daemonLock = new FilesystemLock(new File(f, LOCK_FILE_NAME));
					IStatus status = daemonLock.acquire(timeout, monitor.newChild(1));
					if(status.isOK()) {
						try {
							FSDaemon.ILockFile lockFile;
							try {
								lockFile = FSDaemon.readLock(new File(f, DAEMON_LOCATION));
							} catch (IOException e) {
								// Skipping an unreadable location file still runs the finally that
								// releases the directory lock.
								continue;
							}
							FilesystemLock aliveLock = new FilesystemLock(new File(f,ALIVELOCK_NAME));
							status = aliveLock.acquire(monitor.newChild(1));
							// Getting the alive lock means no process holds it, so the daemon is
							// treated as gone and left for a purge.
							if(status.isOK()) {
								aliveLock.release(monitor.newChild(1));
								continue;
							}
							Collection<String> sandboxes = listSandboxesInternal(f, monitor.newChild(1));
							Map<String, String> props = loadDaemonPropertiesInternal(f, monitor.newChild(1));
							// A missing or unreadable properties file gives an empty map, so the
							// description is null.
							toReturn.add(new RegistryEntry(this, lockFile.getKey(), lockFile.getPort(), props.get(PROP_DESCRIPTION), sandboxes, props));
						} finally {
							daemonLock.release(monitor.newChild(1));
						}
					}
				}
				return toReturn;
			} finally {
				registryLock.release(monitor.newChild(1));
			}
		}
	}
	/**
	 * When the purge has already run, the monitor is still marked done so the caller's tick is
	 * used up.
	 */
	private void purgeStaleDaemonsConditionally(IProgressMonitor monitor) {
		if(hasPurged) {
			if(monitor != null) {
				monitor.done();
			}
			return;
		}
		hasPurged = true;
		purgeStaleDaemons(monitor);
	}

	/**
	 * Deletes each directory whose lock file and alive lock can both be taken. A directory whose
	 * lock file is busy, or whose alive lock is held, is left alone.
	 */
	private void purgeStaleDaemons(IProgressMonitor progress) {
		SubMonitor monitor = SubMonitor.convert(progress, Messages.getString("DaemonRegistry_PURGE_STATUS"), 5);
		FilesystemLock registryLock = acquireRegistryLock(registryLocation, monitor.newChild(1));
		if(registryLock == null) {
			return;
		}
		try {
			File[] toVisit = registryLocation.listFiles(REGISTRY_FILTER);
			// The original progress is converted again with four ticks per directory, for example
			// 3 directories give 12.
			monitor = SubMonitor.convert(progress, toVisit.length * 4);
			for(File daemonDir : toVisit) {
				SubMonitor subMonitor = SubMonitor.convert(monitor.newChild(1), NLS.bind(Messages.getString("DaemonRegistry_PURGE_LOCAL_STATUS"), daemonDir.getName()), 3);
				boolean shouldDelete = false;
				FilesystemLock daemonLock = new FilesystemLock(new File(daemonDir, LOCK_FILE_NAME));
				IStatus status = daemonLock.acquire(subMonitor.newChild(1));
				if(status.isOK()) {
					try {
						FilesystemLock aliveLock = new FilesystemLock(new File(daemonDir, ALIVELOCK_NAME));
						status = aliveLock.acquire(subMonitor.newChild(1));
						if(status.isOK()) {
							aliveLock.release(monitor.newChild(1));
							shouldDelete = true;
						} else {
							// The alive lock is held, so the daemon is live; the finally still
							// releases the directory lock and deletes nothing.
							continue;
						}
					} finally {
						daemonLock.release(subMonitor.newChild(1));
						if(shouldDelete) {
							// Deletion runs after the directory's lock file, which sits inside the
							// directory, is released, while the registry lock is still held.
							recursivelyDelete(daemonDir);
						}
						subMonitor.done();
					}
				}
			}
			
		} finally {
			registryLock.release(monitor.newChild(1));
			monitor.done();
		}
	}
	
	/**
	 * Reads one sandbox path per UTF-8 line, the format writeSandboxes writes. A missing or
	 * unreadable file gives an empty collection, so a daemon that never wrote its list reports no
	 * sandboxes.
	 */
	private Collection<String> listSandboxesInternal(File daemonDir, SubMonitor monitor) {
		File sandboxList = new File(daemonDir, SANDBOX_LIST_NAME);
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(new FileInputStream(sandboxList), ENCODING));
			LinkedList<String> toReturn = new LinkedList<String>();
			String line;
			while((line = r.readLine()) != null) {
				toReturn.add(line);
			}
			return toReturn;
		} catch (IOException e) {
			return Collections.emptySet();
		} finally {
			if(r != null) {
				try {
					r.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Loads daemon.properties through PropertiesLoader with the file's length. Any IOException,
	 * including a missing file, gives an empty map.
	 */
	private Map<String, String> loadDaemonPropertiesInternal(File f, SubMonitor monitor) {
		HashMap<String, String> props = new HashMap<String, String>();
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(f, DESCRIPTION_NAME));
			PropertiesLoader.load(props, in, ENCODING, new File(f, DESCRIPTION_NAME).length(), monitor);
		} catch (final IOException e) {
			return Collections.emptyMap();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
				}
			}
		}
		return props;
	}
	
	/**
	 * Builds a new lock on the root's lock file on each call and returns it held, or null after
	 * MAX_REGISTRY_WAIT; the caller must release it. Taking the daemons monitor again is fine for
	 * callers that already hold it, because Java monitors are reentrant.
	 */
	private FilesystemLock acquireRegistryLock(File registryDir, SubMonitor monitor) {
		synchronized (daemons) {
			FilesystemLock registryLock = new FilesystemLock(new File(registryDir, LOCK_FILE_NAME));
			IStatus status = registryLock.acquire(MAX_REGISTRY_WAIT, monitor);
			if(!status.isOK()) {
				return null;
			} else {
				return registryLock;
			}
		}
	}
	
	/**
	 * A plain delete handles files and empty directories. Only if that fails and the path still
	 * exists are the children removed first, then the delete is retried; later failures are
	 * ignored.
	 */
	private static final void recursivelyDelete(File f) {
		if(!f.delete() && f.exists()) {
			if(f.isDirectory()) {
				for(File child : f.listFiles()) {
					recursivelyDelete(child);
				}
			}
			f.delete();
		}
	}

	private static DaemonRegistry instance = null;
	/**
	 * Synchronized, so concurrent first calls create one default-location instance.
	 */
	public synchronized static IDaemonRegistry getInstance() throws IOException {
		if(instance == null) {
			instance = new DaemonRegistry();
		}
		return instance;
	}
	
	private void runInDaemonContext(IFSDaemon daemon,
			DaemonRunnable daemonRunnable,
			IProgressMonitor progress) throws IllegalStateException,
			DaemonRegistryException {
		SubMonitor monitor = SubMonitor.convert(progress, 5);
		// An unregistered daemon yields null here and is turned into an exception.
		DaemonRecord rec = findRecordAndAcquire(daemon, 5000, progress);
		if(rec == null) {
			throw new DaemonRegistryException("Can't run in context of unknown daemon");
		}
		try {
			daemonRunnable.run(daemon, rec.directory, monitor.newChild(3));
		} finally {
			// Releases the directory lock taken by findRecordAndAcquire, even when the runnable
			// throws.
			rec.lock.release(monitor.newChild(1));
		}
	}
	public void writeSandboxes(IFSDaemon daemon,
			final Collection<ISandbox> sandboxes, IProgressMonitor progress)
			throws DaemonRegistryException {
		SubMonitor monitor = SubMonitor.convert(progress, 3);
		purgeStaleDaemonsConditionally(monitor.newChild(1));
		runInDaemonContext(daemon, new DaemonRunnable() {
			@Override
			public void run(IFSDaemon daemon, File daemonRoot,
					IProgressMonitor progress) throws DaemonRegistryException {
				// Opened without append, so the file ends up holding exactly the given sandboxes,
				// one OS path per line.
				File sandboxList = new File(daemonRoot, SANDBOX_LIST_NAME);
				try {
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sandboxList, false), ENCODING));
					try {
						for(ISandbox sb : sandboxes) {
							writer.write(sb.getRoot().toOSString());
							writer.newLine();
						}
					} finally {
						writer.close();
					}
				} catch (IOException e) {
					throw new DaemonRegistryException(Messages.getString("DaemonRegistry_FAILED_TO_STORE_STANDBOX_LIST"), e);
				}
			}
		}, monitor.newChild(2));
		monitor.done();
	}
	
	public List<IRegistryEntry> findSandboxOwner(File pathToSandbox, IProgressMonitor progress) throws FileSystemException {
		// A one-element input always yields a one-element result, so get(0) exists.
		return findSandboxOwners(Collections.singletonList(pathToSandbox), progress).get(0);
	}

	/**
	 * Result index i belongs to input path i; each inner list holds every listed daemon that
	 * registered that path, and it is empty when none did.
	 */
	public List<List<IRegistryEntry>> findSandboxOwners(List<File> pathsToSandbox, IProgressMonitor progress)
			throws FileSystemException {
		Collection<IRegistryEntry> daemons = listDaemons(progress);
		ArrayList<List<IRegistryEntry>> toReturn = new ArrayList<List<IRegistryEntry>>(pathsToSandbox.size());
		for(File sandbox : pathsToSandbox) {
			List<IRegistryEntry> owners = new LinkedList<IRegistryEntry>();
			toReturn.add(owners);
			for(IDaemonRegistry.IRegistryEntry entry : daemons) {
				for(IDaemonSandbox owned : entry.getRegisteredSandboxes()) {
					// Plain File.equals, so the same directory under a differently spelled path
					// does not match.
					if(sandbox.equals(owned.getSandboxRoot())) {
						owners.add(entry);
					}
				}
			}
		}
		return toReturn;
	}
	/**
	 * Rewrites daemon.properties as "name: value" lines that loadDaemonPropertiesInternal reads
	 * back. The description line is left out when it is null, so a later listing reports a null
	 * description.
	 */
	public void setDescription(final IFSDaemon fsDaemon, final String description, IProgressMonitor progress) throws DaemonRegistryException {
		try {
			runInDaemonContext(fsDaemon, new DaemonRunnable() {
				
				@Override
				public void run(IFSDaemon daemon, File daemonRoot,
						IProgressMonitor progress) throws DaemonRegistryException {
					FileOutputStream toClose = null;
					BufferedWriter out = null;
					try {
						out = new BufferedWriter(new OutputStreamWriter(toClose = new FileOutputStream(new File(daemonRoot, DESCRIPTION_NAME)), ENCODING));
						out.write(PROP_VERSION);
						out.write(": 1");
						out.newLine();
						if(description != null) {
							out.write(PROP_DESCRIPTION);
							out.write(": ");
							out.write(description);
							out.newLine();
						}
						out.write(PROP_PORT);
						out.write(": ");
						out.write(Integer.toString(fsDaemon.getPort()));
						out.newLine();
						out.write(PROP_KEY);
						out.write(": ");
						out.write(fsDaemon.getKey());
						out.newLine();
						out.newLine();
						out.write(PROP_PROCESS_UUID);
						out.write(": ");
						out.write(fsDaemon.getProcessUuid());
						out.newLine();							
					} catch (IOException e) {
						throw new DaemonRegistryException(Messages.getString("DaemonRegistry_DESCRIPTION_WRITE_FAILURE"), e);
					} finally {
						try {
							// If the writer was never built, the raw stream is closed directly;
							// otherwise closing the writer closes the stream too.
							if(out == null) {
								if(toClose != null) { 
									toClose.close();
								}
							} else {
								out.close();
							}
						} catch(IOException e) {}
					}
				}
			}, progress);
		} catch (IllegalStateException e) {
			// Both exception kinds are rethrown as DaemonRegistryException with the update-failure
			// message.
			throw new DaemonRegistryException(Messages.getString("DaemonRegistry_UPDATE_FAILURE"), e);
		} catch (FileSystemException e) {
			throw new DaemonRegistryException(Messages.getString("DaemonRegistry_UPDATE_FAILURE"), e);
		}
	}
	/**
	 * The parent of the registry directory: the location given to the public constructor, or the
	 * parent of the default or property-given directory.
	 */
	public File getRegistryLocation() {
		return registryLocation.getParentFile();
	}
	
}
