package com.ibm.team.filesystem.client.internal.utils;

/**
 * Protects folders so that only the current user may use them. Callers hand an implementation in
 * when they want the daemon registry protected.
 */
public interface IPermissionUtil {

	/**
	 * A folder could not be created or protected.
	 */
	public static class PermissionUtilsException extends Exception {
		public PermissionUtilsException(String message) {
			super(message);
		}

		public PermissionUtilsException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Creates the folder at the path if it is missing and makes it accessible to the current user
	 * only.
	 * 
	 * @param path absolute path of the folder
	 * @throws PermissionUtilsException if the folder could not be created or protected
	 * @throws InterruptedException if interrupted while waiting for a helper process
	 */
	public void mkRoot(String path) throws PermissionUtilsException, InterruptedException;
}
