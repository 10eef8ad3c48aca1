package com.ibm.team.filesystem.common.internal.rest.lifecycle.core;

import com.ibm.team.filesystem.common.internal.rest.lifecycle.core.impl.CompatabilityDTOImpl;
import com.ibm.team.filesystem.common.internal.rest.lifecycle.core.impl.ServiceReportImpl;

/**
 * Creates the lifecycle service's DTOs.
 */
public class LifecycleRestClientDTOFactory
{
	public static final LifecycleRestClientDTOFactory eINSTANCE = new LifecycleRestClientDTOFactory();

	protected LifecycleRestClientDTOFactory()
	{
	}

	/**
	 * @return a DTO with an empty services map
	 */
	public CompatabilityDTO createCompatabilityDTO()
	{
		return new CompatabilityDTOImpl();
	}

	/**
	 * @return an incompatible report with no installed version
	 */
	public ServiceReport createServiceReport()
	{
		return new ServiceReportImpl();
	}
}
