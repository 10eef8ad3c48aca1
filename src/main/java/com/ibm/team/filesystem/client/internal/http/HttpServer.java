/*
 * Runs a non-blocking HTTP server on one selector: bind opens the listening channel and selector,
 * then run loops on select, accepts sockets into HttpConnection objects and hands read and write
 * readiness to them. Contexts are kept in one ContextTree per HTTP method, and a lookup returns
 * the context with the longest registered path prefix. authenticates checks a request's
 * X-Secret-Key header against the key given to run. shutdown sets a volatile flag and wakes the
 * selector, and run then closes the listening socket, serves until every connection has
 * deregistered, and finally notifies all context handlers.
 */
package com.ibm.team.filesystem.client.internal.http;

import com.ibm.team.filesystem.client.daemon.IHttpServer;
import com.ibm.team.filesystem.client.daemon.events.ConnectionEvent;
import com.ibm.team.filesystem.client.daemon.events.IConnectionEvent;
import com.ibm.team.filesystem.client.daemon.events.IHttpServerEvent;
import com.ibm.team.filesystem.client.daemon.events.ILightweightEventListener;
import com.ibm.team.filesystem.client.daemon.events.LightweightEventSource;
import com.ibm.team.filesystem.client.daemon.events.ShutdownStartedEvent;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.http.constants.HttpMethod;
import com.ibm.team.filesystem.client.internal.http.constants.ResponseCode;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.eclipse.osgi.util.NLS;

public class HttpServer implements IHttpServer {

    /**
     * Tree of contexts keyed by path segment.
     */
    protected static class ContextTree {

        public HttpContext context;
        public Map<String, ContextTree> children = Collections.emptyMap();

        public ContextTree() {
        }

        public void addContext(String[] segments, HttpContext ctxt) {
            addContext(0, segments, ctxt);
        }

        public HttpContext getContext(String[] segments) {
            return getContext(0, segments);
        }

        public ContextTree getNode(String[] segments) {
            return getNode(0, segments);
        }

        protected void addContext(int cur, String[] segments, HttpContext ctxt) {
            if (cur == segments.length) {
                // Registering the same path again replaces the earlier context on this node.
                context = ctxt;
            } else {
                ContextTree child = children.get(segments[cur]);
                if (child == null) {
                    child = new ContextTree();
                    // replace the shared empty map on first insertion
                    if (children.isEmpty()) {
                        children = new HashMap<String, ContextTree>();
                    }
                    children.put(segments[cur], child);
                }
                child.addContext(cur + 1, segments, ctxt);
            }
        }

        /**
         * Only an exact match is returned: a path that leaves the tree early gives null, with no
         * fallback to an ancestor.
         */
        protected ContextTree getNode(int cur, String[] segments) {
            if (cur == segments.length) {
                return this;
            }
            ContextTree child = children.get(segments[cur]);
            if (child == null) {
                return null;
            }

            return child.getNode(cur + 1, segments);
        }

        /**
         * Returns the deepest context registered along the path, falling back
         * to the nearest ancestor's context.
         */
        protected HttpContext getContext(int cur, String[] segments) {
            // Example: with contexts at a and a/b/c, a lookup of a/b/x reaches node b, finds no
            // child x and returns b's null context, so node a falls back to its own context.
            if (cur == segments.length) {
                return context;
            }
            ContextTree child = children.get(segments[cur]);
            if (child == null) {
                return context;
            }
            HttpContext ctxt = child.getContext(cur + 1, segments);
            if (ctxt == null) {
                return context;
            }
            return ctxt;
        }

        /**
         * Walks the whole subtree depth-first, calling each registered handler once per node that
         * holds a context.
         */
        public void shutdownNotification() {
            if (context != null) {
                context.getHandler().shutdownNotification();
            }
            for (ContextTree node : children.values()) {
                node.shutdownNotification();
            }
        }
    }

    // one tree per HTTP method, indexed by ordinal
    protected ContextTree[] contextTree;
    /**
     * Secret compared against the X-Secret-Key header; it is set by run, so authenticates needs
     * run to have started.
     */
    protected String key;

    protected ServerSocketChannel serverChannel;
    protected volatile Selector sel;
    /**
     * Guards removal of connections from other threads; run enters and leaves it right after
     * select so it cannot go on while a deregister is still in progress.
     */
    protected final Object selLock;
    /**
     * Key that registers the listening channel for OP_ACCEPT; it is cleared when the channel is
     * closed.
     */
    protected SelectionKey skey;
    /**
     * Removal from other threads happens while holding {@link #selLock}, after waking up {@link #sel}
     */
    protected final Map<HttpConnection, Object /* HttpConnection */> connections = new ConcurrentHashMap<HttpConnection, Object>();
    /**
     * Volatile so the selector thread sees a shutdown requested from another thread once select is
     * woken.
     */
    protected volatile boolean shutdown;
    private final Log log;
    LightweightEventSource eventManager = new LightweightEventSource();

    /**
     * @see IHttpServer#addListener(ILightweightEventListener)
     */
    @Override
    public void addListener(ILightweightEventListener<? super IHttpServerEvent> listener)
    {
        eventManager.addListener(listener);
    }

    /**
     * @see IHttpServer#removeListener(ILightweightEventListener)
     */
    @Override
    public void removeListener(ILightweightEventListener<? super IHttpServerEvent> listener)
    {
        eventManager.removeListener(listener);
    }

    public HttpServer() {
        // Sized from HttpMethod.values() so that any method's ordinal is a valid index and each
        // method gets its own empty tree.
        contextTree = new ContextTree[HttpMethod.values().length];
        for (int i = contextTree.length - 1; i >= 0; --i) {
            contextTree[i] = new ContextTree();
        }
        selLock = new Object();
        log = LoggingHelper.getLog(HttpServer.class);
    }

    public void addContext(HttpContext ctxt) {
        // The context is filed under its own method only, so the same path registered for GET and
        // POST lives in two separate trees.
        contextTree[ctxt.getMethod().ordinal()].addContext(HttpUtil.getPathSegments(ctxt.getPath()), ctxt);
    }

    public void bind(SocketAddress address) throws IOException {
        (serverChannel = ServerSocketChannel.open()).socket().bind(address);
        // Non-blocking mode is required before registering with a selector; registering a blocking
        // channel throws.
        serverChannel.configureBlocking(false);
        sel = Selector.open();
        // run uses the selector opened here, so bind must come before run.
        skey = serverChannel.register(sel, SelectionKey.OP_ACCEPT);
    }

    public void run(String key) throws IOException {
        boolean doingCleanShutdown = false;
        this.key = key;
        // The volatile field is read once so the loop keeps using the same selector even if
        // cleanUp later clears the field.
        Selector selector = this.sel;
        if (isTraceEnabled()) {
            trace(NLS.bind("Running HTTPServer {0} with key {1}.", this, key)); //$NON-NLS-1$
        }
        try {
            while (true) {

                // On the first pass after shutdown is requested the listening socket is closed, so
                // no new connections arrive while existing ones drain.
                if (!doingCleanShutdown && shutdown) {
                    closeListeningSocket();
                    doingCleanShutdown = true;
                }
                // The loop ends only after shutdown has begun and every connection has been
                // removed through deregister.
                if (doingCleanShutdown && connections.isEmpty()) {
                    break;
                }

                // block until a channel is ready or the selector is woken up
                selector.select();
                // wait for any thread holding selLock to finish
                synchronized (this.selLock) {
                }
                // If shutdown was set after the check above, this round's keys are skipped; the
                // next pass closes the listening socket before any more keys are handled.
                if (doingCleanShutdown || !shutdown) {
                    Set<SelectionKey> selected = selector.selectedKeys();
                    Iterator<SelectionKey> it = selected.iterator();
                    while (it.hasNext()) {
                        SelectionKey selectedKey = it.next();
                        // Removing the key from the selected set is needed because the selector
                        // never clears it, and a key left there would be seen again on the next
                        // select.
                        it.remove();
                        if (isTraceEnabled()) {
                            trace(NLS.bind("{0} processing selection key {1}.", this, getKeyDescription(selectedKey))); //$NON-NLS-1$
                        }
                        try {
                            /* select accept operations */
                            int ops = selectedKey.readyOps();
                            if ((ops & SelectionKey.OP_ACCEPT) != 0) {
                                accept();
                                // The listening key carries no connection, so it must not reach
                                // the attachment cast below.
                                continue;
                            }
                            HttpConnection conn = (HttpConnection) selectedKey.attachment();
                            // Write is served before read when both are ready on the same key.
                            if ((ops & SelectionKey.OP_WRITE) != 0) {
                                if (isTraceEnabled()) {
                                    trace(NLS.bind("{0} issuing write operation to {1}.", this, conn)); //$NON-NLS-1$
                                }
                                conn.writeSocket();
                            }
                            if ((ops & SelectionKey.OP_READ) != 0) {
                                if (isTraceEnabled()) {
                                    trace(NLS.bind("{0} issuing read operation to {1}.", this, conn)); //$NON-NLS-1$
                                }
                                conn.readSocket();
                            }
                        } catch (CancelledKeyException e) {
                            // key can be cancelled after connection is shutdown
                            continue;
                        } catch (IOException e) {
                            // An IOException on one key is logged and the loop goes on with the
                            // other keys, so one failed connection does not stop the server.
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            }
        } finally {
            // notify the context handlers that this server has been shut down
            for (ContextTree ct : contextTree) {
                // Runs on every exit from the loop, including an exception thrown by select, so
                // handlers in every method's tree are told of the shutdown.
                ct.shutdownNotification();
            }
            if (isTraceEnabled()) {
                trace(NLS.bind("Exiting {0} for key {1}.", this, key)); //$NON-NLS-1$
            }
        }
    }

    public void accept() throws IOException {
        SocketChannel channel = serverChannel.accept();
        // A non-blocking accept gives null when no connection is pending, which can happen if the
        // ready event was already consumed.
        if (channel == null) {
            return;
        }
        HttpConnection conn;
        // The connection is stored as both key and value, so the map acts as a concurrent set, and
        // it is added before handleSocket so the run loop's empty check counts it.
        connections.put(conn = new HttpConnection(this, channel),
                conn);
        eventManager.fireEvent(new ConnectionEvent(this, conn, IConnectionEvent.Type.OPENED));
        if (isTraceEnabled()) {
            trace(NLS.bind("{0} created connection {1}.", this, conn)); //$NON-NLS-1$
        }
        conn.handleSocket();
    }

    @Override
    public int getLocalPort() {
        // Throws before bind and after the listening socket has been closed.
        if (serverChannel == null) {
            throw new IllegalStateException();
        }
        return serverChannel.socket().getLocalPort();
    }

    public void closeListeningSocket() throws IOException {
        try {
            if (serverChannel != null) {
                serverChannel.close();
                serverChannel = null;
            }
        } finally {
            // Cancelling in finally makes sure the accept key is dropped even if closing the
            // channel throws.
            if (skey != null) {
                skey.cancel();
                skey = null;
            }
        }
    }

    public void cleanUp() throws IOException {
        Selector selector = this.sel;
        try {
            if (selector != null) {
                // Closing the selector deregisters every channel still registered with it, so the
                // listening key is cleared with it.
                selector.close();
                sel = null;
                skey = null;
            }
        } finally {
            if (serverChannel != null) {
                serverChannel.close();
                serverChannel = null;
            }
        }
    }

    @Override
    public void shutdown() throws IOException {
        // Repeat calls return at once, so the shutdown event fires and connections are told to
        // shut down on the first call only.
        if (shutdown) {
            return;
        }
        eventManager.fireEvent(new ShutdownStartedEvent(this));
        shutdown = true;
        Selector selector = this.sel;
        if (selector != null) {
            // Wakes a select that may be blocked so run sees the flag and begins the clean
            // shutdown.
            selector.wakeup();
        }

        for (HttpConnection conn : this.connections.keySet()) {
            conn.shutDown();
        }
    }

    HttpContext getContextFor(HttpRequest request) {
        return getContextFor(request.getMethod(), request.getPathSegments());
    }

    public HttpContext getContextFor(HttpMethod m, String[] pathSegments) {
        return contextTree[m.ordinal()].getContext(pathSegments);
    }

    boolean authenticates(HttpConnection conn, HttpRequest request,
            HttpResponse resp) throws IOException {
        String clientKey = request.getFirstHeader("X-Secret-Key"); //$NON-NLS-1$
        if (clientKey == null) {
            resp.setCode(ResponseCode.FORBIDDEN.getCode(), "Key required");
            return false;
        }
        // Only the client value is upper-cased before the comparison, so a client key matches a
        // server key written in upper case regardless of the client's letter case.
        if (!key.equals(clientKey.toUpperCase(Locale.ENGLISH))) {
            resp.setCode(ResponseCode.FORBIDDEN.getCode(),
                    "Client passed in invalid key");
            return false;
        }
        return true;
    }

    void deregister(HttpConnection conn) {
        // The wakeup comes before removal so run's select returns and then waits on selLock until
        // the connection has left the map.
        synchronized (selLock) {
            Selector selector = this.sel;
            if (selector != null) {
                selector.wakeup();
            }
            connections.remove(conn);
        }
        // The CLOSED event is fired outside the lock so listeners do not run while the selector
        // thread is held.
        eventManager.fireEvent(new ConnectionEvent(this, conn, IConnectionEvent.Type.CLOSED));
    }

    @Override
    public boolean hasConnections() {
        return !connections.isEmpty();
    }

    @Override
    public boolean isWorking() {
        // True as soon as any open connection still has requests.
        for (HttpConnection svrConn : this.connections.keySet()) {
            if (svrConn.hasRequests()) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isTraceEnabled() {
        if (log != null && log.isTraceEnabled())
            return true;
        else
            return false;
    }
    
    private void trace(String message) {
        if (log != null)
            LoggingHelper.logWithThread(log, message);
    }

    private String getKeyDescription(SelectionKey key) {
        // Combines the key's own text with its ready operations, for trace output.
        StringBuilder sb = new StringBuilder(key.toString())
                .append(": ").append(getOperationString(key.readyOps())); //$NON-NLS-1$
        return sb.toString();
    }

    public static String getOperationString(int ops) {
        StringBuffer sb = new StringBuffer();
        // firstIn records whether a name was already written, so a comma goes only between names;
        // for example OP_WRITE plus OP_READ gives "OP_WRITE, OP_READ", and zero gives an empty
        // string.
        boolean firstIn = false;
        if ((ops & SelectionKey.OP_ACCEPT) != 0) {
            sb.append("OP_ACCEPT"); //$NON-NLS-1$
            firstIn = true;
        }
        if ((ops & SelectionKey.OP_CONNECT) != 0) {
            if (firstIn) {
                sb.append(", "); //$NON-NLS-1$
            }
            sb.append("OP_CONNECT"); //$NON-NLS-1$
            firstIn = true;
        }
        if ((ops & SelectionKey.OP_WRITE) != 0) {
            if (firstIn) {
                sb.append(", "); //$NON-NLS-1$
            }
            sb.append("OP_WRITE"); //$NON-NLS-1$
            firstIn = true;
        }
        if ((ops & SelectionKey.OP_READ) != 0) {
            if (firstIn) {
                sb.append(", "); //$NON-NLS-1$
            }
            sb.append("OP_READ"); //$NON-NLS-1$
        }
        return sb.toString();
    }
}
