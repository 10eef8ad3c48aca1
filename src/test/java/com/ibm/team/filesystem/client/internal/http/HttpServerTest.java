/*
 * Exercises the daemon's HTTP server with raw bytes over sockets, through one InProcessDaemon
 * shared by every test in the class and started after TestServices has contributed its services.
 * Each test builds requests by hand with request, sends them in one write with exchange, and reads
 * the status codes back in order with codes; a reply ending in "<open>" means the server left the
 * connection open. The tests cover pipelining, Content-Length bodies, refused headers, malformed
 * requests, folded headers and protocol switching.
 */
package com.ibm.team.filesystem.client.internal.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.filesystem.client.daemon.TestServices;
import com.ibm.team.filesystem.client.internal.daemon.InProcessDaemon;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Request parsing, bodies, connections and protocol switching of the daemon's HTTP server.
 */
class HttpServerTest {

    /**
     * A GET of this path with a valid key answers 200.
     */
    static final String VERIFY = "/service/com.ibm.team.filesystem.client.rest.ILifecycleRestClient/VerifyVersions";

    @TempDir
    static Path config;
    static InProcessDaemon d;

    @BeforeAll
    static void start() throws Exception {
        TestServices.contribute();
        d = new InProcessDaemon(config.toFile());
    }

    @AfterAll
    static void stop() throws Exception {
        d.close();
    }

    /**
     * Collects the status code of every status line in order: "HTTP/1.1 404 Not Found" followed
     * later by "HTTP/1.1 200 OK" gives [404, 200].
     */
    static List<Integer> codes(String responses) {
        List<Integer> codes = new ArrayList<>();
        Matcher m = Pattern.compile("HTTP/1\\.1 (\\d{3}) ").matcher(responses);
        while (m.find()) {
            codes.add(Integer.valueOf(m.group(1)));
        }
        return codes;
    }

    String request(String method, String path, String... headers) {
        // Ends with the blank line and has no body and no Connection header, so the server keeps
        // the connection open unless an extra header closes it.
        return method + " " + path + " HTTP/1.1\r\nX-Secret-Key: " + d.key() + "\r\n" + String.join("", headers) + "\r\n";
    }

    @Test
    void pipelinedRequestsAreAnsweredInOrderAndCloseEndsTheConnection() throws Exception {
        // Four requests go out in one write; only the last carries Connection: close, so the
        // server closes after answering it and exchange returns without its timeout.
        String got = d.exchange(request("GET", "/service/no.Such/Thing") + request("GET", VERIFY)
                + request("GET", "/nothing/here") + request("GET", VERIFY, "Connection: close\r\n"));
        assertEquals(List.of(404, 200, 404, 200), codes(got), got);
        assertFalse(got.endsWith("<open>"));
    }

    @Test
    void bodyOfContentLengthIsReadAndTheNextRequestFollowsIt() throws Exception {
        // A body of 35 bytes, sent with Content-Length: 35.
        String body = "millisOfInactivityBeforeShutdown=-1";
        String got = d.exchange(request("POST", "/service/com.ibm.team.filesystem.client.rest.ILifecycleRestClient/Timeout",
                "Content-Type: application/x-www-form-urlencoded\r\n", "Content-Length: " + body.length() + "\r\n") + body
                + request("GET", VERIFY, "Connection: close\r\n"));
        assertEquals(List.of(200, 200), codes(got));
        // Finds the first response's Content-Length; the character just past that many body bytes
        // must be the 'H' of the second status line, so the second response starts exactly where
        // the first body ends.
        Matcher length = Pattern.compile("Content-Length: (\\d+)\r\n\r\n").matcher(got);
        assertTrue(length.find());
        assertEquals('H', got.charAt(length.end() + Integer.parseInt(length.group(1))));
    }

    @Test
    void badContentLengthOrConnectionIsRefusedAndCloses() throws Exception {
        // A non-numeric Content-Length gets 400 and the connection is closed, so the GET behind it
        // is never answered; a negative length is refused the same way.
        String got = d.exchange(request("POST", VERIFY, "Content-Length: ten\r\n") + request("GET", VERIFY));
        assertEquals(List.of(400), codes(got));
        assertFalse(got.endsWith("<open>"));
        assertEquals(List.of(400), codes(d.exchange(request("POST", VERIFY, "Content-Length: -1\r\n"))));
    }

    @Test
    void malformedRequestLineOrHeaderIsDroppedWithoutAnswer() throws Exception {
        // A request line without path and version, an HTTP/2.0 version, and a header line without
        // a colon each get no bytes back, and the connection is closed rather than left open.
        assertEquals("", d.exchange("GET\r\n\r\n"));
        assertEquals("", d.exchange("GET / HTTP/2.0\r\n\r\n"));
        assertEquals("", d.exchange("GET / HTTP/1.1\r\nno colon here\r\n\r\n"));
        // A line that starts with a space continues the header before it, so the key split over
        // two lines still authenticates.
        String folded = d.exchange("GET " + VERIFY + " HTTP/1.1\r\nX-Secret-Key:\r\n " + d.key() + "\r\nConnection: close\r\n\r\n");
        assertEquals(List.of(200), codes(folded));
    }

    @Test
    void protocolSwitchingHandlerTakesOverTheConnection() throws Exception {
        // Without an Upgrade header the /upper handler answers 426 and names the protocol it
        // needs.
        String refused = d.exchange(request("GET", "/upper", "Connection: close\r\n"));
        assertEquals(List.of(426), codes(refused));
        assertTrue(refused.contains("Upgrade: upper/1"));

        // After the 101, the bytes that follow the request go to the handler, which sends them
        // back in upper case.
        String switched = d.exchange(request("GET", "/upper", "Upgrade: upper/1\r\n") + "hello");
        assertEquals(List.of(101), codes(switched));
        assertTrue(switched.endsWith("HELLO"), switched);

        // The /headersonly handler gives exactly the 101 status line and its headers, including
        // Connection: close, and nothing after them.
        assertEquals("HTTP/1.1 101 Switching Protocols\r\nUpgrade: none/1\r\nConnection: close\r\n\r\n",
                d.exchange(request("GET", "/headersonly")));
    }
}
