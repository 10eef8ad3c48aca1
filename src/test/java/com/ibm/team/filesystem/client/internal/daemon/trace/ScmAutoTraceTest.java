/*
 * Starts a daemon as a separate process through stubs/scm, with tracing switched on by its
 * environment, then drives it over HTTP with 15 version checks and a shutdown before inspecting
 * the trace folder under the config folder. With 1500-byte files and a 3000-byte folder limit it
 * expects at least two gzipped rotated files plus one uncompressed current file, the oldest file
 * already deleted, and the trace ending with the client's disconnect. Compression is not set in
 * the environment, so it comes from the default.
 */
package com.ibm.team.filesystem.client.internal.daemon.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.internal.daemon.trace.reader.FolderLogDirectory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScmAutoTraceTest {

    @TempDir
    Path tmp;

    @Test
    void scmDaemonStartTracesToRotatingGzippedFilesInItsConfigFolder() throws Exception {
        File config = tmp.resolve("config").toFile();
        ProcessBuilder pb = new ProcessBuilder("stubs/scm", "--config", config.getPath(), "daemon", "start");
        Map<String, String> env = pb.environment();
        // Removes any inherited SCM_TRACE_ variables so that only the values set below reach the
        // process.
        env.keySet().removeIf(k -> k.startsWith("SCM_TRACE_"));
        env.put("SCM_TRACE_DISABLE", "false");
        env.put("SCM_TRACE_MAX_FILE_SIZE", "1500");
        env.put("SCM_TRACE_MAX_DIR_SIZE", "3000");
        // stderr is discarded so that no unread pipe can stall the process; stdout is read below.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process scm = pb.start();
        // bounds the wait for its output: a stopped process ends it
        CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(scm::destroyForcibly);
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(scm.getInputStream()));
            String port = null;
            String key = null;
            // Reads stdout until the "Key: " line, taking the port from the "Port: " line on the
            // way.
            while (key == null) {
                String line = out.readLine();
                assertTrue(line != null, "scm printed no key");
                if (line.startsWith("Port: ")) {
                    port = line.substring(6);
                } else if (line.startsWith("Key: ")) {
                    key = line.substring(5);
                }
            }
            String base = "http://127.0.0.1:" + port + "/";
            for (int i = 0; i < 15; i++) {
                // Each call adds request and response lines, so the 15 calls fill the 1500-byte
                // files several times over.
                assertEquals(200, call(base + "service/com.ibm.team.filesystem.client.rest.ILifecycleRestClient/VerifyVersions", "GET", key));
            }
            // The POST to shutdown ends the process, which must exit within 30 seconds.
            assertEquals(200, call(base + "shutdown", "POST", key));
            assertTrue(scm.waitFor(30, TimeUnit.SECONDS));
        } finally {
            scm.destroyForcibly();
        }

        File traces = new File(config, "trace");
        String[] gzipped = traces.list((dir, name) -> name.endsWith(".log.gz"));
        // Exactly one file is not gzipped: the one being written when the daemon stopped.
        assertTrue(gzipped.length >= 2 && traces.list().length == gzipped.length + 1, String.join(", ", traces.list()));
        long rotated = 0;
        for (String name : gzipped) {
            rotated += new File(traces, name).length();
        }
        assertTrue(rotated <= 3000, rotated + " bytes");
        String all = FolderLogDirectory.readAll(traces);
        // START_LISTENING is written first, so its absence shows that the oldest file was deleted.
        assertFalse(all.contains("START_LISTENING"), "the oldest file is deleted");
        assertTrue(all.contains("\"installedVersion\":\"1.0.0\""), all);
        assertTrue(all.contains("REQUEST - ") && all.trim().endsWith("Client disconnected"), all);
    }

    /**
     * HttpURLConnection's getInputStream throws IOException for a status of 400 or more, so a
     * failing call surfaces as an exception rather than as a returned code.
     */
    private static int call(String url, String method, String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Secret-Key", key);
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try {
            c.getInputStream().readAllBytes();
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
