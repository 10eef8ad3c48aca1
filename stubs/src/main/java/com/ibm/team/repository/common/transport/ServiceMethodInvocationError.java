// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.transport;

/**
 * Thrown when a service method call cannot be made at all, for reasons that are not the
 * service's own failures.
 */
public class ServiceMethodInvocationError extends Error {

	private static final long serialVersionUID = 1L;

	public ServiceMethodInvocationError(Throwable cause) {
		super(cause);
	}
}
