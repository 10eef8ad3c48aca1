/*
 * Looks up localized strings by key from a resource bundle loaded once at class initialization.
 */
package com.ibm.team.filesystem.client.internal.daemon;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.team.filesystem.client.internal.daemon.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns it wrapped in exclamation marks, so "x" gives "!x!" rather
			// than throwing.
			return '!' + key + '!';
		}
	}
}
