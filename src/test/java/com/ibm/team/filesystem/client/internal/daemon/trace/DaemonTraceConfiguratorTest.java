/*
 * Pins how DaemonTraceConfigurator turns SCM_TRACE_* environment values and trace.* configuration
 * settings into AutoTracingParams, with a fresh DiscoveryParams and a fixed root folder each time.
 * A null result means tracing is off; otherwise the tests read the log folder, the file and folder
 * sizes and the compression flag. Together they fix the order environment, then configuration,
 * then default, for every setting, and what counts as a malformed value at each level.
 */
package com.ibm.team.filesystem.client.internal.daemon.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.team.filesystem.client.restproxy.Discovery2.AutoTracingParams;
import com.ibm.team.filesystem.client.restproxy.Discovery2.DiscoveryParams;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DaemonTraceConfiguratorTest {

    /**
     * The default log folder is "trace" under this root.
     */
    private static final File ROOT = new File("config");

    private static AutoTracingParams configure(Map<String, String> env, Map<String, String> config) {
        return DaemonTraceConfigurator.configure(new DiscoveryParams(), ROOT, env, config);
    }

    @Test
    void tracingIsOffUnlessSwitchedOnAndTheEnvironmentWins() {
        // Tracing is off when nothing switches it on, and both maps may be null.
        assertNull(configure(Map.of(), Map.of()));
        assertNull(configure(null, null));
        // The environment's "true" outweighs the configuration's "false".
        assertNull(configure(Map.of("SCM_TRACE_DISABLE", "true"), Map.of("trace.disable", "false")));
        // Spaces around the value are accepted, and "T" counts as true.
        assertNull(configure(Map.of(), Map.of("trace.disable", " T ")));
        // "F" and "0" both switch tracing on; with no folder given, the logs go to ROOT/trace.
        assertEquals(new File(ROOT, "trace"), configure(Map.of("SCM_TRACE_DISABLE", "F"), Map.of()).getLogDirectory());
        assertEquals(new File(ROOT, "trace"), configure(Map.of(), Map.of("trace.disable", "0")).getLogDirectory());
    }

    @Test
    void eachSettingComesFromTheEnvironmentThenTheConfigurationThenItsDefault() {
        // The folder and file size come from the environment; the folder size is only in the
        // configuration, so 300 is used; compression is set nowhere and comes out true.
        Map<String, String> env = Map.of("SCM_TRACE_DISABLE", "false", "SCM_TRACE_DIR", "env-dir",
                "SCM_TRACE_MAX_FILE_SIZE", "100");
        Map<String, String> config = Map.of("trace.dir", "config-dir", "trace.file.max_size", "200",
                "trace.dir.max_size", "300");
        AutoTracingParams p = configure(env, config);
        assertEquals(new File("env-dir"), p.getLogDirectory());
        assertEquals(100, p.getMaxSizeForLog());
        assertEquals(300, p.getMaxSizeOfRotatedLogs());
        assertEquals(true, p.getCompressRotatedLogs());

        // Upper-case "FALSE" turns compression off, and with no environment folder or file size,
        // the configuration's values apply.
        p = configure(Map.of("SCM_TRACE_DISABLE", "false", "SCM_TRACE_COMPRESS", "FALSE"), config);
        assertEquals(new File("config-dir"), p.getLogDirectory());
        assertEquals(200, p.getMaxSizeForLog());
        assertEquals(false, p.getCompressRotatedLogs());

        // With an empty configuration, both sizes take the class's default constants.
        p = configure(Map.of("SCM_TRACE_DISABLE", "false"), Map.of());
        assertEquals(DaemonTraceConfigurator.DEFAULT_MAX_TRACE_FILE_SIZE, p.getMaxSizeForLog());
        assertEquals(DaemonTraceConfigurator.DEFAULT_MAX_TRACE_DIR_SIZE, p.getMaxSizeOfRotatedLogs());
    }

    @Test
    void aMalformedEnvironmentValueFallsToTheConfigurationAndAMalformedSettingToTheDefault() {
        // "yes" is not taken as a boolean, so the configuration's "false" decides; "80K" is
        // refused, so the configuration's 500 applies; "3000000000" and then "2M" are both
        // refused, so the folder size falls to its default; "no" and "off" are both refused, so
        // compression takes its default.
        AutoTracingParams p = configure(
                Map.of("SCM_TRACE_DISABLE", "yes", "SCM_TRACE_MAX_FILE_SIZE", "80K", "SCM_TRACE_MAX_DIR_SIZE", "3000000000",
                        "SCM_TRACE_COMPRESS", "no"),
                Map.of("trace.disable", "false", "trace.file.max_size", "500", "trace.dir.max_size", "2M",
                        "trace.file.compress", "off"));
        assertEquals(500, p.getMaxSizeForLog());
        assertEquals(DaemonTraceConfigurator.DEFAULT_MAX_TRACE_DIR_SIZE, p.getMaxSizeOfRotatedLogs());
        assertEquals(DaemonTraceConfigurator.DEFAULT_TRACE_COMPRESS, p.getCompressRotatedLogs());
        // When both values are malformed, tracing stays off.
        assertNull(configure(Map.of("SCM_TRACE_DISABLE", "yes"), Map.of("trace.disable", "maybe")));
    }
}
