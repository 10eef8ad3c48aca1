// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.transport;

/**
 * HTTP constants shared by the serializers.
 */
public final class HttpUtil {

	private HttpUtil() {
	}

	/**
	 * The media types a serializer can read or write.
	 */
	public enum MediaType {
		JSON
	}
}
