package com.ibm.team.filesystem.client.daemon.events;

import com.ibm.team.filesystem.client.daemon.IHttpServer;
import com.ibm.team.filesystem.client.internal.http.HttpServer;

/**
 * An event describing the beginning of server shutdown.
 *
 */
public class ShutdownStartedEvent implements IHttpServerEvent {
    /**
     * Stores the concrete HttpServer, but getServer returns it only as IHttpServer, so listeners
     * see just the interface.
     */
    private final HttpServer server;

    /**
     * Initializes the event.
     * @param server the server shutting down.
     */
    public ShutdownStartedEvent(HttpServer server) {
        this.server = server;
    }
    
    /**
     * Gets the server shutting down.
     * @return the server shutting down.
     */
    @Override
    public IHttpServer getServer() {
        return server;
    }
}
