// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common;

/**
 * A random identifier, unique for all practical purposes.
 */
public final class UUID {

	private final String uuidValue;

	private UUID(String uuidValue) {
		this.uuidValue = uuidValue;
	}

	/**
	 * Makes a new identifier from 122 random bits.
	 */
	public static UUID generate() {
		return new UUID(java.util.UUID.randomUUID().toString());
	}

	public String getUuidValue() {
		return uuidValue;
	}

	@Override
	public String toString() {
		return uuidValue;
	}
}
