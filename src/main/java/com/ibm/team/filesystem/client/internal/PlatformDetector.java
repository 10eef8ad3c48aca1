package com.ibm.team.filesystem.client.internal;

/**
 * Names the kinds of host a daemon can be launched from.
 */
public class PlatformDetector {

	private PlatformDetector() {
		// holder of LauncherType only
	}

	public enum LauncherType {
		/** Started inside an Eclipse workbench. */
		ECLIPSE,
		/** Started by the command line client. */
		CLI
	}
}
