package com.ibm.team.filesystem.client.daemon.events;

import com.ibm.team.filesystem.client.daemon.IHttpServer;
import com.ibm.team.filesystem.client.internal.http.HttpConnection;

/**
 * An event describing an HTTP connection.
 *
 */
public class ConnectionEvent implements IConnectionEvent {
    private final IHttpServer server;
    /**
     * The connection itself is kept, not its details, so getPeerPort reads from it each time it is
     * called.
     */
    private final HttpConnection connection;
    private final Type type;

    /**
     * Creates an event.
     * @param server the server the connection event occurred on.
     * @param connection the connection for which the event occurred.
     * @param type the type of event.
     */
    public ConnectionEvent(IHttpServer server, HttpConnection connection, Type type) {
        this.server = server;
        this.connection = connection;
        this.type = type;
    }

    /**
     * Gets the server affected by the event.
     * @return the server.
     */
    @Override
    public IHttpServer getServer() {
        return server;
    }

    /**
     * Gets the type of event.
     * @return the type of event.
     */
    @Override
    public Type getType() {
        return type;
    }

    /**
     * Gets the peer port of the affected connection.
     * @return the peer port of the affected connection.
     */
    @Override
    public int getPeerPort() {
        // Throws NullPointerException if the event was built with a null connection.
        return connection.getPeerPort();
    }
}
