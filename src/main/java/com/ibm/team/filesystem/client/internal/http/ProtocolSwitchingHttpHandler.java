/*
 * Answers an HTTP upgrade request for the protocol a subclass names. If the Upgrade header
 * contains it, a 101 Switching Protocols response is flushed and handleRequest takes over the
 * exchange; otherwise a 426 Upgrade Required response advertises the protocol. Either way the
 * response is closed in finally.
 */
package com.ibm.team.filesystem.client.internal.http;

import com.ibm.team.filesystem.client.internal.http.constants.ResponseCode;

import java.io.IOException;

public abstract class ProtocolSwitchingHttpHandler extends HttpHandler implements IExternalManager {

    protected abstract String getProtocol();
    
    @Override
    public final void handle(HttpRequest request, HttpResponse response) throws IOException {
        response.setExternallyManaged(this);
        String protocol = getProtocol();
        try {
            closed: {
                String upgrade = request.getFirstHeader("Upgrade");
                // A substring check, so a list such as "websocket, h2c" passes for "h2c".
                if(upgrade == null || !upgrade.contains(protocol)) {
                    response.setCode(ResponseCode.UPGRADE_REQUIRED);
                    response.writeHeader("Upgrade", protocol);
                    break closed;
                }
                response.setCode(ResponseCode.SWITCHING_PROTOCOLS);
                response.writeHeader("Upgrade", protocol);
                response.getResponseStream().flush();
                handleRequest(request, response);
            }
        } finally {
            response.close();
        }
    }
    
    protected abstract void handleRequest(HttpRequest request, HttpResponse response) throws IOException;

}
