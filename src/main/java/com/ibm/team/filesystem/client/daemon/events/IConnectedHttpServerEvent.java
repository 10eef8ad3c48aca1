package com.ibm.team.filesystem.client.daemon.events;

/**
 * Interface implemented by events affecting a specific connection.
 *
 */
public interface IConnectedHttpServerEvent extends IHttpServerEvent {
    /**
     * Gets the port number on the remote end associated with the event.
     * 
     * @return the port number on the remote end.
     */
    int getPeerPort();
}
