// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.transport;

/**
 * Marks a class whose public fields are the parameters of a service call. Such a class needs a
 * no-argument constructor so it can be rebuilt from a request.
 */
public interface IParameterWrapper {
}
