package com.ibm.team.filesystem.client.internal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logging through commons-logging.
 */
public class LoggingHelper {

	private LoggingHelper() {
		// static only
	}

	public static Log getLog(Class<?> clazz) {
		return LogFactory.getLog(clazz);
	}

	/**
	 * Writes a trace message prefixed with the name of the current thread. Callers check
	 * {@link Log#isTraceEnabled()} themselves when building the message is costly.
	 */
	public static void logWithThread(Log log, String message) {
		log.trace("[" + Thread.currentThread().getName() + "] " + message); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Logs an error to the log named after the plugin.
	 */
	public static void error(String pluginId, String message, Throwable t) {
		LogFactory.getLog(pluginId).error(message, t);
	}

	/**
	 * Logs a throwable as an error to the log named after the plugin, with its own message.
	 */
	public static void log(String pluginId, Throwable t) {
		LogFactory.getLog(pluginId).error(t.getMessage(), t);
	}
}
