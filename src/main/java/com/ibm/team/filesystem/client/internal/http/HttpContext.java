package com.ibm.team.filesystem.client.internal.http;

import com.ibm.team.filesystem.client.internal.http.constants.HttpMethod;

/**
 * Binds a handler to a request method and a path. The server matches a request against the
 * contexts of its method by path segments, the deepest registered path winning.
 */
public class HttpContext
{
	private final HttpMethod method;
	private final String path;
	private final HttpHandler handler;

	public HttpContext(HttpMethod method, String path, HttpHandler handler)
	{
		this.method = method;
		this.path = path;
		this.handler = handler;
	}

	public HttpMethod getMethod()
	{
		return method;
	}

	public String getPath()
	{
		return path;
	}

	public HttpHandler getHandler()
	{
		return handler;
	}
}
