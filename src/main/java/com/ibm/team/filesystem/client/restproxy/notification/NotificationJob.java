package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.daemon.OrderlyShutdownNotification;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;

/**
 * System job that holds a long-lived GET open and reads notifications until disconnect or orderly
 * shutdown. It reschedules itself whenever an open stream ends.
 */
public class NotificationJob extends Job {
    private static String PLUGIN_ID = "com.ibm.team.filesystem.client.daemon";
    private final Log log = LoggingHelper.getLog(NotificationJob.class);
    private final ClientNotificationChannel channel;
    private final NotificationMarshaller marshaller = new NotificationMarshaller();
    private final String uri;
    private final String key;
    private final Object waitLock = new Object();

    private boolean isConnected = false;
    /**
     * Volatile because run() and readNotification() read it outside waitLock.
     */
    private volatile boolean shouldShutdown = false;
    private HttpRequestBase request;

    public NotificationJob(String name, String key, ClientNotificationChannel channel, String uri) {
        super(name);
        this.channel = channel;
        this.uri = uri;
        this.key = key;

        /* signal waiting connection that it is now not connected */
        addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                // Wakes connect() waiters when the job ends without connecting, so they re-check
                // the job state and return.
                synchronized (waitLock) {
                    waitLock.notifyAll();
                }
            }
        });

        setSystem(true);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // A disconnect() before the job starts skips the request entirely.
        if (shouldShutdown)
            return Status.OK_STATUS;

        HttpGet get = new HttpGet();
        // Published under waitLock so that disconnect() can abort the request in progress.
        synchronized (waitLock) {
            request = get;
        }
        try {
            get.setURI(new URI(uri));
        } catch (URISyntaxException uriex) {
            log.error("Unable to set URI: " + uri, uriex);
            return new Status(IStatus.ERROR, PLUGIN_ID, "Could not generate URI " + uri, uriex);
        }catch(java.lang.NullPointerException npe){
        	log.error("Unable to set URI: " + uri, npe);
            return new Status(IStatus.ERROR, PLUGIN_ID, "Could not generate URI " + uri, npe);
        }
        get.addHeader("X-Secret-Key", key);
        // Every path after this call must reach endRequest(): the shutdown return below, or the
        // outer finally.
        channel.getClient().beginRequest();
        // Just in case the client isShutdown changes since this job was scheduled.
        if (channel.getClient().isShutdown()) {
            channel.getClient().endRequest();
            return Status.OK_STATUS;
        }
        if (isTraceEnabled()) {
            trace(NLS.bind("{0} is issuing request {1}.", this,  get));
        }

        try (CloseableHttpResponse response = channel.getClient().executeRequest(get)) {

            InputStream in = response.getEntity().getContent();

            // connect() is released only once the response stream is open.
            synchronized (waitLock) {
                isConnected = true;
                waitLock.notifyAll();
            }
            try {
                while (readNotification(in)) {
                }
            } finally {
                /* signal waiting connection that it is now not connected */
                synchronized (waitLock) {
                    isConnected = false;
                    // Any end of the read loop reconnects, unless a shutdown was requested.
                    // Failures before the stream opened return an error status without
                    // rescheduling.
                    if (!shouldShutdown)
                        schedule();
                }

                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        } catch (HttpResponseException hrex) {
            log.error("Problem during get: " + uri, hrex);
            return new Status(IStatus.ERROR, PLUGIN_ID, "Could execute get: " + uri, hrex);
        } catch (IOException ioex) {
            log.error("Problem during get: " + uri, ioex);
            return new Status(IStatus.ERROR, PLUGIN_ID, "Could execute get: " + uri, ioex);
        } catch (RuntimeException rte) {
            log.error("Problem during get: " + uri, rte);
            return new Status(IStatus.ERROR, PLUGIN_ID, "Could execute get: " + uri, rte);
        } finally {
            try {
                if (isTraceEnabled()) {
                    trace(NLS.bind("{0} is releasing connection for request {1}.", this,  get));
                }
                // endRequest() sits in a nested finally so it still runs if releasing the
                // connection throws.
                get.releaseConnection();
            } finally {
                channel.getClient().endRequest();
            }
        }

        return Status.OK_STATUS;
    }

    /**
     * Read and process one notification.
     * 
     * @param in
     *            stream containing a marshaled notification
     * @return true if we should read another notification
     */
    public boolean readNotification(InputStream in) throws IOException {
        if (isTraceEnabled()) {
            trace(NLS.bind("{0} is reading a notification", this));
        }
        Notification<?> notification;
        try {
            notification = marshaller.read(in, channel);
        } catch (RestMessageException rmfge) {
            log.error("Exception deserializing", rmfge);
            /*
             * recoverable messages are skipped and reading continues.
             */
            return rmfge.isRecoverable() ? !shouldShutdown : false;
        } catch (SocketException se) {
            /* assume disconnect, client severed connection */
            return false;
        } catch (IOException ioe) {
            return false;
        }

        /*
         * we could have been disconnected while blocked on read
         */
        if (notification == null) {
            if (isTraceEnabled()) {
                trace(NLS.bind("{0} is issuing a reconnect due to a missing notification.", this, notification ));
            }
            return false;
        }

        if (isTraceEnabled()) {
            trace(NLS.bind("{0} read notification {1}", this, notification ));
        }
        // Both the key and the type must match for this to count as an orderly shutdown.
        if(OrderlyShutdownNotification.KEY.equals(notification.getKey()) && OrderlyShutdownNotification.TYPE.equals(notification.getType())) {
            if (isTraceEnabled()) {
                trace(NLS.bind("{0} has recieved a shutdown request.", this));
            }
            shouldShutdown = true;
        }
        
        // The shutdown notification is still delivered to the channel before reading stops.
        channel.notificationReceived(notification);

        return !shouldShutdown;
    }

    /**
     * Use this call to ensure that the connection is established before continuing. Returns once
     * the connection is established, an orderly shutdown has been requested through the server,
     * {@link #disconnect} has been issued, or the job is no longer scheduled or running.
     */
    public void connect() {
        if (isTraceEnabled()) {
            trace(NLS.bind("Connection request received for {0}", this));
        }
        synchronized (waitLock) {
            // Clears any earlier disconnect so the rescheduled job actually connects.
            shouldShutdown = false;
            schedule();
            try {
                while (!isConnected && !shouldShutdown) {
                    /* check state last in case we jumped the queue */
                    if (getState() != Job.NONE) {
                        if (isTraceEnabled()) {
                            trace(NLS.bind("{0} is waiting to be connected", this));
                        }
                        // Releases waitLock while waiting. run() connecting, the job ending, and
                        // disconnect() all wake this wait.
                        waitLock.wait();
                    } else {
                        // State NONE means the job ended without connecting, so this returns
                        // unconnected.
                        break;
                    }
                }
            } catch (InterruptedException ignore) {
                // ok to ignore, but log for our records
                log.info("Unexpected interrupt", ignore);
            }
        }
        if (isTraceEnabled()) {
            trace(NLS.bind("{0} is connected", this));
        }
    }

    /**
     * Stops the run loop at the next safe opportunity
     */
    public void disconnect() {
        if (isTraceEnabled()) {
            trace(NLS.bind("{0} is disconnecting", this));
        }
        synchronized (waitLock) {
            // Set before the abort so that run() sees it and does not reschedule.
            shouldShutdown = true;
            if (request != null) {
                if (isTraceEnabled()) {
                    trace(NLS.bind("{0} is aborting request {1}.", this,  this.request));
                }
                // Aborting unblocks a read in run(), which ends the read loop. The job counts as
                // unconnected from here, so that a connect() before that loop ends waits for
                // the next request to open.
                request.abort();
                isConnected = false;
            }
            waitLock.notifyAll();
        }
        if (isTraceEnabled()) {
            trace(NLS.bind("{0} is disconnected", this));
        }
    }

    private boolean isTraceEnabled() {
        if(log != null && log.isTraceEnabled()) {
            return true;
        }
        return false;
    }

    private void trace(String message) {
        if(log != null) {
            LoggingHelper.logWithThread(log, message);
        }
    }
}
