package com.ibm.team.filesystem.client.daemon;

import com.ibm.team.repository.common.UUID;

import org.eclipse.core.runtime.Plugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class DaemonPlugin extends Plugin {
	
	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.team.filesystem.client.daemon"; //$NON-NLS-1$

	/**
	 * Assigned once on first call and then reused, so every caller in this process gets the same
	 * value.
	 */
	private static String processUuid;
	
	/**
	 * Return a UUID to be used to uniquely identify this process if necessary. It is generated lazily on first use.
	 * @return A uuid for this process.
	 */
	public static synchronized String getProcessUuid() {
		if (processUuid == null) {
			processUuid = UUID.generate().getUuidValue();
		}
		return processUuid;
	}
}
