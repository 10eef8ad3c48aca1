package com.ibm.team.filesystem.client;

/**
 * A failure of a file system operation, such as registering a daemon or finding one.
 */
public class FileSystemException extends FileSystemClientException {

	public FileSystemException(String message) {
		super(message);
	}

	public FileSystemException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileSystemException(Throwable cause) {
		super(cause);
	}
}
