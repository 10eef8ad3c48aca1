package com.ibm.team.filesystem.client.internal.rest;

import com.ibm.team.filesystem.client.daemon.events.ConnectionEvent;
import com.ibm.team.filesystem.client.daemon.events.IConnectionEvent;
import com.ibm.team.filesystem.client.daemon.events.IHttpServerEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job that shuts the backend down through the connected client once the deadline from setTimeout
 * has passed and the client agrees. Connection events cancel it, and only a close restarts it.
 */
public class InactivityTimingJob extends Job implements ILightweightEventListener<IHttpServerEvent>
{

	/**
	 * -1 means no deadline, and attemptShutdown then does nothing. Otherwise this holds the
	 * absolute wall-clock time in milliseconds.
	 */
	private volatile long		             timeToDie			= -1;
	private volatile long		             timeout			= -1;

	private LifecycleRestClient	             controller;

	public InactivityTimingJob()
	{
		super("Inactivity timer");
	}

	private void reschedule()
	{
		// Example: with the deadline 10000 ms ahead, the job runs in 10000 ms. With the deadline
		// already past, it waits one full timeout before trying again.
		long tillTimeToDie = timeToDie - System.currentTimeMillis();
		if (tillTimeToDie < 0)
			// The next timeout period has already elapsed. Perform a full timeout on the next iteration
			schedule(timeout);
		else
			// Reschedule against the currently known time
			schedule(tillTimeToDie);
	}

	protected IStatus run(IProgressMonitor monitor)
	{
		attemptShutdown();
		reschedule();
		return Status.OK_STATUS;
	}

	public void setTimeout(long millisOfInactivityBeforeShutdown)
	{
		timeout = millisOfInactivityBeforeShutdown;
		if (millisOfInactivityBeforeShutdown == -1)
			timeToDie = -1;
		else
			timeToDie = System.currentTimeMillis() + millisOfInactivityBeforeShutdown;
	}

	void connect(LifecycleRestClient controller)
	{
		this.controller = controller;
	}

	@Override
	public void handleEvent(IHttpServerEvent e)
	{
		// Only interested in connect / disconnect events
		if (!(e instanceof ConnectionEvent))
			return;

		ConnectionEvent event = (ConnectionEvent) e;

		// We must cancel a scheduled job before revisiting its schedule
		cancel();

		// Any other connection event leaves the job cancelled, so no shutdown is attempted until a
		// later close reschedules it.
		if (event.getType().equals(IConnectionEvent.Type.CLOSED) && timeout >= 0)
		{
			// Somebody disconnected who was holding a connection. Start the timer anew
			reschedule();
		}
	}

	public void attemptShutdown()
	{
		if (timeToDie == -1)
			return;

		// Shutting down needs both a passed deadline and the controller's consent. If either is
		// missing, run reschedules and tries again.
		if (timeToDie < System.currentTimeMillis() && controller.mayShutdownDueToInactivityTimeout())
			controller.shutdown();
	}
}
