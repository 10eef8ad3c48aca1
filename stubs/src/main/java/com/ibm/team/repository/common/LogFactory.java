// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common;

import org.apache.commons.logging.Log;

/**
 * Hands log requests on to commons-logging.
 */
public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(String name) {
		return org.apache.commons.logging.LogFactory.getLog(name);
	}
}
