/*
 * Checks RotatingDaemonTracer, which writes trace events to a folder of log files, moves to a new
 * file once the current one reaches its size, and deletes the oldest once the rotated files pass
 * the folder's size. The events are RegisteredSandboxPseudoEvent lines of about 100 bytes, so file
 * counts and sizes are predictable, and FolderLogDirectory reads the folder back as one text. The
 * last test stalls the writer to fill the tracer's queue and checks the line that reports dropped
 * events.
 */
package com.ibm.team.filesystem.client.internal.daemon.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.internal.daemon.RegisteredSandboxPseudoEvent;
import com.ibm.team.filesystem.client.internal.daemon.trace.reader.FolderLogDirectory;
import com.ibm.team.filesystem.client.restproxy.Discovery2.AutoTracingParams;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RotatingDaemonTracerTest {

    @TempDir
    Path tmp;

    /**
     * Sorted by name; the tests take the last name as the file still being written and treat the
     * rest as rotated files.
     */
    private File[] files() {
        File[] files = tmp.toFile().listFiles();
        Arrays.sort(files);
        return files;
    }

    /** Each line of these events takes about 100 bytes. */
    private static RegisteredSandboxPseudoEvent event(int i) {
        // The zero-padded number, such as "/sandbox/0007/", picks out one event in the output, and
        // the 40 x's bring each line to about 100 bytes.
        return new RegisteredSandboxPseudoEvent(String.format("/sandbox/%04d/%s", i, "x".repeat(40)));
    }

    @Test
    void aFileIsLeftOnceItHasReachedItsSize() throws Exception {
        // 300-byte files and a 1,000,000-byte folder, so files rotate but none are deleted; ten
        // lines of about 100 bytes give at least three files.
        RotatingDaemonTracer tracer = new RotatingDaemonTracer(new AutoTracingParams(tmp.toFile(), 300, 1000 * 1000, false), tmp.toFile());
        for (int i = 0; i < 10; i++) {
            tracer.handleEvent(event(i));
        }
        File[] files = files();
        assertTrue(files.length >= 3, Arrays.toString(files));
        for (int i = 0; i < files.length - 1; i++) {
            assertTrue(files[i].getName().endsWith(".log"), files[i].getName());
            // A file is left only after a line takes it to 300 bytes or more, so each rotated file
            // holds between 300 and 449 bytes.
            assertTrue(files[i].length() >= 300 && files[i].length() < 450, files[i] + ": " + files[i].length());
        }
        String all = FolderLogDirectory.readAll(tmp.toFile());
        for (int i = 0; i < 10; i++) {
            assertTrue(all.contains(String.format("/sandbox/%04d/", i)), all);
        }
    }

    @Test
    void theOldestFilesGoOnceTheFolderPassesItsSize() throws Exception {
        // Rotated files may total only 1000 bytes; 30 lines of about 100 bytes are far more, so
        // the oldest files are deleted, while more than 600 bytes of rotated files must remain.
        RotatingDaemonTracer tracer = new RotatingDaemonTracer(new AutoTracingParams(tmp.toFile(), 300, 1000, false), tmp.toFile());
        for (int i = 0; i < 30; i++) {
            tracer.handleEvent(event(i));
        }
        File[] files = files();
        long rotated = 0;
        for (int i = 0; i < files.length - 1; i++) {
            rotated += files[i].length();
        }
        assertTrue(rotated <= 1000 && rotated > 600, rotated + " bytes in " + Arrays.toString(files));
        String all = FolderLogDirectory.readAll(tmp.toFile());
        // The first event went with the deleted files, while the last one is still present.
        assertFalse(all.contains("/sandbox/0000/"), all);
        assertTrue(all.contains("/sandbox/0029/"), all);

        // a new tracer on the folder applies its own limit at once
        new RotatingDaemonTracer(new AutoTracingParams(tmp.toFile(), 300, 100, true), tmp.toFile());
        // A new tracer with a 100-byte folder limit trims the folder as it is built, before any
        // event, down to a single file.
        assertEquals(1, files().length, Arrays.toString(files()));
    }

    @Test
    void eventsArrivingWhileTheQueueIsFullAreReportedAsDropped() throws Exception {
        // Limits of 1 << 30 bytes keep every line in one file, so the line count below covers all
        // events.
        RotatingDaemonTracer tracer = new RotatingDaemonTracer(new AutoTracingParams(tmp.toFile(), 1 << 30, 1 << 30, false), tmp.toFile());
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // getSandboxPath is called when the event's line is written, so blocking there stalls the
        // tracer's writing while the main thread adds events.
        Thread writer = new Thread(() -> tracer.handleEvent(new RegisteredSandboxPseudoEvent("slow") {
            @Override
            public String getSandboxPath() {
                writing.countDown();
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return "slow";
            }
        }));
        writer.start();
        assertTrue(writing.await(30, TimeUnit.SECONDS));
        // 10007 events arrive while writing is stalled: the queue holds 10000 and the last 7 are
        // dropped.
        for (int i = 0; i < 10000 + 7; i++) {
            tracer.handleEvent(new RegisteredSandboxPseudoEvent("queued"));
        }
        release.countDown();
        writer.join(30000);

        String[] lines = Files.readString(files()[0].toPath()).split("\\R");
        // The header line, the slow event, the 10000 queued events, and finally the note counting
        // the 7 dropped ones.
        assertEquals(1 + 1 + 10000 + 1, lines.length);
        assertEquals("# 7 trace events were dropped because they arrived faster than they could be written",
                lines[lines.length - 1]);
    }
}
