/*
 * Traces one call from start to finish: resolves the test login service through Discovery2, which
 * may start a daemon that logs to a file in the temp folder, makes a single login, shuts the
 * daemon down and reads the log. The test checks the header line, that the distinct line types
 * first appear in the order of one request's life, and that the parameters are written with the
 * password redacted while the reply is traced.
 */
package com.ibm.team.filesystem.client.internal.daemon.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.restproxy.DaemonRegistry;
import com.ibm.team.filesystem.client.restproxy.Discovery2;
import com.ibm.team.filesystem.client.restproxy.Discovery2.DiscoveryParams;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequestTraceTest {

    /**
     * Matches one trace line: time stamp, then the type as group 1, the port as group 2 (possibly
     * negative), then the description.
     */
    private static final Pattern LINE = Pattern.compile("\\d{4}/\\w{3}/\\d\\d [\\d:.]+ - ([A-Z_ ]+) - (-?\\d+) - .*");

    @TempDir
    Path tmp;

    @BeforeAll
    static void registry() throws Exception {
        // The login service has to be in the extension registry before Discovery2 can resolve it.
        TraceTestService.install();
    }

    @Test
    void inProcessDaemonWritesEveryStepOfARequestToItsLogFile() throws Exception {
        File log = tmp.resolve("daemon.log").toFile();
        ILoginRestClient client = Discovery2.RESOLVER.resolve(new DiscoveryParams()
                .setInterface(ILoginRestClient.class).setAllowStart(true).setLogFile(log)
                .setDaemonRegistry(new DaemonRegistry(tmp.resolve("config").toFile())), new NullProgressMonitor());
        try {
            assertEquals("welcome alice", client.postLogin(TraceTestService.login("alice", "s3cret")));
        } finally {
            // Shutting down in finally keeps a failed call from leaving the daemon running for
            // later tests.
            Discovery2.RESOLVER.find(client).shutdown();
        }

        // the connection's close event may be fired just after the daemon's thread has ended
        for (int i = 0; i < 100 && !Files.readString(log.toPath()).contains(" - DISCONNECT - "); i++) {
            // Polls up to 100 times at 50 ms, about five seconds, for the late DISCONNECT line.
            Thread.sleep(50);
        }
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals("# Time - Type - Port - Description", lines.get(0));
        List<String> types = new ArrayList<String>();
        for (String line : lines) {
            Matcher m = LINE.matcher(line);
            // Keeping only the first appearance of each type records the order in which the types
            // first show up; continuation lines such as the parameter fields don't match and are
            // skipped.
            if (m.matches() && !types.contains(m.group(1))) {
                types.add(m.group(1));
            }
        }
        assertEquals(List.of("START_LISTENING", "CONNECT", "REQUEST", "JSON_REQUEST", "JSON_RESPONSE", "RESPONSE",
                "DISCONNECT"), types);
        String text = String.join("\n", lines);
        // Parameter fields are written as tab-indented lines, and the TracerObscure annotation on
        // LoginParam puts {redacted} in place of the password; the next assertion checks that the
        // secret appears nowhere in the file.
        assertTrue(text.contains("\tuser = alice\n\tpassword = {redacted}"), text);
        assertFalse(text.contains("s3cret"), text);
        assertTrue(text.contains("welcome alice"), text);
    }
}
