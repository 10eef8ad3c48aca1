package com.ibm.team.filesystem.client.daemon;

/**
 * Description of a service registered with this daemon
 */
public interface IServiceDescription {
	/**
	 * Return the "service" part of the URI path
	 * @return A name for the service
	 */
	public String getServiceId();
	/**
	 * Return the version of the service
	 * @return A version string for this service
	 */
	public String getVersion();
}
