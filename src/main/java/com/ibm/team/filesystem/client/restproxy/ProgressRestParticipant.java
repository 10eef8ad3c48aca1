/*
 * Connects local progress monitors passed to a proxied REST call with progress notifications that
 * arrive over the client notification channel. preInvoke registers one NotificationListener per
 * IProgressMonitor argument and records them under the call's CallKey. preRequest sends their
 * channel keys in an X-Request-Progress header, and setSynchronousCallback hands each listener the
 * callback it uses to apply progress. duringInvoke aborts the request when a monitor is canceled,
 * and postInvoke unregisters the listeners and marks the monitors done. Two maps, each guarded by
 * its own lock, index the listeners by call key and by channel key.
 */
package com.ibm.team.filesystem.client.restproxy;

import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.restproxy.notification.ClientNotificationChannel;
import com.ibm.team.filesystem.client.restproxy.notification.KeyInUseException;
import com.ibm.team.filesystem.client.restproxy.notification.Notification;
import com.ibm.team.filesystem.client.restproxy.notification.ProgressNotificationParm;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.http.client.methods.HttpUriRequest;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.osgi.util.NLS;

/**
 * Rest invocation participant used to add progress information to calls.
 */
public class ProgressRestParticipant extends RestInvocationParticipant
{
	/**
	 * Counts the work reported through it, so that remote progress, which is handled as a running
	 * total, can be turned into increments; beginTask fixes the scale at 100 units.
	 */
	protected static class RemoteProgressMonitor extends ProgressMonitorWrapper
	{

		public double	worked;

		
		public RemoteProgressMonitor(IProgressMonitor toWrap)
        {
	        super(toWrap);
	        beginTask("",  100);
        }

		@Override
		public void internalWorked(double work)
		{
			super.internalWorked(work);
			worked += work;
		}
		
		@Override
		public void worked(int work)
		{
			super.worked(work);
			worked += work;
		}
		
		public double getWorked()
		{
			return worked;
		}
	}

	/**
	 * Binds one local monitor to one channel key. The key and the callback are set after
	 * construction, by preInvoke and setSynchronousCallback respectively.
	 */
	private static class NotificationListener implements INotificationListener
	{

		final ClientNotificationChannel	channel;
		final RemoteProgressMonitor				monitor;
		String													key;
		ISynchronousCallback					cb;

		public NotificationListener(ClientNotificationChannel channel, RemoteProgressMonitor monitor)
		{
			this.channel = channel;
			this.monitor = monitor;
		}

		@Override
		public void notificationReceived(String key, Notification notification)
		{
			assert ProgressNotificationParm.TYPE.equals(notification.type);
			final ProgressNotificationParm prog = (ProgressNotificationParm) notification.notification;
			// The monitor update is handed to the callback supplied by setSynchronousCallback
			// rather than applied directly. For example, with 30 already worked, a progress of 45
			// adds 15, and a later 40 adds nothing.
			cb.call(new Runnable()
			{
				public void run()
				{
					// Report only the work not yet seen by the local monitor
					double delta = prog.progress - monitor.getWorked();
					if (delta > 0)
						monitor.internalWorked(delta);
				}
			});
		}

		public void setKey(String key)
		{
			this.key = key;
		}

		public void setCallback(ISynchronousCallback cb)
		{
			this.cb = cb;
		}
	};

	/**
	 * Listeners for each in-flight call, keyed by CallKey. An entry exists from preInvoke until
	 * postInvoke, and only for calls with at least one monitor argument.
	 */
	private Map<CallKey, List<NotificationListener>>	monitors	= new HashMap<CallKey, List<NotificationListener>>();
	/**
	 * The same listeners keyed by their channel key; because postInvoke removes them from here,
	 * done is called at most once per listener.
	 */
	private Map<String, NotificationListener>		listeners	= new HashMap<String, NotificationListener>();
	private Log log = LoggingHelper.getLog(ProgressRestParticipant.class);
	

	@Override
	public void preInvoke(CallKey callKey, Object proxy, Method method, Object[] args)
	{
		super.preInvoke(callKey, proxy, method, args);
		
		// Calls with no arguments, or with no IProgressMonitor argument, get no listeners and no
		// map entry.
		if (args == null)
			return;
		List<IProgressMonitor> currentMonitors = null;

		for (Object arg : args)
			if (arg instanceof IProgressMonitor)
			{
				if (currentMonitors == null)
					currentMonitors = new LinkedList<IProgressMonitor>();
				currentMonitors.add((IProgressMonitor) arg);
			}

		if (currentMonitors == null)
			return;

		final RestInvocationHandler handler = (RestInvocationHandler) Proxy.getInvocationHandler(proxy);
		final ClientNotificationChannel channel = handler.getNotificationChannel();

		final ArrayList<NotificationListener> list = new ArrayList<NotificationListener>(currentMonitors.size());
		
		// The list is published before it is filled, so the other hooks see the same list object
		// that the loop below populates.
		synchronized (monitors)
        {
				monitors.put(callKey, list);
        }
		
		for (final IProgressMonitor monitor : currentMonitors)
		{
			final NotificationListener l = new NotificationListener(channel, new RemoteProgressMonitor(monitor));
			final String key;
			try
            {
	            // The channel returns the key under which this listener is registered; preRequest
	            // later sends that key to the server.
	            key = channel.addListener(null, l, false);
            } 
			catch (KeyInUseException e)
            {
				//Really shouldn't happen
	            throw new IllegalStateException("Key should be safe");
            }
			
			l.setKey(key);
			list.add(l);
			
			synchronized (listeners)
            {
				listeners.put(key, l);
            }
			if (isTraceEnabled())
				trace(NLS.bind("Added progress monitor listener {0} for key {1}.", l, key));
		}
	}

	@Override
	public void preRequest(CallKey key, HttpUriRequest request)
	{
		super.preRequest(key, request);
		synchronized (monitors)
        {
			if (monitors.containsKey(key) == false)
				return;
			// Keys are joined with single spaces; for example, two monitors with keys a and b give
			// the header value "a b".
			final StringBuffer buf = new StringBuffer();
			for (NotificationListener l : monitors.get(key))
			{
				if (buf.length() > 0)
					buf.append(" ");
				buf.append(l.key);
			}
			request.addHeader("X-Request-Progress", buf.toString());
			if (isTraceEnabled())
				trace(NLS.bind("Added request progress header {0} for key {1}", buf, key));
        }
	}
	
	/**
	 * Returns false when the call has no monitors. Otherwise every listener gets the same
	 * callback, which notificationReceived needs before it can apply progress.
	 */
	@Override
	public boolean setSynchronousCallback(CallKey key, HttpUriRequest request, Object proxy, Method method, Object[] args,
			ISynchronousCallback cb)
    {
		List<NotificationListener> listeners;
		synchronized (monitors)
        {
			listeners = monitors.get(key);
        }
		
		if (listeners == null)
		{
			if (isTraceEnabled())
				trace("No monitors for request with key " + key);
			return false;
		}
		for (NotificationListener listener : listeners)
		{
			if (isTraceEnabled())
				trace("Setting callback for listener " + listener);

			listener.setCallback(cb);
		}
		return true;
        
    }
	
	/**
	 * Checked while the request runs: the first canceled monitor aborts the HTTP request and
	 * surfaces as an OperationCanceledException to the caller.
	 */
	@Override
	public void duringInvoke(CallKey key, HttpUriRequest request)
	{
		List<NotificationListener> listeners;
		synchronized (monitors)
		{
			listeners = monitors.get(key);
        }
		for (NotificationListener listener : listeners)
		{
			if (listener.monitor.isCanceled())
			{
				if (isTraceEnabled())
					trace(NLS.bind("Request {0} for listener {1} being aborted due to cancellation.", request, listener));

				request.abort();
				throw new OperationCanceledException("Locally thrown exception due to cancellation.");
			}
		}
	}

	@Override
	public void postInvoke(CallKey key, Object proxy, Method method, Object[] args, Object returnValue, Throwable exception)
	{
		super.postInvoke(key, proxy, method, args, returnValue, exception);
		
		if (isTraceEnabled())
			trace("Operation completed for key " + key);

		List<NotificationListener> listeners;
		synchronized (monitors)
        {
			// The entry is removed before cleanup, so a second postInvoke for the same key finds
			// nothing and returns.
			listeners = monitors.remove(key);
        }
		
		if (listeners == null)
		{
			if (isTraceEnabled())
				trace("No listeners to notify of completion for key " + key);
			return;
		}
		
		final RestInvocationHandler handler = (RestInvocationHandler) Proxy.getInvocationHandler(proxy);
		final ClientNotificationChannel channel = handler.getNotificationChannel();

		
		for (NotificationListener l : listeners)
		{
			if (isTraceEnabled())
				trace("Removing listener " + l);
			
			// Each listener is unregistered from the channel, then dropped from the key map, and
			// its monitor is marked done.
			channel.removeListener(l.key, l);
			
			synchronized (this.listeners)
            {
				final NotificationListener listener = this.listeners.remove(l.key);
				if (listener != null)
				{
					if (isTraceEnabled())
						trace("Done being sent to listener " + listener);

					listener.monitor.done();
				}
            }
		}
	}

	/**
	 * A null log disables tracing, and trace likewise skips logging in that case.
	 */
	private boolean isTraceEnabled()
	{
		if (log != null)
		{
			if (log.isTraceEnabled())
			{
				return true;
			}
		}
		return false;
	}
	
	private void trace(String message)
	{
		if (log != null)
		{
			LoggingHelper.logWithThread(log, message);
		}
	}
	
}
