package com.ibm.team.filesystem.client.daemon.events;

import com.ibm.team.filesystem.client.daemon.IHttpServer;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;

/**
 * An event describing an HTTP request.
 *
 */
public class RequestEvent implements IConnectedHttpServerEvent {
    /**
     * Built when a request is received, so it carries only the request; ResponseEvent adds the
     * response.
     */
    private final IHttpServer server;
    private HttpRequest request;
    
    /**
     * Creates an event.
     * @param server the server the connection event occurred on.
     * @param request the request which has been received.
     */
    public RequestEvent(IHttpServer server, HttpRequest request){
        this.server = server;
        this.request = request;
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
    public HttpRequest getRequest(){
        return request;
    }
    
    /**
     * Gets the peer port of the affected connection.
     * @return the peer port of the affected connection.
     */
    @Override
    public int getPeerPort() {
        // The port is read from the request on each call, so a null request throws
        // NullPointerException here.
        return request.getPeerPort();
    }
}
