// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.transport;

/**
 * Turns values of some type into request parameter text and back.
 */
public abstract class ParameterConverter {

	/**
	 * @param type the declared type of the parameter
	 * @param param the parameter text
	 * @return a value of the type
	 */
	public abstract Object convertToObject(Class<?> type, String param);

	/**
	 * @param type the declared type of the parameter
	 * @param param the value, not null
	 * @return the parameter text for the value
	 */
	public abstract String convertToString(Class<?> type, Object param);
}
