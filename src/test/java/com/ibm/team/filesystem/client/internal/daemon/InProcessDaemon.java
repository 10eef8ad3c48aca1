/*
 * Runs an FSDaemon on a pool thread of the test JVM and lets tests send raw HTTP to it over
 * loopback. The constructor starts the extension registry, gives the daemon a registry on the
 * given config folder, then waits up to 20 seconds for the daemon's initialized event or for start
 * to return; it goes on either way once that time has passed. exchange and get open a fresh socket
 * to the daemon's port on each call. stopAndWait, or close while start is still running, stops the
 * daemon and collects the exit code that start returned.
 */
package com.ibm.team.filesystem.client.internal.daemon;

import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;
import com.ibm.team.filesystem.client.restproxy.DaemonRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test fixture: an FSDaemon run on a thread of the test JVM, and raw HTTP exchanges with it.
 */
public class InProcessDaemon implements AutoCloseable {

    public final FSDaemon daemon = new FSDaemon();
    /**
     * Completes with the value daemon.start returns, which stopAndWait hands back as the exit
     * code; an IOException from start makes it fail with a wrapping RuntimeException.
     */
    private final CompletableFuture<Integer> run;

    public InProcessDaemon(File config) throws Exception {
        launcher.Host.startRegistry();
        daemon.setDaemonRegistry(new DaemonRegistry(config));
        CountDownLatch started = new CountDownLatch(1);
        // The latch opens at the first initialized event the daemon fires.
        daemon.addListener((ILightweightEvent e) -> {
            if (e instanceof FSDaemon.IInitializedEvent) {
                started.countDown();
            }
        });
        // start blocks until the daemon stops, so it runs on the common ForkJoinPool and the
        // constructor stays free to wait on the latch.
        run = CompletableFuture.supplyAsync(() -> {
            try {
                return daemon.start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                // Counting down when start returns or throws keeps the constructor from waiting
                // the full 20 seconds for a daemon that never initialized.
                started.countDown();
            }
        });
        // The boolean result is ignored, so after 20 seconds the constructor returns even if the
        // daemon is not up.
        started.await(20, TimeUnit.SECONDS);
    }

    public String key() {
        return daemon.getKey();
    }

    /** Sends the text as is and returns all that comes back until the server closes or goes quiet. */
    public String exchange(String request) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), daemon.getPort())) {
            // With a 3-second read timeout, a server that keeps the connection open ends the loop
            // below with a SocketTimeoutException instead of blocking forever.
            s.setSoTimeout(3000);
            // ISO-8859-1 turns each char below 256 into exactly one byte, so the request goes out
            // byte for byte; the reply is decoded as UTF-8.
            s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = in.read(buf)) != -1;) {
                    got.write(buf, 0, n);
                }
            } catch (SocketTimeoutException e) {
                // The "<open>" marker lets tests tell a reply the server closed from one it left
                // open.
                got.write("<open>".getBytes(StandardCharsets.ISO_8859_1));
            }
            return got.toString(StandardCharsets.UTF_8);
        }
    }

    public String get(String path, String... headers) throws IOException {
        // Each extra header must end in CRLF; Connection: close makes the server end the
        // connection after its reply, so exchange returns without hitting its timeout.
        return exchange("GET /" + path + " HTTP/1.1\r\nX-Secret-Key: " + key() + "\r\n" + String.join("", headers)
                + "Connection: close\r\n\r\n");
    }

    /** Stops the daemon and returns its exit code. */
    public int stopAndWait() throws Exception {
        daemon.stop();
        // Waits at most 20 seconds; an IOException thrown by start surfaces here as an
        // ExecutionException.
        return run.get(20, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        // Once start has returned, close does nothing, so calling it after stopAndWait does not
        // stop the daemon twice.
        if (!run.isDone()) {
            stopAndWait();
        }
    }
}
