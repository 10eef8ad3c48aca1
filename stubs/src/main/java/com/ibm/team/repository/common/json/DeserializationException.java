// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.json;

import java.io.IOException;

/**
 * Thrown when text read as JSON is not well-formed JSON.
 */
public class DeserializationException extends IOException {

	private static final long serialVersionUID = 1L;

	public DeserializationException(String message) {
		super(message);
	}
}
