package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.FileSystemException;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Registry of the daemons on this system. Each entry pairs a daemon's port and key with the
 * sandboxes it has registered, and one sandbox root may be owned by more than one entry.
 */
public interface IDaemonRegistry {

	/**
	 * A failure while reading or writing the registry.
	 */
	public static class DaemonRegistryException extends FileSystemException {
		public DaemonRegistryException(String message) {
			super(message);
		}

		public DaemonRegistryException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Return a collection of all the registered daemons on this system
	 * 
	 * @param monitor Progress monitor
	 * @return the registered daemons
	 */
	public Collection<IRegistryEntry> listDaemons(IProgressMonitor monitor);

	/**
	 * Find the registered entries that contain this sandbox.
	 * 
	 * @param sandboxRoot root of the sandbox
	 * @param monitor Progress monitor
	 * @return the entries owning the sandbox
	 */
	public List<IRegistryEntry> findSandboxOwner(File sandboxRoot, IProgressMonitor monitor) throws FileSystemClientException;

	
	/**
	 * A registered daemon.
	 */
	public interface IRegistryEntry extends IDaemonLocation {

		/**
		 * Get the daemon description.
		 * 
		 * @return Description
		 */
		public String getDescription();

		/**
		 * Get the list of registered sandboxes for this daemon.
		 * 
		 * @return {@link IDaemonSandbox}s 
		 */
		public IDaemonSandbox[] getRegisteredSandboxes();

		/**
		 * Get the registry this entry was read from.
		 * 
		 * @return the registry
		 */
		public IDaemonRegistry getRegistry();

	}
	
	/**
	 * A sandbox registered with a daemon, known only by its root directory.
	 */
	public interface IDaemonSandbox {
		/**
		 * Get the sandbox root for this daemon.
		 * 
		 * @return the sandbox root
		 */
		public File getSandboxRoot();
	}
}
