/*
 * Base for request handlers. Subclasses implement handle to serve a request, and registered to
 * receive the daemon, the server and their contexts. willManage defaults to false, and
 * shutdownNotification does nothing.
 */
package com.ibm.team.filesystem.client.internal.http;

import com.ibm.team.filesystem.client.internal.daemon.FSDaemon;

import java.io.IOException;
import java.util.Collection;

public abstract class HttpHandler
{
	public HttpHandler()
	{
	}
	
	public abstract void handle(HttpRequest request, HttpResponse response) throws IOException;

	public boolean willManage(HttpRequest request, HttpResponse response)
	{
		return false;
	}
	
	public abstract void registered(FSDaemon daemon, HttpServer server, Collection<HttpContext> myContexts);
	
	public void shutdownNotification()
	{}
}
