/*
 * Answers an HTTP request by shutting down the server it was registered with, then setting an OK
 * response code. registered must be called first, because handle uses the server it stores.
 */
package com.ibm.team.filesystem.client.internal.daemon;

import com.ibm.team.filesystem.client.internal.http.HttpContext;
import com.ibm.team.filesystem.client.internal.http.HttpHandler;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.filesystem.client.internal.http.HttpServer;
import com.ibm.team.filesystem.client.internal.http.constants.ResponseCode;

import java.io.IOException;
import java.util.Collection;

public class ShutdownHandler extends HttpHandler {
	
	protected HttpServer server;
	
	@Override
	public void handle(HttpRequest rq, HttpResponse rp) throws IOException {
		server.shutdown();
		rp.setCode(ResponseCode.OK);
	}

	@Override
	public void registered(FSDaemon fsd, HttpServer server,
			Collection<HttpContext> httpContexts) {
		// Only the server is kept; the daemon and contexts are ignored.
		this.server = server;
	}

}
