package com.ibm.team.filesystem.client.daemon.events;

import com.ibm.team.filesystem.client.daemon.IHttpServer;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;

/**
 * An event describing an HTTP response.
 *
 */
public class ResponseEvent implements IConnectedHttpServerEvent {
    private final IHttpServer server;
    private final HttpRequest request;
    /**
     * The request is kept as well, so listeners can pair each response with the request that
     * produced it.
     */
    private final HttpResponse response;

    /**
     * Creates an event.
     * @param server the server the connection event occurred on.
     * @param request the request for which the response was generated.
     * @param response the response which was sent
     */
    public ResponseEvent(IHttpServer server, HttpRequest request, HttpResponse response) {
        this.server = server;
        this.request = request;
        this.response = response;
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
     * Gets the request associated with the event.
     * @return the request.
     */
    public HttpRequest getRequest() {
        return request;
    }
    
    /**
     * Gets the response associated with the event.
     * @return the response.
     */
    public HttpResponse getResponse() {
        return response;
    }

    /**
     * Gets the peer port of the affected connection.
     * @return the peer port of the affected connection.
     */
    @Override
    public int getPeerPort() {
        // The port comes from the request, not the response. A null request throws here even when
        // a response is set.
        return request.getPeerPort();
    }
}
