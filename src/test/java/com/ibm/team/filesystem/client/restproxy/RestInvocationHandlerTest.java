/*
 * Exercises RestInvocationHandler through a dynamic proxy of IRules against a loopback HttpServer.
 * The server's status code, content type, body and delay are volatile fields that each test sets
 * before calling. The server records every request as one string in seen, so tests can compare the
 * method, the path, the decoded query and the decoded body. The handler shares one
 * InvocationParameters with the test so timeouts can be tuned per test. Participants added to the
 * handler observe each call, and one test checks the order they are told in. The server is stopped
 * after every test.
 */
package com.ibm.team.filesystem.client.restproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.rest.ILifecycleRestClient;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestAuthenticationException;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestHttpException;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestMarshallingException;
import com.ibm.team.filesystem.client.internal.marshalling.EObjectJSONDeserializer;
import com.ibm.team.filesystem.client.internal.marshalling.ParameterWrapperSerializer;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestInvocationTimeoutException;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules a proxy call rests on: the URI and parameters it sends, how it reads the status
 * codes, and the order it tells its participants in. The server is a plain loopback HTTP server
 * that answers with what each test sets.
 */
class RestInvocationHandlerTest {

    /**
     * Each method covers one rule. getEcho has a wrapper parameter that goes into the query.
     * postEcho has a wrapper that becomes the body. run has neither prefix, and the handler
     * refuses it.
     */
    public interface IRules {
        String getEcho(ILifecycleRestClient.ExpectedVersionParam param) throws FileSystemException;

        void postEcho(ILifecycleRestClient.TimeoutParam param);

        void run();
    }

    private HttpServer server;
    /**
     * Holds each request as the server saw it, in the form "METHOD path query body", with the
     * query and body URL-decoded.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * These fields are volatile because the test thread sets them and the server's handler thread
     * reads them.
     */
    private volatile int code = 200;
    private volatile String contentType = "text/json; charset=utf-8";
    private volatile String body = "{\"returnValue\":\"done\"}";
    /**
     * Milliseconds the server waits before answering. It is zero by default and is raised to force
     * a socket timeout.
     */
    private volatile long delay;
    /**
     * Shared with the handler, so a change made after setup, such as the socket timeout, applies
     * to later calls.
     */
    private final RestInvocationHandler.InvocationParameters params = new RestInvocationHandler.InvocationParameters();
    private IRules proxy;
    private RestInvocationHandler handler;

    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when building the
        // handler's base URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before replying. A missing query is recorded as empty so
            // that every line has the same shape.
            try (InputStream in = exchange.getRequestBody()) {
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " "
                        + URLDecoder.decode(exchange.getRequestURI().getRawQuery() == null ? ""
                                : exchange.getRequestURI().getRawQuery(), "UTF-8")
                        + " " + URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            }
            try {
                // Sleeping here is what a test relies on to provoke a read timeout. If the sleep
                // is interrupted, the flag is restored and the response is still sent.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The content length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        handler = new RestInvocationHandler(IRules.class, "http://127.0.0.1:" + server.getAddress().getPort(),
                new HttpClientWrapper(new PoolingHttpClientConnectionManager()), new ParameterWrapperSerializer(),
                new EObjectJSONDeserializer(), params);
        proxy = (IRules) Proxy.newProxyInstance(IRules.class.getClassLoader(), new Class<?>[] { IRules.class }, handler);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void uriAndParametersFollowTheMethodNameAndWrapper() throws Exception {
        ILifecycleRestClient.ExpectedVersionParam expected = Discovery2Test.expect("a", "1", "b", null);
        ILifecycleRestClient.TimeoutParam timeout = new ILifecycleRestClient.TimeoutParam();
        timeout.millisOfInactivityBeforeShutdown = 5;

        assertEquals("done", proxy.getEcho(expected));
        body = "{}";
        proxy.postEcho(timeout);

        // The path is /service/, then the interface's canonical name, then the method name without
        // its get or post prefix.
        String path = "/service/" + IRules.class.getCanonicalName() + "/Echo";
        // A get call sends the wrapper's fields as query parameters with an empty body. A list
        // field repeats its name once per element, with each element written as JSON. A post call
        // sends the fields as a form body with an empty query, which leaves two spaces in the
        // recorded line.
        assertEquals(List.of(
                "GET " + path + " services={\"interfaceId\":\"a\",\"expectedVersion\":\"1\"}"
                        + "&services={\"interfaceId\":\"b\",\"expectedVersion\":null} ",
                "POST " + path + "  millisOfInactivityBeforeShutdown=5"), seen);
        // generateURI joins the base and the path exactly as given, so a base without a scheme is
        // enough to show the rule.
        assertEquals("base/service/" + IRules.class.getCanonicalName() + "/Echo",
                RestInvocationHandler.generateURI(IRules.class, "base/", IRules.class.getMethod("getEcho",
                        ILifecycleRestClient.ExpectedVersionParam.class)));
        // run has no get or post prefix, so it is refused before any request is sent; seen still
        // holds only the two earlier requests.
        assertThrows(IllegalArgumentException.class, () -> proxy.run());
        assertEquals(2, seen.size());
    }

    @Test
    void statusCodesGiveTheirExceptions() {
        // 403 gives RestAuthenticationException even with the stack-trace content type and a body
        // that is not valid JSON.
        code = 403;
        contentType = "application/vnd.ibm.jazz-json-stacktrace-1.0";
        body = "not read";
        assertThrows(RestAuthenticationException.class, () -> proxy.getEcho(null));

        // With the stack-trace content type, 400 and 500 bodies are turned back into the named
        // exception class, keeping its message.
        body = "{\"errorClass\":\"" + FileSystemException.class.getName() + "\",\"errorMessage\":\"boom\"}";
        for (int status : new int[] { 400, 500 }) {
            code = status;
            FileSystemException e = assertThrows(FileSystemException.class, () -> proxy.getEcho(null));
            assertEquals("boom", e.getMessage());
        }

        // With any other content type, 400 and 500 give RestMarshallingException carrying the
        // reason phrase. Other codes, such as 404, give RestHttpException carrying the code.
        contentType = "text/plain";
        code = 400;
        assertEquals("Bad request without stack trace: Bad Request",
                assertThrows(RestMarshallingException.class, () -> proxy.getEcho(null)).getMessage());
        code = 500;
        assertEquals("Internal server error without stack trace: Internal Server Error",
                assertThrows(RestMarshallingException.class, () -> proxy.getEcho(null)).getMessage());
        code = 404;
        assertEquals(404, assertThrows(RestHttpException.class, () -> proxy.getEcho(null)).getHttpCode());
    }

    @Test
    void callThatTimesOutIsAFailureToParticipantsAndLeavesNoTimings() {
        List<Throwable> failures = new ArrayList<>();
        handler.addParticipant(new RestInvocationParticipant() {
            @Override
            public void postRequest(CallKey key, HttpUriRequest request, HttpResponse response, Throwable ex) {
                failures.add(ex);
            }
        });
        StatisticsRestParticipant stats = new StatisticsRestParticipant();
        handler.addParticipant(stats);
        // A 300 ms socket timeout against a 1000 ms server delay makes the read time out.
        params.setSocketTimeout(300);
        delay = 1000;
        // The caller sees RestInvocationTimeoutException. Each participant's postRequest is called
        // once, with the raw SocketTimeoutException.
        assertThrows(RestInvocationTimeoutException.class, () -> proxy.getEcho(null));
        assertEquals(1, failures.size());
        assertTrue(failures.get(0) instanceof SocketTimeoutException, String.valueOf(failures.get(0)));
        // The statistics participant records no timing for the failed request.
        assertTrue(stats.timings.isEmpty());
    }

    @Test
    void runnableQueuedAsTheRequestEndsStillRunsOnTheInvokingThread() throws Exception {
        // Forces an order: postRequest, running on the request's job, waits until the invoking
        // thread has passed through duringInvoke.
        CountDownLatch drained = new CountDownLatch(1);
        List<Thread> ranOn = new ArrayList<>();
        handler.addParticipant(new RestInvocationParticipant() {
            // Kept from setSynchronousCallback so that postRequest can queue work for the invoking
            // thread.
            ISynchronousCallback callback;

            @Override
            public boolean setSynchronousCallback(CallKey key, HttpUriRequest request, Object p, Method method,
                    Object[] args, ISynchronousCallback cb) {
                callback = cb;
                return true;
            }

            @Override
            public void postRequest(CallKey key, HttpUriRequest request, HttpResponse response, Throwable ex) {
                // on the request's job, once the invoking thread has drained the queue
                try {
                    drained.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                callback.call(() -> ranOn.add(Thread.currentThread()));
            }

            @Override
            public void duringInvoke(CallKey key, HttpUriRequest request) {
                // Only the first duringInvoke releases postRequest and then sleeps. Meanwhile the
                // runnable is queued and the request ends, so the handler must still drain that
                // late runnable on the invoking thread.
                if (drained.getCount() == 1) {
                    drained.countDown();
                    // the job queues its runnable and ends meanwhile
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        assertEquals("done", proxy.getEcho(null));
        // The queued runnable ran exactly once, on the test thread that called the proxy.
        assertEquals(List.of(Thread.currentThread()), ranOn);
    }

    @Test
    void participantsAreToldInTheOrderAdded() throws Exception {
        List<String> calls = new ArrayList<>();
        // Two participants that differ only by name, added as 1 and then 2.
        for (String name : new String[] { "1", "2" }) {
            handler.addParticipant(new RestInvocationParticipant() {
                @Override
                public void preInvoke(CallKey key, Object p, Method method, Object[] args) {
                    calls.add("preInvoke" + name);
                }

                @Override
                public void preRequest(CallKey key, HttpUriRequest request) {
                    calls.add("preRequest" + name);
                }

                @Override
                public void postRequest(CallKey key, HttpUriRequest request, HttpResponse response, Throwable ex) {
                    calls.add("postRequest" + name + " " + response.getStatusLine().getStatusCode());
                }

                @Override
                public void postInvoke(CallKey key, Object p, Method method, Object[] args, Object result,
                        Throwable thrown) {
                    calls.add("postInvoke" + name + " " + (thrown == null ? result : thrown.getClass().getSimpleName()));
                }
            });
        }
        proxy.getEcho(null);
        code = 403;
        assertThrows(RestAuthenticationException.class, () -> proxy.getEcho(null));
        // At every hook, including postRequest and postInvoke, the participants are told in the
        // order they were added. A 403 still reaches postRequest with its status, and postInvoke
        // with the thrown exception.
        assertEquals(List.of("preInvoke1", "preInvoke2", "preRequest1", "preRequest2", "postRequest1 200",
                "postRequest2 200", "postInvoke1 done", "postInvoke2 done",
                "preInvoke1", "preInvoke2", "preRequest1", "preRequest2", "postRequest1 403", "postRequest2 403",
                "postInvoke1 RestAuthenticationException", "postInvoke2 RestAuthenticationException"), calls);
    }
}
