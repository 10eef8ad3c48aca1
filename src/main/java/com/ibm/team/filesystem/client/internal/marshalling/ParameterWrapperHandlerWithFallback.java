/*
 * Extends the standard parameter handler so that any class without a standard converter is given
 * one shared JSONConverter.
 */
package com.ibm.team.filesystem.client.internal.marshalling;

import com.ibm.team.repository.common.transport.ParameterConverter;
import com.ibm.team.repository.common.transport.ParameterWrapperHandler;

public class ParameterWrapperHandlerWithFallback extends ParameterWrapperHandler {
	
	/**
	 * Holds a back reference to this handler, which its isConvertable check uses.
	 */
	final ParameterConverter fallback;

	public ParameterWrapperHandlerWithFallback(ClassLoader cl) {
		fallback = new JSONConverter(cl, this);
	}
	
	@Override
	public ParameterConverter findParameterConverterForClass(Class type) {
		ParameterConverter conv = findStandardConverterForClass(type);
		if (conv == null) {
			return fallback;
		}
		return conv;
	}

	public ParameterConverter findStandardConverterForClass(Class<?> type) {
		// Returns the parent's lookup directly, which may be null.
		return super.findParameterConverterForClass(type);
	}


}
