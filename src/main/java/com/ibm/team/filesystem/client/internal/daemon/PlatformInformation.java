package com.ibm.team.filesystem.client.internal.daemon;

public class PlatformInformation {
	private static String userConfigurationPath;
	private static String eclipseWorkspacePath;

/**
 * The source reads the static fields on every call, so holders of it see paths set later. Each
 * path is null until it has been set.
 */
private static IPlatformInformationSource platformInformation = new IPlatformInformationSource() {
	public String getUserConfigurationPath() {
		return PlatformInformation.userConfigurationPath;
	}
	public String getEclipseWorkspacePath() {
		return PlatformInformation.eclipseWorkspacePath;
	}
};
/**
 *
 * @return an IPlatformInformationSource that returns the currently set paths
 */
public static IPlatformInformationSource getPlatformInformation() {
	return platformInformation;
}
/**
 * Set a new path for the user configuration
 * @param path the new path
 */
public static void setUserConfigurationPath(String path) {
	PlatformInformation.userConfigurationPath = path;
}
/**
 * Set a new path for the eclipse workspace
 * @param path the new path
 */
public static void setEclipseWorkspacePath(String path) {
	PlatformInformation.eclipseWorkspacePath = path;
}

public interface IPlatformInformationSource {
public String getUserConfigurationPath();
public String getEclipseWorkspacePath();
}
}
