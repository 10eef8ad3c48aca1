// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checked exception that can carry extra data for the peer: one main data object, and named
 * values that error serializers write out with the exception.
 */
public class TeamRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	private Object data;

	private final Map<String, Object> serializableData = new LinkedHashMap<String, Object>();

	public TeamRepositoryException(String message) {
		super(message);
	}

	public TeamRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public TeamRepositoryException(Throwable cause) {
		super(cause);
	}

	/**
	 * The main data object, or null when there is none.
	 */
	public Object getData() {
		return data;
	}

	protected void setData(Object data) {
		this.data = data;
	}

	/**
	 * The named values to send along with this exception, in the order they were added. Never
	 * null; the map cannot be changed through this view.
	 */
	public Map<String, ?> getSerializableData() {
		return Collections.unmodifiableMap(serializableData);
	}

	protected void putSerializableData(String name, Object value) {
		serializableData.put(name, value);
	}
}
