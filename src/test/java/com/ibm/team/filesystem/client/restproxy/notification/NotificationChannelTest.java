/*
 * Starts a daemon through ProgressDaemon for each test and checks that notifications queued by the
 * daemon-side test service reach a listener on the client handle's notification channel. The
 * listener only adds to the blocking queue received, and the tests poll that queue with a timeout,
 * so delivery on another thread is awaited rather than assumed. Before listening, each test
 * registers the text type so the client can decode TextNotification bodies. The last test also
 * watches the job manager to see the client's NotificationJob end after the daemon shuts down.
 */
package com.ibm.team.filesystem.client.restproxy.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.daemon.OrderlyShutdownNotification;
import com.ibm.team.filesystem.client.restproxy.IClientNotificationChannel;
import com.ibm.team.filesystem.client.restproxy.INotificationListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Notifications a daemon-side service queues reach the listeners on the handle's notification
 * channel.
 */
@Timeout(30)
class NotificationChannelTest {

    /**
     * The type name under which the client maps notification bodies to TextNotification.
     */
    private static final String TEXT_TYPE = "test.text";

    @TempDir
    File config;

    /**
     * Filled on the delivering thread and polled by the test thread.
     */
    private final BlockingQueue<Notification<?>> received = new LinkedBlockingQueue<Notification<?>>();

    /** set once the first notification has arrived, before it is handed to the test */
    private volatile boolean anyReceived;

    private final INotificationListener<?> listener = (key, notification) -> {
        anyReceived = true;
        received.add(notification);
    };

    /**
     * Has the daemon-side service queue a TextNotification with the given text under the given
     * key.
     */
    private static void notify(ProgressDaemon daemon, String key, String text) {
        IProgressTestService.StepsParam p = new IProgressTestService.StepsParam();
        p.notifyKey = key;
        p.text = text;
        daemon.service.postNotify(p);
    }

    /**
     * Registers the text type and the listener, and returns the key the channel assigned.
     * Notifications must be queued under that key to reach the listener.
     */
    private String listen(ProgressDaemon daemon) throws KeyInUseException {
        IClientNotificationChannel channel = daemon.handle.getNotificationChannel();
        channel.addType(TEXT_TYPE, IProgressTestService.TextNotification.class);
        return channel.addListener(null, listener, true);
    }

    @Test
    void listenerReceivesNotificationQueuedByService() throws Exception {
        try (ProgressDaemon daemon = new ProgressDaemon(config)) {
            String key = listen(daemon);
            notify(daemon, key, "hello");
            Notification<?> n = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(n);
            assertEquals(key, n.getKey());
            assertEquals(TEXT_TYPE, n.getType());
            assertEquals("hello", ((IProgressTestService.TextNotification) n.getNotification()).text);
        }
    }

    @Test
    void listenerAddedRightAfterAnotherWasRemovedGetsEveryNotification() throws Exception {
        try (ProgressDaemon daemon = new ProgressDaemon(config)) {
            IClientNotificationChannel channel = daemon.handle.getNotificationChannel();
            for (int i = 0; i < 20; i++) {
                // Removes a fresh registration and registers again at once, 20 times, so a
                // listener added right after a removal is checked each time.
                channel.removeListener(listen(daemon), listener);
                String key = listen(daemon);
                notify(daemon, key, "n" + i);
                Notification<?> n = received.poll(5, TimeUnit.SECONDS);
                assertNotNull(n, "notification " + i);
                assertEquals(key, n.getKey());
                // Removed in every round, so the next round starts with no listener left.
                channel.removeListener(key, listener);
            }
        }
    }

    @Test
    void notificationsQueuedWhileNoChannelIsOpenAreDiscarded() throws Exception {
        final List<NotificationEvent> events = new CopyOnWriteArrayList<NotificationEvent>();
        try (ProgressDaemon daemon = new ProgressDaemon(config)) {
            // Watches the events of the daemon-side channel to see what it queues.
            daemon.handle.getInProcessServer().getNotificationChannel().addListener(e -> events.add(e));
            // No client channel is open yet, so this notification is discarded.
            notify(daemon, "early", "lost");
            // not even queued, so neither sent later nor reported as dropped
            assertEquals(List.of(), events);
            String key = listen(daemon);
            notify(daemon, key, "kept");
            Notification<?> n = received.poll(5, TimeUnit.SECONDS);
            assertEquals("kept", ((IProgressTestService.TextNotification) n.getNotification()).text);
            // Once a client listens, the same kind of call is queued, and the first event reported
            // is a NotificationQueuedEvent.
            assertTrue(events.get(0) instanceof NotificationQueuedEvent);
        }
    }

    @Test
    void daemonShutdownSendsOrderlyShutdownAndJobStopsWithoutReconnecting() throws Exception {
        final List<String> afterShutdown = new CopyOnWriteArrayList<String>();
        final CountDownLatch jobEnded = new CountDownLatch(1);
        // Counts only NotificationJob changes after a notification has arrived, which leaves out
        // the job's start-up scheduling.
        JobChangeAdapter jobs = new JobChangeAdapter() {
            @Override
            public void scheduled(IJobChangeEvent event) {
                if (event.getJob() instanceof NotificationJob && anyReceived)
                    afterShutdown.add("scheduled");
            }

            @Override
            public void done(IJobChangeEvent event) {
                if (event.getJob() instanceof NotificationJob && anyReceived) {
                    afterShutdown.add("done " + event.getResult().getSeverity());
                    jobEnded.countDown();
                }
            }
        };
        ProgressDaemon daemon = new ProgressDaemon(config);
        Job.getJobManager().addJobChangeListener(jobs);
        try {
            // Listens on the fixed key orderlyShutdown instead of letting the channel assign a
            // key.
            daemon.handle.getNotificationChannel().addListener("orderlyShutdown", listener, false);
            // Closing the daemon makes it send the orderly shutdown notification to the open
            // channel.
            daemon.close();
            Notification<?> n = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(n);
            assertEquals("orderlyShutdown", n.getKey());
            assertEquals(OrderlyShutdownNotification.TYPE, n.getType());
            assertTrue(jobEnded.await(5, TimeUnit.SECONDS));
            // a reconnect would be scheduled as the job ends
            Thread.sleep(200);
            // Only the job's end, with status OK, is seen; no "scheduled" entry means the job did
            // not reconnect.
            assertEquals(List.of("done " + IStatus.OK), afterShutdown);
        } finally {
            Job.getJobManager().removeJobChangeListener(jobs);
            // Closes the daemon in finally as well, so it is shut down even if something fails
            // before the first close.
            daemon.close();
        }
    }
}
