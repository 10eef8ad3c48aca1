package com.ibm.team.filesystem.common.internal.rest.lifecycle.core;

/**
 * What the daemon says about one service: the version it has installed, and whether that
 * satisfies the version the client asked for.
 */
public interface ServiceReport
{
	public boolean isCompatible();

	public void setCompatible(boolean compatible);

	public String getInstalledVersion();

	public void setInstalledVersion(String installedVersion);
}
