package com.ibm.team.filesystem.client.internal.rest;

import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * A service method's parameter wrapper that checks its own fields once the daemon has rebuilt it
 * from a request, before the method is invoked. A failure is answered with an error response and
 * the method is not called.
 */
public interface IValidatingParameterWrapper extends IParameterWrapper
{
	/**
	 * @param methodName the name of the service method about to be invoked with this wrapper
	 * @param args further context for the check; the daemon passes an empty array
	 * @throws IllegalArgumentException if the fields do not make a valid request
	 */
	public void validate(String methodName, Object[] args) throws IllegalArgumentException;
}
