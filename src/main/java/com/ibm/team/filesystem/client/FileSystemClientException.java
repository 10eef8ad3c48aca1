package com.ibm.team.filesystem.client;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Base of the checked exceptions raised by the file system client.
 */
public class FileSystemClientException extends TeamRepositoryException {

	public FileSystemClientException(String message) {
		super(message);
	}

	public FileSystemClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileSystemClientException(Throwable cause) {
		super(cause);
	}
}
