/*
 * Drives the paths of Discovery2.RESOLVER against real daemons: starting one in this JVM, finding
 * a running one by port, sandbox root or any, starting one through the scm stub or a script, and
 * refusing bad parameter sets. A one-time setup starts a plug-in registry and contributes
 * ISlowService at version 1.0.0, so daemons also serve a slow second interface. Each test has its
 * own temp folder, and params gives it one DaemonRegistry there. start records the handle of what
 * it started so stopStarted shuts it down afterwards; the two tests that stop their daemon
 * themselves clear started first.
 */
package com.ibm.team.filesystem.client.restproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.daemon.JSONHandler;
import com.ibm.team.filesystem.client.internal.PlatformDetector;
import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.rest.ILifecycleRestClient;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestAuthenticationException;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestInvocationTimeoutException;
import com.ibm.team.filesystem.common.internal.rest.lifecycle.core.CompatabilityDTO;
import com.ibm.team.repository.client.IStatistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import launcher.Host;

/**
 * Each path of Discovery2 against real daemons, in process and through stubs/scm.
 */
class Discovery2Test {

    /** A service that takes as long as it is asked to, contributed as another plug-in would. */
    public interface ISlowService {
        void postSleep(SleepParam param) throws Exception;
    }

    /**
     * Argument wrapper for postSleep; validate accepts every call.
     */
    public static class SleepParam implements IValidatingParameterWrapper {
        public long millis;

        @Override
        public void validate(String methodName, Object[] args) {
        }
    }

    public static class SlowService implements ISlowService {
        @Override
        public void postSleep(SleepParam param) throws InterruptedException {
            // Thread.sleep rejects a negative value with IllegalArgumentException, which the
            // server-exception test relies on.
            Thread.sleep(param.millis);
        }
    }

    @TempDir
    File dir;

    /**
     * Created on the first params call and reused by later ones in the same test, so every resolve
     * sees one registry folder.
     */
    private DaemonRegistry registry;
    /**
     * Handle of the daemon start resolved; shut down after the test unless the test has stopped it
     * and cleared this field.
     */
    private IDaemonHandle started;

    @BeforeAll
    static void host() throws Exception {
        Host.startRegistry();
        String xml = "<plugin><extension point=\"com.ibm.team.filesystem.client.daemon.restservice\">"
                + "<service id=\"" + ISlowService.class.getCanonicalName() + "\" class=\"" + SlowService.class.getName()
                + "\" version=\"1.0.0\"/></extension></plugin>";
        Host.contribute(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "discovery.tests");
    }

    @AfterEach
    void stopStarted() throws Exception {
        if (started != null) {
            started.shutdown();
        }
    }

    private Discovery2.DiscoveryParams params(Class<?> type) {
        if (registry == null) {
            registry = new DaemonRegistry(new File(dir, "config"));
        }
        // Returns fresh parameters naming only the interface and registry; callers chain the other
        // settings.
        return new Discovery2.DiscoveryParams().setInterface(type).setDaemonRegistry(registry);
    }

    private <T> T start(Discovery2.DiscoveryParams params) throws Exception {
        // Forces allowStart so the resolver may start a daemon, then looks up the handle for the
        // returned proxy so stopStarted can shut it down.
        T proxy = Discovery2.RESOLVER.resolve(params.setAllowStart(true), new NullProgressMonitor());
        started = Discovery2.RESOLVER.find(proxy);
        return proxy;
    }

    static ILifecycleRestClient.ExpectedVersionParam expect(String... idsAndVersions) {
        ILifecycleRestClient.ExpectedVersionParam param = new ILifecycleRestClient.ExpectedVersionParam();
        // Arguments come as id, version pairs; the division rounds down, so 5 arguments give 2
        // services and no arguments give an empty array.
        param.services = new ILifecycleRestClient.ServiceVersionParam[idsAndVersions.length / 2];
        for (int i = 0; i < param.services.length; i++) {
            param.services[i] = new ILifecycleRestClient.ServiceVersionParam();
            param.services[i].interfaceId = idsAndVersions[2 * i];
            param.services[i].expectedVersion = idsAndVersions[2 * i + 1];
        }
        return param;
    }

    @Test
    void inProcessDaemonServesAProxyAndStopsOnShutdown() throws Exception {
        // The CLI launcher type is what isRunningInCLI reports below.
        ILifecycleRestClient client = start(params(ILifecycleRestClient.class)
                .setLauncherType(PlatformDetector.LauncherType.CLI));

        // Asks about three services: the lifecycle one at 1.0.0, the slow one at 2.0.0 while 1.0.0
        // is contributed, and an id no daemon has.
        CompatabilityDTO dto = client.getVerifyVersions(expect(ILifecycleRestClient.class.getName(), "1.0.0",
                ISlowService.class.getCanonicalName(), "2.0.0", "no.such.Service", "1.0.0"));
        // The lifecycle service is compatible and installed at 1.0.0, the slow one incompatible,
        // and the unknown id gets no entry at all.
        assertTrue(dto.getServices().get(ILifecycleRestClient.class.getName()).isCompatible());
        assertEquals("1.0.0", dto.getServices().get(ILifecycleRestClient.class.getName()).getInstalledVersion());
        assertFalse(dto.getServices().get(ISlowService.class.getCanonicalName()).isCompatible());
        assertFalse(dto.getServices().containsKey("no.such.Service"));

        IDaemonHandle handle = Discovery2.RESOLVER.find(client);
        FSDaemon daemon = handle.getInProcessServer();
        assertEquals("http://127.0.0.1:" + daemon.getPort() + "/", handle.getUrl());
        assertEquals(daemon.getPort(), handle.getPort());
        // The key is 32 uppercase hex digits.
        assertTrue(handle.getKey().matches("[0-9A-F]{32}"));
        assertSame(registry, handle.getRegistry());
        assertTrue(Discovery2.RESOLVER.getInProcessDaemons().contains(daemon));
        assertTrue(Discovery2.RESOLVER.isRunningInCLI());
        assertFalse(Discovery2.RESOLVER.isRunningInEclipse());

        // The proxy's invocation handler owns the HTTP client pool; it is fetched before shutdown
        // so its state can be checked afterwards.
        HttpClientWrapper pool = ((RestInvocationHandler) Proxy.getInvocationHandler(client)).getNotificationChannel().getClient();
        client.postShutdown();
        // join waits for the daemon to stop before the checks; started is cleared so stopStarted
        // does not shut it down again.
        handle.join();
        started = null;
        assertTrue(pool.isShutdown());
        // After shutdown the resolver forgets the proxy and the daemon, and the daemon is no
        // longer listed in the registry.
        assertNull(Discovery2.RESOLVER.find(client));
        assertFalse(Discovery2.RESOLVER.getInProcessDaemons().contains(daemon));
        assertFalse(Discovery2.RESOLVER.isRunningInCLI());
        assertTrue(registry.listDaemons(null).isEmpty());
    }

    @Test
    void runningDaemonIsFoundByPortRootOrAnyAndNeverStartedWhenNotAllowed() throws Exception {
        ILifecycleRestClient first = start(params(ILifecycleRestClient.class));
        File root = new File(dir, "sandbox").getCanonicalFile();
        ISandbox sandbox = () -> IPath.fromOSString(root.getPath());
        // The lambda reports root as its path; writeSandboxes records it in the registry for the
        // started daemon.
        registry.writeSandboxes(started.getInProcessServer(), Collections.singletonList(sandbox), null);

        // Three ways to reach the one daemon: its port, the root it owns, and an unowned root with
        // acceptAny; none allows a start, so each must return a proxy to the started daemon.
        List<Discovery2.DiscoveryParams> finders = Arrays.asList(
                params(ILifecycleRestClient.class).setPort(started.getPort()),
                params(ILifecycleRestClient.class).setPathToRoot(root),
                params(ILifecycleRestClient.class).setPathToRoot(new File(dir, "other")).setAcceptAny(true));
        for (Discovery2.DiscoveryParams finder : finders) {
            ILifecycleRestClient found = Discovery2.RESOLVER.resolve(finder, null);
            assertSame(started, Discovery2.RESOLVER.find(found));
            assertNotNull(found.getVerifyVersions(expect()));
        }
        // Without acceptAny, an unowned root matches nothing and, with starting not allowed,
        // resolve returns null; the registry still lists one daemon.
        assertNull(Discovery2.RESOLVER.resolve(params(ILifecycleRestClient.class).setPathToRoot(new File(dir, "other")), null));
        assertEquals(1, registry.listDaemons(null).size());
        assertNotNull(first);
    }

    @Test
    void outOfProcessDaemonRunsThroughTheScmCommandLine() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, which is released again for the scm daemon
        // to use as its start port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File scm = new File("stubs/scm").getAbsoluteFile();
        File root = new File(dir, "sandbox");
        assertTrue(root.mkdirs());
        try {
            // Starts the daemon out of process through the scm stub at the free port, owning root.
            ILifecycleRestClient client = Discovery2.RESOLVER.resolve(params(ILifecycleRestClient.class)
                    .setAllowStart(true).setRunInProcess(false).setDaemonExecutable(scm.getPath()).setStartPort(port)
                    .setPathToRoot(root), null);
            IDaemonHandle handle = Discovery2.RESOLVER.find(client);
            assertEquals(port, handle.getPort());
            // A second resolve by root alone, without allowStart, finds the same daemon through
            // the registry.
            ILifecycleRestClient byRoot = Discovery2.RESOLVER.resolve(params(ILifecycleRestClient.class).setPathToRoot(root), null);
            assertEquals(port, Discovery2.RESOLVER.find(byRoot).getPort());
            assertNull(handle.getInProcessServer());
            assertEquals(port, registry.listDaemons(null).iterator().next().getPort());
            assertTrue(client.getVerifyVersions(expect()).getServices().containsKey(ILifecycleRestClient.class.getName()));

            // The daemon process is picked out of this JVM's children by a command line containing
            // the temp folder path.
            List<ProcessHandle> processes = daemonProcesses();
            assertEquals(1, processes.size());
            client.postShutdown();
            // Waits up to 20 s for that process to exit after postShutdown.
            processes.get(0).onExit().get(20, TimeUnit.SECONDS);
        } finally {
            // Kills any child with the temp folder on its command line, whether or not the test
            // passed.
            daemonProcesses().forEach(ProcessHandle::destroy);
        }
    }

    private List<ProcessHandle> daemonProcesses() {
        return ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains(dir.getPath()))
                .collect(Collectors.toList());
    }

    @Test
    void startWithoutCoordinatesGivesTheOutput() throws Exception {
        File script = new File(dir, "nodaemon");
        // A script that prints one line and exits with 3 without ever printing coordinates.
        Files.write(script.toPath(), "#!/bin/sh\necho booting\nexit 3\n".getBytes(StandardCharsets.UTF_8));
        script.setExecutable(true);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> Discovery2.RESOLVER.resolve(
                params(ILifecycleRestClient.class).setAllowStart(true).setRunInProcess(false)
                        .setDaemonExecutable(script.getPath()).setStartTimeout(1500), null));
        // The message carries the exit value and the script's output unchanged, newline included.
        assertEquals("Daemon output did not include coordinates. Process exit value: 3 Output:\nbooting\n", e.getMessage());
    }

    @Test
    void serverExceptionComesBackWithServerAndClientFrames() throws Exception {
        ISlowService slow = start(params(ISlowService.class));
        SleepParam sleep = new SleepParam();
        // A negative sleep makes Thread.sleep throw on the daemon side.
        sleep.millis = -1;
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> slow.postSleep(sleep));
        assertEquals("timeout value is negative", e.getMessage());
        // The rethrown exception's stack joins server and client frames: SlowService must come
        // above JSONHandler, and both above this test's own frame.
        List<String> frames = Arrays.stream(e.getStackTrace()).map(StackTraceElement::getClassName)
                .collect(Collectors.toList());
        int service = frames.indexOf(SlowService.class.getName()), handler = frames.indexOf(JSONHandler.class.getName());
        assertTrue(0 <= service && service < handler && handler < frames.indexOf(getClass().getName()), frames.toString());
    }

    @Test
    void wrongKeyAndShortInvocationTimeoutFail() throws Exception {
        // A 200 ms invocation timeout against a 1500 ms sleep must end the call with
        // RestInvocationTimeoutException.
        ISlowService slow = start(params(ISlowService.class).setInvocationTimeout(200));
        SleepParam sleep = new SleepParam();
        sleep.millis = 1500;
        assertThrows(RestInvocationTimeoutException.class, () -> slow.postSleep(sleep));

        // Built directly on the started daemon's URL with its own connection pool; the participant
        // below puts a fixed X-Secret-Key header on each request, and the daemon answers with
        // RestAuthenticationException.
        RestInvocationHandler handler = new RestInvocationHandler(ILifecycleRestClient.class, started.getUrl(),
                new HttpClientWrapper(new PoolingHttpClientConnectionManager()));
        handler.addParticipant(new RestInvocationParticipant() {
            @Override
            public void preRequest(CallKey key, org.apache.http.client.methods.HttpUriRequest request) {
                request.addHeader("X-Secret-Key", "00000000000000000000000000000000");
            }
        });
        ILifecycleRestClient wrongKey = (ILifecycleRestClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ILifecycleRestClient.class }, handler);
        assertThrows(RestAuthenticationException.class, () -> wrongKey.getVerifyVersions(expect()));
    }

    @Test
    void statisticsCountTheCalls() throws Exception {
        // Stats are enabled so findStatistics has counters for this proxy.
        ILifecycleRestClient client = start(params(ILifecycleRestClient.class).setEnableStats(true));
        client.getVerifyVersions(expect());
        client.getVerifyVersions(expect());
        IStatistics stats = Discovery2.RESOLVER.findStatistics(client);
        // The two calls above count as 2 for getVerifyVersions under the serviceMethod statistic.
        assertEquals(2, stats.getStatisticValue("com.ibm.team.repository.statistics.serviceMethod",
                ILifecycleRestClient.class.getMethod("getVerifyVersions", ILifecycleRestClient.ExpectedVersionParam.class),
                "serviceMethodCallCount"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StatisticsRestParticipant.printStatistics(stats, new PrintStream(out, true, "UTF-8"));
        // The printed table must show the interface and method name, then spaces and the count 2.
        assertTrue(out.toString("UTF-8").matches("(?s).*ILifecycleRestClient\\.getVerifyVersions +2 .*"), out.toString("UTF-8"));
    }

    @Test
    void logFileGetsTheDaemonsRequestTrace() throws Exception {
        File log = new File(dir, "trace.log");
        ILifecycleRestClient client = start(params(ILifecycleRestClient.class).setLogFile(log));
        client.getVerifyVersions(expect());
        // The daemon is shut down before the log is read, and started is cleared so stopStarted
        // does not repeat it.
        started.shutdown();
        started = null;
        String trace = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Each request stage must appear in the trace as " - TYPE - ".
        for (String type : new String[] { "CONNECT", "REQUEST", "JSON_REQUEST", "JSON_RESPONSE", "RESPONSE" }) {
            assertTrue(trace.contains(" - " + type + " - "), type + " missing in\n" + trace);
        }
    }

    @Test
    void verifyRefusesTheCombinationsItNames() {
        // Each entry breaks one rule verify enforces, such as starting without an interface,
        // setting both a port and a start port, or a negative invocation timeout.
        Discovery2.DiscoveryParams[] refused = {
            new Discovery2.DiscoveryParams().setAllowStart(true),
            params(Object.class).setPort(1).setStartPort(2),
            params(Object.class),
            params(Object.class).setAllowStart(true).setExtraArguments("-x"),
            params(Object.class).setAllowStart(true).setExtraArguments((String[]) null),
            params(Object.class).setAllowStart(true).setDaemonExecutable("other"),
            params(Object.class).setAllowStart(true).setLogFile(dir).setAutoTraceParams(new Discovery2.AutoTracingParams(dir, 1, 1, false)),
            params(Object.class).setAllowStart(true).setRunInProcess(false).setLogFile(dir),
            params(Object.class).setAllowStart(true).setRunInProcess(false).addServerListener(event -> { }),
            params(Object.class).setAllowStart(true).setRunInProcess(false).setPermissionUtils(path -> { }),
            params(Object.class).setAllowStart(true).setInvocationTimeout(-1),
        };
        for (Discovery2.DiscoveryParams p : refused) {
            assertThrows(IllegalArgumentException.class, p::verify);
        }
        // Extra arguments, a daemon executable and a start port are accepted together when the
        // daemon runs out of process, and a timeout of 0 passes.
        params(Object.class).setAllowStart(true).setStartPort(2).setRunInProcess(false).setExtraArguments("-x")
                .setDaemonExecutable("other").setInvocationTimeout(0).verify();
    }
}
