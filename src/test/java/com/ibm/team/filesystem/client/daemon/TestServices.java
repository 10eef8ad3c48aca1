package com.ibm.team.filesystem.client.daemon;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.http.HttpHandler;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.filesystem.client.internal.http.ProtocolSwitchingHttpHandler;
import com.ibm.team.filesystem.client.internal.http.constants.ResponseCode;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What an extension plug-in of the tests contributes (src/test/resources/test-plugin.xml): REST
 * services installed eagerly and lazily, and protocol switching handlers.
 */
public class TestServices {

    private static boolean contributed;

    /** Adds the tests' plugin.xml to the registry, once. */
    public static synchronized void contribute() throws IOException {
        launcher.Host.startRegistry();
        if (!contributed) {
            launcher.Host.contribute(TestServices.class.getResourceAsStream("/test-plugin.xml"), "daemon.tests");
            contributed = true;
        }
    }

    public static class EchoParam implements IValidatingParameterWrapper {
        public String text;

        @Override
        public void validate(String methodName, Object... params) {
            if ("refuse".equals(text)) {
                throw new IllegalArgumentException("refused");
            }
        }
    }

    public interface IEchoService {
        String getEcho(EchoParam param) throws TeamRepositoryException;

        void postFail(EchoParam param) throws TeamRepositoryException;
    }

    public static class EagerService extends JSONReceiver implements IEchoService {
        public static final AtomicInteger installs = new AtomicInteger();

        @Override
        public void installationNotification(IServerController serverController, JSONHandler jsonHandler) {
            installs.incrementAndGet();
        }

        public String getEcho(EchoParam param) {
            return param.text;
        }

        public void postFail(EchoParam param) throws TeamRepositoryException {
            throw new FileSystemException(param.text);
        }
    }

    public static class LazyService extends EagerService {
        public static final AtomicInteger installs = new AtomicInteger();

        @Override
        public void installationNotification(IServerController serverController, JSONHandler jsonHandler) {
            installs.incrementAndGet();
        }
    }

    /** Switches to a protocol that answers each line it reads in upper case. */
    public static class UpperCaseProtocolHandler extends ProtocolSwitchingHttpHandler {
        @Override
        protected String getProtocol() {
            return "upper/1";
        }

        @Override
        public boolean willManage(HttpRequest request, HttpResponse response) {
            return true;
        }

        @Override
        protected void handleRequest(HttpRequest request, HttpResponse response) throws IOException {
            InputStream in = response.getServerInputStream();
            byte[] line = new byte[5];
            int n = in.readNBytes(line, 0, line.length);
            response.getResponseStream().write(new String(line, 0, n, StandardCharsets.US_ASCII).toUpperCase().getBytes(StandardCharsets.US_ASCII));
        }

        @Override
        public void registered(com.ibm.team.filesystem.client.internal.daemon.FSDaemon daemon,
                com.ibm.team.filesystem.client.internal.http.HttpServer server,
                java.util.Collection<com.ibm.team.filesystem.client.internal.http.HttpContext> myContexts) {
        }

        @Override
        public void shutdown() {
        }

        @Override
        public void remoteClosed() {
        }
    }

    /** Answers 101 with its headers alone and leaves the rest of the response to the server. */
    public static class HeadersOnlySwitchHandler extends HttpHandler {
        @Override
        public void handle(HttpRequest request, HttpResponse response) throws IOException {
            response.setCode(ResponseCode.SWITCHING_PROTOCOLS);
            response.writeHeader("Upgrade", "none/1");
        }

        @Override
        public void registered(com.ibm.team.filesystem.client.internal.daemon.FSDaemon daemon,
                com.ibm.team.filesystem.client.internal.http.HttpServer server,
                java.util.Collection<com.ibm.team.filesystem.client.internal.http.HttpContext> myContexts) {
        }
    }
}
