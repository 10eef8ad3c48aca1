/*
 * Drives HttpProgressReporter directly, with a fake channel and a fake response. The fake channel
 * records each queued ProgressNotificationParm as "key progress [cancelled]". The fake response
 * reports a client connection state that the tests switch. The tests pin which updates are sent:
 * updates within the reporter's delay are dropped unless resetDelay came first, cancellation is
 * sent at once, and progress is a clamped percentage of the task.
 */
package com.ibm.team.filesystem.client.restproxy.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HttpProgressReporterTest {

    /** what the reporter queued, as "key progress [cancelled]" */
    private final List<String> sent = new ArrayList<String>();

    /**
     * Read by the fake response; setting it to false mimics the client going away.
     */
    private boolean clientConnected = true;

    private final IServerNotificationChannel channel = new IServerNotificationChannel() {
        @Override
        public void queueNotification(String key, String type, IParameterWrapper parm) {
            ProgressNotificationParm p = (ProgressNotificationParm) parm;
            sent.add(key + " " + p.progress + (p.cancelled ? " cancelled" : ""));
        }

        @Override
        public void manage(HttpRequest request, HttpResponse response) {
        }

        @Override
        public boolean isLastPendingNotification(String key) {
            return false;
        }

        @Override
        public void addListener(ILightweightEventListener<? super NotificationEvent> l) {
        }

        @Override
        public void removeListener(ILightweightEventListener<? super NotificationEvent> l) {
        }

        @Override
        public FSDaemon getFSDaemon() {
            return null;
        }
    };

    private final HttpProgressReporter reporter = new HttpProgressReporter("k", channel,
            new HttpResponse(null, null, null, null, null) {
                @Override
                public boolean isClientConnected() {
                    return clientConnected;
                }
            });

    @Test
    void updatesWithinTheDelayAreDroppedButCancellationIsSentAtOnce() {
        reporter.beginTask("task", 10);
        reporter.worked(2);
        reporter.subTask("sub");
        reporter.resetDelay();
        reporter.worked(3);
        reporter.worked(1);
        reporter.setCanceled(true);
        reporter.finish();
        reporter.resetDelay();
        reporter.worked(1);
        reporter.setCanceled(true);
        // beginTask sends 0. worked(2) and the sub task fall within the delay and are dropped.
        // After resetDelay, 5 of 10 gives 50. The next worked(1) is dropped, but cancelling sends
        // 60 at once. After finish, nothing more is sent even after resetDelay.
        assertEquals(List.of("k 0.0", "k 50.0", "k 60.0 cancelled"), sent);
    }

    @Test
    void closedClientConnectionCancelsUntilFinished() {
        reporter.beginTask("task", 10);
        assertFalse(reporter.isCanceled());
        clientConnected = false;
        // A lost client connection makes isCanceled true and sends a cancelled update with the
        // current progress.
        assertTrue(reporter.isCanceled());
        assertEquals(List.of("k 0.0", "k 0.0 cancelled"), sent);

        HttpProgressReporter finished = new HttpProgressReporter("f", channel, new HttpResponse(null, null, null, null, null) {
            @Override
            public boolean isClientConnected() {
                return false;
            }
        });
        // Once the reporter is finished, a disconnected client no longer counts as cancellation.
        finished.finish();
        assertFalse(finished.isCanceled());
    }

    @Test
    void progressIsClampedToTheTask() {
        reporter.beginTask("task", 4);
        reporter.resetDelay();
        reporter.worked(9);
        reporter.resetDelay();
        reporter.internalWorked(-20);
        reporter.resetDelay();
        reporter.internalWorked(1);
        reporter.resetDelay();
        reporter.beginTask("unknown", -1);
        // The running total is clamped, not only the report. With a task of 4, worked(9) is held
        // as 4 and reported as 100. Subtracting 20 gives 0, and adding 1 gives 1 of 4, which is
        // 25. A task of unknown size (-1) reports 100.
        assertEquals(List.of("k 0.0", "k 100.0", "k 0.0", "k 25.0", "k 100.0"), sent);
    }
}
