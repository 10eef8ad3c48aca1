/*
 * Builds a validating parameter wrapper from daemon request parameters. Each key's values are
 * copied into a map of string arrays, which is handed to a handler that falls back to
 * JSONConverter for field types with no standard converter.
 */
package com.ibm.team.filesystem.client.internal.marshalling;

import com.ibm.team.filesystem.client.daemon.Parameters;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestMarshallingException;
import com.ibm.team.repository.common.transport.ParameterWrapperHandler;

import java.util.HashMap;
import java.util.Map;

public class ParameterWrapperDeserializer {

	/**
	 * Built once in the constructor over this class's own loader and reused by every call.
	 */
	ParameterWrapperHandler deserializer;

	public ParameterWrapperDeserializer() {
		this.deserializer = new ParameterWrapperHandlerWithFallback(getClass().getClassLoader());
	}

	private static Map<String, String[]> convertParameters(Parameters parm) {
		HashMap<String, String[]> result = new HashMap<String, String[]>();
		String[] STRING_ARRAY = new String[0];
		for (String key : parm.keySet()) {
			// Each key maps to all of its values in the order getValues returns them; a key with
			// no values becomes an empty array.
			result.put(key, parm.getValues(key).toArray(STRING_ARRAY));
		}
		return result;
	}

	public IValidatingParameterWrapper deserialize(ClassLoader classLoader, Parameters parm, Class<? extends IValidatingParameterWrapper> cls) throws RestMarshallingException {
		// The handler's createFromRequest builds an instance of cls from the converted map.
		return deserializer.createFromRequest(cls, convertParameters(parm));
	}
}
