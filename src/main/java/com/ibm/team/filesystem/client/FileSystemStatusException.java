package com.ibm.team.filesystem.client;

import org.eclipse.core.runtime.IStatus;

/**
 * A file system failure described by an {@link IStatus}. The status travels with the exception
 * when it is sent from the daemon to a client, and is set again on the rebuilt exception there.
 */
public class FileSystemStatusException extends FileSystemException {

	private IStatus status;

	public FileSystemStatusException(IStatus status) {
		super(status.getMessage(), status.getException());
		this.status = status;
	}

	/**
	 * Used when the exception is rebuilt from its message; the status follows through
	 * {@link #setStatus(IStatus)}.
	 */
	public FileSystemStatusException(String message) {
		super(message);
	}

	public FileSystemStatusException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @return the status, or null if none was set
	 */
	public IStatus getStatus() {
		return status;
	}

	public void setStatus(IStatus status) {
		this.status = status;
	}
}
