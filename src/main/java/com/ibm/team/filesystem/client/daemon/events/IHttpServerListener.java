/*
 * Single-method callback that receives IHttpServerEvent objects through handleEvent.
 */
package com.ibm.team.filesystem.client.daemon.events;

public interface IHttpServerListener {
    void handleEvent(IHttpServerEvent event);
}
