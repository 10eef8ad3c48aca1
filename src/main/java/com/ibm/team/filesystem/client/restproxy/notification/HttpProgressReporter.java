/*
 * Relays Eclipse progress-monitor calls for a server-side operation to a client, as progress
 * notifications queued on a notification channel under the operation's key. Each state change
 * (task, subtask, work, blocked status, cancel) goes through notifyClient. notifyClient sends at
 * most once per DELAY_MS unless forced, and sends nothing once finish has been called.
 * marshalProgress turns the work, clamped to 0..totalWork, into a percentage. isCanceled also
 * cancels when it finds the HTTP client disconnected, so a dropped client socket cancels the
 * operation. The monitor methods are synchronized on the instance and share this progress state.
 */
package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.filesystem.client.restproxy.ProgressRestParticipant;
import com.ibm.team.repository.common.LogFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitorWithBlocking;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public class HttpProgressReporter implements IProgressMonitorWithBlocking {

    /**
     * Minimum gap in milliseconds between two unforced notifications.
     */
    public final static long DELAY_MS = 100L;

    /*
     * note, underlying HTTP connection may be lost when the client closes their socket, this
     * should cause operations in progress to be cancelled.
     */
    protected HttpResponse response;

    protected IStatus blockedStatus;
    protected String taskName;
    protected String subTask;
    protected double totalWork;
    /**
     * Kept as a double so that fractional amounts passed to internalWorked accumulate.
     */
    protected double worked;
    protected long lastNotifyTime;
    protected boolean cancelled;
    protected boolean finished;

    protected final IServerNotificationChannel notifier;
    protected final String key;

    private Log log;
    
    public HttpProgressReporter(String key, IServerNotificationChannel notifier, HttpResponse resp) {
        this.key = key;
        this.notifier = notifier;
        this.response = resp;

        /*
         * initialize notify time in order to force an immediate notification
         */
        lastNotifyTime = -DELAY_MS;
        // Trace output goes to ProgressRestParticipant's logger, while notifyClient logs errors
        // through a separate logger.
        log = LoggingHelper.getLog(ProgressRestParticipant.class);
        
        // The response must be non-null here when tracing is on, and always for isCanceled, which
        // dereferences it.
        if(isTraceEnabled()) {
        	trace(NLS.bind("{0} created for {1}.", this, this.response.getHttpConnection()));
        }
    }

    public synchronized void finish() {
        if(isTraceEnabled()) {
        	trace(NLS.bind("Finish received for {0}.", this));
        }
        // Once set, notifyClient returns early, and isCanceled stops inferring a cancel from a
        // closed connection.
        finished = true;
    }

    @Override
    public synchronized void clearBlocked() {
        blockedStatus = null;
        notifyClient();
    }

    @Override
    public synchronized void setBlocked(IStatus reason) {
        blockedStatus = reason;
        notifyClient();
    }

    @Override
    public synchronized void beginTask(String name, int totalWork) {
        taskName = name;
        // A negative total is stored as 0, which marshalProgress reports as 100%.
        if (totalWork < 0)
            this.totalWork = 0;
        else
            this.totalWork = totalWork;

        notifyClient();
    }

    @Override
    public synchronized void done() {
        // Sends no notification, so the client sees the completed value only on a later forced or
        // unthrottled update.
        worked = totalWork;
    }

    public synchronized void internalWorked(double work) {
        worked += work;

        // Example: with totalWork 10 and worked 8, internalWorked(5) gives 13, which is clamped to
        // 10.
        if (worked < 0)
            worked = 0;
        else if (worked > totalWork)
            worked = totalWork;

        notifyClient();
    }

    @Override
    public synchronized boolean isCanceled() {
        // A cancel is inferred only while neither cancelled nor finished is set, and it goes
        // through setCanceled so the client hears of it at once.
        if (!cancelled && !finished && !response.isClientConnected()) {
            if(isTraceEnabled()) {
            	trace(NLS.bind("Issuing cancel of {0} because connection {1} is closed.", this, response.getHttpConnection()));
            }
            setCanceled(true);
        }
        return cancelled;
    }

    public synchronized void setCanceled(boolean value) {
        // setCanceled(false) does nothing, so a cancellation can never be cleared.
        if (value) {
            if(isTraceEnabled()) {
            	trace(NLS.bind("Setting cancel of {0} and notifying client.", this));
            }
            cancelled = true;
            /* force immediate notification (bypass delay) */
            notifyClient(true);
        }
    }

    @Override
    public synchronized void setTaskName(String name) {
        taskName = name;

        notifyClient();
    }

    @Override
    public synchronized void subTask(String name) {
        subTask = name;

        notifyClient();
    }

    @Override
    public synchronized void worked(int work) {
        internalWorked(work);
    }

    /*
     * convenience method used in situations where monitor is being used but we do not wish to
     * force an immediate update to the client. Default is to restrict updates per DELAY_MS
     * milliseconds.
     */
    protected void notifyClient() {
        notifyClient(false);
    }

    /*
     * call method to handle updating client progress
     */
    protected void notifyClient(boolean force) {
        if (finished)
            return;

        long curTime = System.currentTimeMillis();
        // Example: with lastNotifyTime 1000 and curTime 1050, 1100 > 1050, so the update is
        // skipped. The initial -DELAY_MS gives 0, which lets the first update through.
        if (!force && lastNotifyTime + DELAY_MS > curTime)
            return;

        try {
            marshalProgress();
            // The time is recorded only after a successful queue, so a failed send does not delay
            // the next attempt.
            lastNotifyTime = curTime;
        } catch (IOException ioex) {
        	LogFactory.getLog(HttpProgressReporter.class.getName()).error("Failed to update status", ioex);
        }
    }

    protected void marshalProgress() throws UnsupportedEncodingException {
        // Example: worked 3 of totalWork 12 gives 25.0. A zero total always reports 100.
        final double progress = (totalWork == 0.0) ? 100.0 : ((worked * 100.0) / totalWork);

        notifier.queueNotification(key, ProgressNotificationParm.TYPE,
                new ProgressNotificationParm(taskName, subTask, progress, cancelled));
    }

    /*
     * clears the mark indicating that a notification has just been sent
     */
    public void resetDelay() {
        // 0 + DELAY_MS is below any current time, so the next unforced notification is sent.
        lastNotifyTime = 0;
    }
    
    private boolean isTraceEnabled() {
        // A null log counts as tracing disabled.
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
