// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.json;

/**
 * A JSON structure (object or array) that can write itself as JSON text.
 */
public interface IJSONSerializable {

	/**
	 * The JSON text of this structure; with format true it is spread over indented lines.
	 */
	String toString(boolean format);
}
