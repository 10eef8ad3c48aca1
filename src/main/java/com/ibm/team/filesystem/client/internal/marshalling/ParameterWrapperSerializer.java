/*
 * Turns a parameter wrapper into a query string through a handler with the JSON fallback, so
 * nonstandard fields are sent as JSON text.
 */
package com.ibm.team.filesystem.client.internal.marshalling;

import com.ibm.team.repository.common.transport.IParameterWrapper;

public class ParameterWrapperSerializer {

	ParameterWrapperHandlerWithFallback serializer;

	public ParameterWrapperSerializer() {
		this.serializer = new ParameterWrapperHandlerWithFallback(getClass().getClassLoader());
	}

	public String serialize(Class<?> parameterType, Object toSerialize, boolean isPost) {
		return serializer.createQueryString((IParameterWrapper)toSerialize, isPost);
	}
}
