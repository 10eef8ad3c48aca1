package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.internal.daemon.PlatformInformation;

import java.io.File;

/**
 * Entry point to process-wide settings of the file system client.
 */
public class FileSystemCore {

	/**
	 * Folder under the user's home used when no configuration path has been set.
	 */
	private static final String DEFAULT_CONFIG_DIR_NAME = ".scm"; //$NON-NLS-1$

	/**
	 * The folder holding the user's configuration, such as the daemon registry.
	 */
	public static final class UserConfigDir {
		private final File dir;

		private UserConfigDir(File dir) {
			this.dir = dir;
		}

		public File getConfigDirAsFile() {
			return dir;
		}
	}

	private FileSystemCore() {
		// static only
	}

	/**
	 * The path set through {@link PlatformInformation#setUserConfigurationPath(String)} is read on
	 * every call, so a path set later is seen by later calls. Without one, a folder under the
	 * user's home is used.
	 */
	public static UserConfigDir getUserConfigDir() {
		String path = PlatformInformation.getPlatformInformation().getUserConfigurationPath();
		File dir;
		if (path != null && path.length() > 0) {
			dir = new File(path);
		} else {
			dir = new File(System.getProperty("user.home"), DEFAULT_CONFIG_DIR_NAME); //$NON-NLS-1$
		}
		return new UserConfigDir(dir.getAbsoluteFile());
	}
}
