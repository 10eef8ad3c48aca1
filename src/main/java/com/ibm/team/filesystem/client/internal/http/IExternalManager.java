package com.ibm.team.filesystem.client.internal.http;

/**
 * Implement this interface to release resources held by HttPHandler
 * objects when the entire daemon shuts down.
 *
 */
public interface IExternalManager {
    /**
     * Attemps to take some action to close down the system, such as
     * asking worker threads that are waiting to finish since they will
     * not complete before a connection expires.
     */
    public void shutdown();
    
    /**
     * the remote client has closed the socket (e.g. the IDE stopped)
     * we should shutdown asap but without pushing a lot of errors to
     * the remote client
     */
    public void remoteClosed();
}
