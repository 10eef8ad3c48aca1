package com.ibm.team.filesystem.client.internal.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry;
import com.ibm.team.filesystem.client.restproxy.DaemonRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.equinox.app.IApplicationContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The daemon application on a CFA root, as the launcher starts it.
 */
class DaemonApplicationTest {

    static final String LIFECYCLE = "service/com.ibm.team.filesystem.client.rest.ILifecycleRestClient/";

    @TempDir
    Path root;

    CompletableFuture<Object> run;
    FSDaemon.ILockFile where;

    @BeforeAll
    static void host() throws IOException {
        launcher.Host.startRegistry();
    }

    static CompletableFuture<Object> startApplication(String... args) {
        IApplicationContext context = (IApplicationContext) Proxy.newProxyInstance(
                DaemonApplicationTest.class.getClassLoader(), new Class<?>[] { IApplicationContext.class },
                (p, m, a) -> "getArguments".equals(m.getName())
                        ? Collections.singletonMap(IApplicationContext.APPLICATION_ARGS, args) : null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new DaemonApplication().start(context);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Starts the application on the test's root and waits for its location file. */
    FSDaemon.ILockFile start() throws Exception {
        run = startApplication(root.toString());
        File location = root.resolve(".metadata/.jazzwhere").toFile();
        for (int i = 0; i < 200 && location.length() < 20; i++) {
            Thread.sleep(50);
        }
        where = FSDaemon.readLock(location);
        return where;
    }

    @AfterEach
    void stop() throws Exception {
        if (run != null && !run.isDone()) {
            call("POST", "shutdown", where.getKey(), null).getResponseCode();
            run.get(20, TimeUnit.SECONDS);
        }
    }

    HttpURLConnection call(String method, String path, String key, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + where.getPort() + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Connection", "close");
        if (key != null) {
            c.setRequestProperty("X-Secret-Key", key);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    static String body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String services(String id, String version) {
        return "services=" + URLEncoder.encode("{\"interfaceId\":\"" + id + "\",\"expectedVersion\":\"" + version + "\"}",
                StandardCharsets.UTF_8);
    }

    boolean registered(FSDaemon.ILockFile daemon) throws IOException {
        for (IDaemonRegistry.IRegistryEntry e : DaemonRegistry.getInstance().listDaemons(null)) {
            if (e.getPort() == daemon.getPort() && daemon.getKey().equals(e.getKey())) {
                return true;
            }
        }
        return false;
    }

    @Test
    void startsOnRootRegistersAndAnswersVerifyVersions() throws Exception {
        start();
        assertTrue(where.getKey().matches("[0-9A-F]{32}"));
        assertTrue(registered(where));

        HttpURLConnection c = call("GET", LIFECYCLE + "VerifyVersions?"
                + services("com.ibm.team.filesystem.client.rest.ILifecycleRestClient", "1.0.0"), where.getKey(), null);
        assertEquals(200, c.getResponseCode());
        String json = body(c);
        assertTrue(json.contains("\"compatible\":true"), json);
        assertTrue(json.contains("\"installedVersion\":\"1.0.0\""), json);
    }

    @Test
    void secondStartOnTheSameRootAndBadArgumentsEndAtOnce() throws Exception {
        start();
        Process second = new ProcessBuilder("stubs/eclipse", "-application",
                "com.ibm.team.filesystem.client.daemon.application", root.toString()).inheritIO().start();
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, second.exitValue());
        assertEquals(1, startApplication().get(20, TimeUnit.SECONDS));
        assertEquals(1, startApplication("a", "b").get(20, TimeUnit.SECONDS));
        assertFalse(run.isDone());
        assertEquals(200, call("GET", LIFECYCLE + "VerifyVersions", where.getKey(), null).getResponseCode());
    }

    @Test
    void refusesWrongKeysAndAnswersErrorCodes() throws Exception {
        start();
        assertEquals(403, call("GET", LIFECYCLE + "VerifyVersions", null, null).getResponseCode());
        assertEquals(403, call("GET", LIFECYCLE + "VerifyVersions", "00" + where.getKey().substring(2), null).getResponseCode());
        assertEquals(404, call("GET", "service/no.such.Service/Thing", where.getKey(), null).getResponseCode());

        HttpURLConnection bad = call("GET", LIFECYCLE + "VerifyVersions?services=%7Bnot", where.getKey(), null);
        assertEquals(400, bad.getResponseCode());
        assertTrue(bad.getContentType().startsWith("application/vnd.ibm.jazz-json-stacktrace-1.0"));
        assertTrue(body(bad).contains("RestMarshallingException"));
    }

    void assertStopped(FSDaemon.ILockFile daemon) throws Exception {
        assertEquals(0, run.get(20, TimeUnit.SECONDS));
        assertNull(FSDaemon.readActiveLock(root.toFile()));
        assertFalse(registered(daemon));
    }

    @Test
    void shutdownRequestStopsIt() throws Exception {
        start();
        assertEquals(200, call("POST", "shutdown", where.getKey(), "").getResponseCode());
        assertStopped(where);
    }

    @Test
    void shutdownServiceStopsIt() throws Exception {
        start();
        assertEquals(200, call("POST", LIFECYCLE + "Shutdown", where.getKey(), "").getResponseCode());
        assertStopped(where);
    }

    @Test
    void idleDaemonStopsAfterItsTimeout() throws Exception {
        start();
        assertEquals(200, call("POST", LIFECYCLE + "Timeout", where.getKey(), "millisOfInactivityBeforeShutdown=300").getResponseCode());
        assertStopped(where);
    }
}
