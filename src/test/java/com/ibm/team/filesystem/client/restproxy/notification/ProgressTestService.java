/*
 * Daemon-side implementation of the progress test service. postWork reports progress in steps
 * through the monitor it is given, then records on CANCEL_SEEN whether it ended cancelled.
 * postNotify queues a text notification through the handler saved by installationNotification.
 */
package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.daemon.IServerController;
import com.ibm.team.filesystem.client.daemon.JSONHandler;
import com.ibm.team.filesystem.client.daemon.JSONReceiver;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.core.runtime.IProgressMonitor;

/** Daemon side of {@link IProgressTestService}. */
public class ProgressTestService extends JSONReceiver implements IProgressTestService {

    /** what postWork saw of its monitor's cancellation when it returned */
    public static final BlockingQueue<Boolean> CANCEL_SEEN = new LinkedBlockingQueue<Boolean>();

    private JSONHandler handler;

    @Override
    public void installationNotification(IServerController serverController, JSONHandler jsonHandler) {
        // postNotify uses this handler, so installationNotification must run before it.
        handler = jsonHandler;
    }

    @Override
    public boolean postWork(StepsParam param, IProgressMonitor monitor) {
        monitor.beginTask("work", 100);
        try {
            // Stops early once the monitor is cancelled. Each step reports 100 / steps by integer
            // division: 3 steps report 33 each, 99 of 100 in all. With 0 steps the loop never
            // runs, so the division is never reached.
            for (int i = 0; i < param.steps && !monitor.isCanceled(); i++) {
                Thread.sleep(param.pauseMillis);
                monitor.worked(100 / param.steps);
            }
            // progress travels apart from the response: give the last update time to arrive first
            Thread.sleep(param.pauseMillis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller; the method still calls done and records
            // the cancellation state.
            Thread.currentThread().interrupt();
        }
        monitor.done();
        // Lets the test read, once the call is over, the cancellation state the service saw after
        // done.
        CANCEL_SEEN.add(monitor.isCanceled());
        return monitor.isCanceled();
    }

    @Override
    public void postNotify(StepsParam param) {
        TextNotification n = new TextNotification();
        n.text = param.text;
        handler.getNotificationChannel().queueNotification(param.notifyKey, "test.text", n);
    }
}
