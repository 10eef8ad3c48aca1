package com.ibm.team.filesystem.common.internal.rest.lifecycle.core;

import java.util.Map;

/**
 * The answer to a version check: every service the daemon offers, by id, with its report.
 */
public interface CompatabilityDTO
{
	/**
	 * @return the live map of service id to {@link ServiceReport}; changes to it change this DTO
	 */
	public Map<String, ServiceReport> getServices();
}
