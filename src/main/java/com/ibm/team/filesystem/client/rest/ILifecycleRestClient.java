package com.ibm.team.filesystem.client.rest;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.common.internal.rest.lifecycle.core.CompatabilityDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * Service that manages the daemon's life: which service versions it offers, how long it may sit
 * idle before it stops itself, and stopping it. Clients reach it through a proxy, so each method
 * is a GET (get*) or POST (post*) on service/com.ibm.team.filesystem.client.rest.ILifecycleRestClient/.
 */
public interface ILifecycleRestClient
{
	/**
	 * The inactivity timeout to set.
	 */
	public static class TimeoutParam implements IValidatingParameterWrapper
	{
		/**
		 * Milliseconds without requests after which the daemon shuts down; -1 (the default)
		 * disables the timeout.
		 */
		public long millisOfInactivityBeforeShutdown = -1;

		@Override
		public void validate(String methodName, Object[] args) throws IllegalArgumentException
		{
			// any value is accepted
		}
	}

	/**
	 * One service and the version the client expects of it.
	 */
	public static class ServiceVersionParam implements IParameterWrapper
	{
		/**
		 * The service's id, the qualified name of its interface.
		 */
		public String interfaceId;
		/**
		 * The version the client needs; null asks for no check.
		 */
		public String expectedVersion;
	}

	/**
	 * The services the client means to use, with the versions it expects.
	 */
	public static class ExpectedVersionParam implements IValidatingParameterWrapper
	{
		public ServiceVersionParam[] services;

		@Override
		public void validate(String methodName, Object[] args) throws IllegalArgumentException
		{
			// any value is accepted
		}
	}

	/**
	 * Reports every service the daemon offers with its installed version. A service is marked
	 * compatible when the parameter names it with an expected version its installed version
	 * satisfies; all others are marked incompatible.
	 */
	public CompatabilityDTO getVerifyVersions(ExpectedVersionParam param) throws TeamRepositoryException;

	/**
	 * Sets how long the daemon may stay idle before it shuts itself down.
	 */
	public void postTimeout(TimeoutParam param) throws TeamRepositoryException;

	/**
	 * Shuts the daemon down.
	 */
	public void postShutdown() throws TeamRepositoryException;
}
