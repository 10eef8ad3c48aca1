/*
 * Serves the daemon's lifecycle REST calls: version compatibility checks, an inactivity timeout
 * and shutdown. installationNotification must run first: it stores the controller and handler,
 * links the InactivityTimingJob back to this client and subscribes it to HTTP server events. When
 * its deadline passes, the job asks mayShutdownDueToInactivityTimeout, which consults the HTTP
 * server and the registered TimeoutBlockers, before calling shutdown.
 */
package com.ibm.team.filesystem.client.internal.rest;

import com.ibm.team.filesystem.client.daemon.IServerController;
import com.ibm.team.filesystem.client.daemon.IServiceDescription;
import com.ibm.team.filesystem.client.daemon.JSONHandler;
import com.ibm.team.filesystem.client.daemon.JSONReceiver;
import com.ibm.team.filesystem.client.rest.ILifecycleRestClient;
import com.ibm.team.filesystem.common.internal.rest.lifecycle.core.CompatabilityDTO;
import com.ibm.team.filesystem.common.internal.rest.lifecycle.core.LifecycleRestClientDTOFactory;
import com.ibm.team.filesystem.common.internal.rest.lifecycle.core.ServiceReport;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.IdentityHashMap;
import java.util.Map;

public class LifecycleRestClient  extends JSONReceiver implements ILifecycleRestClient
{
	/**
	 * The base blocker never vetoes; subclasses override mayShutdownDueToTimeout to keep the
	 * daemon alive while it returns false.
	 */
	public static class TimeoutBlocker
	{
		public boolean mayShutdownDueToTimeout()
        {
        	return true;
        }
	}

	/**
	 * Compared by identity and created lazily, so null means no blocker was ever added; each
	 * blocker maps to itself.
	 */
	private IdentityHashMap<TimeoutBlocker, Object> blockers = null;
	
	public synchronized void addTimeoutBlocker(TimeoutBlocker blocker)
	{
		if (blockers == null)
			blockers = new IdentityHashMap<TimeoutBlocker, Object>();
		blockers.put(blocker, blocker);
	}
	
	/**
	 * After a removal the job re-checks at once, so a deadline that has already passed can shut
	 * the daemon down immediately.
	 */
	public synchronized void removeTimeoutBlocker(TimeoutBlocker blocker)
	{
		if (blockers == null)
			throw new IllegalStateException("Can't remove nonexistant TimeoutBlocker");
		if (blockers.remove(blocker) == null)
			throw new IllegalStateException("Can't remove unknown TimeoutBlocker");
	
		// Ask the shutdown job if it's time to die
		shutdownJob.attemptShutdown();
	}
	
	/**
	 * Leaves the blocker registered and only triggers a shutdown check, which succeeds only if no
	 * blocker vetoes at that moment.
	 */
	public synchronized void allowTimeout(TimeoutBlocker blocker)
    {
		if (blockers == null)
			throw new IllegalStateException("Can't remove nonexistant TimeoutBlocker");
		if (blockers.containsKey(blocker) == false)
			throw new IllegalStateException("Unknown TimeoutBlocker may not allow a timeout");
	
		// Ask the shutdown job if it's time to die
		shutdownJob.attemptShutdown();
    }
	
	/**
	 * A missing or working HTTP server vetoes; otherwise the first blocker returning false vetoes,
	 * and no blockers means true.
	 */
	protected synchronized boolean mayShutdownDueToInactivityTimeout()
    {
		if (handler.getFSDaemon().getHttpServer() == null)
			return false;
		if (handler.getFSDaemon().getHttpServer().isWorking())
			return false;
    	if (blockers == null)
    		return true;
    	
    	for (TimeoutBlocker blocker : blockers.keySet())
    		if (blocker.mayShutdownDueToTimeout() == false)
    			return false;
    	
    	return true;
    }
    
	/**
	 * Special timer to expire after a certain amount of inactivity
	 */
	final InactivityTimingJob shutdownJob		= new InactivityTimingJob();

	/**
	 * Shuts down the backend.
	 */
	public void postShutdown()
	{
		shutdown();
	}

	IServerController	controller;

	JSONHandler			handler;

	@Override
	public void installationNotification(IServerController controller, JSONHandler handler)
	{
		this.controller = controller;
		this.handler = handler;
		// The job calls back into this client, so it must be connected before any events reach it.
		shutdownJob.connect(this);
		handler.getHttpServer().addListener(shutdownJob);
	}

	/**
	 * Every installed service is reported, initially incompatible; only services named in param
	 * with a non-null expected version can become compatible.
	 */
	public CompatabilityDTO getVerifyVersions(ExpectedVersionParam param) throws TeamRepositoryException
	{
		Map<String, IServiceDescription> descs = handler.getServiceDescriptions();

		CompatabilityDTO toReturn = LifecycleRestClientDTOFactory.eINSTANCE.createCompatabilityDTO();

		// Set all to incompatible
		for (IServiceDescription srvc : descs.values())
		{
			ServiceReport aboutService = LifecycleRestClientDTOFactory.eINSTANCE.createServiceReport();
			aboutService.setCompatible(false);
			aboutService.setInstalledVersion(srvc.getVersion());
			toReturn.getServices().put(srvc.getServiceId(), aboutService);
		}

		// No expected versions were given
		if (param.services == null)
			return toReturn;

		// Ask each service for compatibility
		for (ServiceVersionParam expected : param.services)
		{
			ServiceReport serviceReport = toReturn.getServices().get(expected.interfaceId);

			// Fixed compatibility doesn't support "*"; a service that is not installed stays out
			// of the report
			if (serviceReport != null && expected.expectedVersion != null)
			{
				if (isCompatible(serviceReport.getInstalledVersion(), expected.expectedVersion))
				{
					serviceReport.setCompatible(true);
				}
			}
		}
		return toReturn;
	}

	/**
	 * Compatible when equal, or when both have the same number of dot-separated segments, all but
	 * the last match, and the installed last segment is numerically at least the requested one:
	 * 1.2.5 satisfies 1.2.3, but 1.2.3 does not satisfy 1.2.5, 1.2 never satisfies 1.2.3, and 3
	 * does not satisfy 2.
	 */
	public static boolean isCompatible(String inst, String req)
	{
		if (inst.equals(req))
			return true;

		String instSegments[] = inst.split("\\.");
		String reqSegments[] = req.split("\\.");

		if (instSegments.length != reqSegments.length)
			return false;
		if (instSegments.length == 1)
			// Two single segmented tags are compatible iff they match
			return inst.equals(req);

		// For all but the last segments, the segments must be equivalent
		for (int c = instSegments.length - 2; c >= 0; c--)
		{
			final String instSeg = instSegments[c];
			final String reqSeg = reqSegments[c];
			if (instSeg.equals(reqSeg) == false)
				return false;
		}

		// Lastly, compare the segments as numbers
		try
		{
			final int LAST = instSegments.length - 1;
			int instServiceNumber = Integer.parseInt(instSegments[LAST]);
			int reqServiceNumber = Integer.parseInt(reqSegments[LAST]);

			if (instServiceNumber >= reqServiceNumber)
				return true;
		}
		catch (NumberFormatException e)
		{
			// A non-numeric last segment, as in 1.2.a, makes the pair incompatible instead of
			// throwing.
			return false;
		}

		return false;
	}

	/**
	 * Sets the timeout and deadline without scheduling the job; -1 disables it. The job is
	 * scheduled when a connection-closed event arrives.
	 */
	public synchronized void postTimeout(ILifecycleRestClient.TimeoutParam param) throws TeamRepositoryException
	{
		shutdownJob.setTimeout(param.millisOfInactivityBeforeShutdown);

	}

	/**
	 * Does nothing before installationNotification supplies a controller; an IOException from the
	 * controller is rethrown as UncheckedIOException.
	 */
	public void shutdown()
	{
		if (controller != null)
		{
			try
			{
				controller.shutdown();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
	}
}
