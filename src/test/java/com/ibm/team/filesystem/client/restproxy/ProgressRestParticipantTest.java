/*
 * Checks, against a daemon that ProgressDaemon starts in a temporary config directory, that
 * progress reported by a daemon-side service method arrives at the monitor passed to the proxy
 * call. It also checks that cancelling that monitor ends the call on the client and stops the
 * service. Each test opens its own daemon in try-with-resources. The first test collects into the
 * monitor and asserts only after the daemon is closed; the second test asserts inside the block.
 */
package com.ibm.team.filesystem.client.restproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.restproxy.notification.HttpProgressReporter;
import com.ibm.team.filesystem.client.restproxy.notification.IProgressTestService;
import com.ibm.team.filesystem.client.restproxy.notification.ProgressDaemon;
import com.ibm.team.filesystem.client.restproxy.notification.ProgressTestService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Progress of a daemon-side service method reaches the caller's monitor through the proxy that
 * Discovery2 gives.
 */
@Timeout(30)
class ProgressRestParticipantTest {

    @TempDir
    File config;

    /**
     * Builds the postWork parameter: the 100-unit task is worked in the given number of equal
     * steps, and the service waits pauseMillis before each step.
     */
    private static IProgressTestService.StepsParam steps(int steps, long pauseMillis) {
        IProgressTestService.StepsParam p = new IProgressTestService.StepsParam();
        p.steps = steps;
        p.pauseMillis = pauseMillis;
        return p;
    }

    @Test
    void serverProgressReachesCallersMonitorOnCallingThread() throws Exception {
        // Captured so that the monitor can assert every worked call is delivered on the thread
        // that made the proxy call.
        final Thread caller = Thread.currentThread();
        final List<String> calls = new ArrayList<String>();
        // A one-element array, so that the anonymous monitor can add to a total the test reads
        // afterwards.
        final double[] worked = new double[1];
        NullProgressMonitor monitor = new NullProgressMonitor() {
            @Override
            public void internalWorked(double work) {
                assertEquals(caller, Thread.currentThread());
                worked[0] += work;
                calls.add("worked");
            }

            @Override
            public void done() {
                calls.add("done");
            }
        };
        try (ProgressDaemon daemon = new ProgressDaemon(config)) {
            // steps further apart than the reporter's delay, so each one is sent
            assertFalse(daemon.service.postWork(steps(4, 2 * HttpProgressReporter.DELAY_MS), monitor));
        }
        // Four equal steps of a 100-unit task are 25 each, so the sum must reach the whole task.
        assertEquals(100.0, worked[0], 0.001);
        // Exactly one worked call per step, then done, which shows that no step was dropped or
        // merged.
        assertEquals(List.of("worked", "worked", "worked", "worked", "done"), calls);
    }

    @Test
    void cancellingCallersMonitorAbortsCallAndCancelsServer() throws Exception {
        // CANCEL_SEEN is static and shared across tests, so it is emptied before this test waits
        // on it.
        ProgressTestService.CANCEL_SEEN.clear();
        NullProgressMonitor monitor = new NullProgressMonitor() {
            @Override
            public void internalWorked(double work) {
                // Cancels on the first progress update, so the proxy has to notice the flag and
                // abort the call.
                setCanceled(true);
            }
        };
        try (ProgressDaemon daemon = new ProgressDaemon(config)) {
            // The cancelled call ends in OperationCanceledException instead of returning true.
            assertThrows(OperationCanceledException.class,
                    () -> daemon.service.postWork(steps(50, 2 * HttpProgressReporter.DELAY_MS), monitor));
            // the service stops at its next step, long before its 50 steps are worked
            assertTrue(ProgressTestService.CANCEL_SEEN.poll(5, TimeUnit.SECONDS));
        }
    }
}
