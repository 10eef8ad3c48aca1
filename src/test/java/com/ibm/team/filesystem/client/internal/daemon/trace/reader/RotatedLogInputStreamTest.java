/*
 * Checks that RotatedLogInputStream, fed a trace folder through FolderLogDirectory, reads the
 * rotated gzipped files and the current plain file back as one text in the order they were
 * written. A daemon started through Discovery2 traces to 400-byte files with compression on;
 * twelve logins with users user0 to user11 spread over several files. The test expects the user
 * names back in call order, and the START_LISTENING line before the first login.
 */
package com.ibm.team.filesystem.client.internal.daemon.trace.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.internal.daemon.trace.ILoginRestClient;
import com.ibm.team.filesystem.client.internal.daemon.trace.TraceTestService;
import com.ibm.team.filesystem.client.restproxy.DaemonRegistry;
import com.ibm.team.filesystem.client.restproxy.Discovery2;
import com.ibm.team.filesystem.client.restproxy.Discovery2.AutoTracingParams;
import com.ibm.team.filesystem.client.restproxy.Discovery2.DiscoveryParams;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RotatedLogInputStreamTest {

    @TempDir
    Path tmp;

    @Test
    void rotatedAndGzippedTraceFilesReadBackAsOneStreamInTimeOrder() throws Exception {
        // The login service has to be registered before Discovery2 resolves it.
        TraceTestService.install();
        File traces = tmp.resolve("trace").toFile();
        ILoginRestClient client = Discovery2.RESOLVER.resolve(new DiscoveryParams()
                .setInterface(ILoginRestClient.class).setAllowStart(true)
                .setAutoTraceParams(new AutoTracingParams(traces, 400, 1000 * 1000, true))
                .setDaemonRegistry(new DaemonRegistry(tmp.resolve("config").toFile())), new NullProgressMonitor());
        try {
            for (int i = 0; i < 12; i++) {
                client.postLogin(TraceTestService.login("user" + i, "pw"));
            }
        } finally {
            Discovery2.RESOLVER.find(client).shutdown();
        }
        String[] gzipped = traces.list((dir, name) -> name.endsWith(".log.gz"));
        // At least three gzipped rotated files plus the single plain file still being written.
        assertTrue(gzipped.length >= 3 && traces.list().length == gzipped.length + 1, String.join(", ", traces.list()));

        String all = FolderLogDirectory.readAll(traces);
        List<String> users = new ArrayList<String>();
        // Each login writes a tab-indented "user = userN" parameter line.
        Matcher m = Pattern.compile("\tuser = (user\\d+)").matcher(all);
        while (m.find()) {
            users.add(m.group(1));
        }
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < 12; i++) {
            expected.add("user" + i);
        }
        assertEquals(expected, users);
        // START_LISTENING is written when the daemon starts, so finding it before the first login
        // shows that the oldest file is read first.
        assertTrue(all.indexOf("START_LISTENING") < all.indexOf("user = user0"), all);
    }
}
