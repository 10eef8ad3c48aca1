package com.ibm.team.filesystem.client.daemon.events;

import com.ibm.team.filesystem.client.daemon.IHttpServer;

/**
 * Interface implemented by events related to a specific HTTP server.
 *
 */
public interface IHttpServerEvent extends ILightweightEvent {
    /**
     * Gets the server affected by the event.
     * @return the server.
     */
    IHttpServer getServer();
}
