/*
 * Holds one parsed HTTP request on a connection: method, protocol version, URI, body stream and
 * headers. Header names are lower-cased with the English locale on both add and lookup, so lookups
 * ignore case, and repeated headers keep their values in arrival order. setFinishedReading marks
 * the body as consumed and tells the connection.
 */
package com.ibm.team.filesystem.client.internal.http;

import com.ibm.team.filesystem.client.internal.http.constants.HttpMethod;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpRequest
{
	protected final HttpConnection connection;
	
	protected final Map<String, List<String>> headers;
	protected HttpMethod method;
	protected int protocolMajor;
	protected int protocolMinor;
	protected URI uri;
	protected InputStream body;
	/**
	 * Volatile so that a value set on one thread is seen by other threads reading the flag.
	 */
	protected volatile boolean finishedReading;
	
	public HttpRequest(HttpConnection connection)
	{
		headers = new HashMap<String, List<String>>();
		this.connection = connection;
	}
	
	public HttpMethod getMethod()
    {
    	return method;
    }

	public int getMajorVersion()
    {
    	return protocolMajor;
    }
    
	public int getMinorVersion()
    {
    	return protocolMinor;
    }
    
	public List<String> getHeader(String key)
    {
		key = key.toLowerCase(Locale.ENGLISH);
    	return headers.get(key);
    }

	public String getFirstHeader(String key)
	{
		List<String> result = getHeader(key);
		if (result == null)
			return null;
    	// Returns the first value added for that name; for example, a request with two Accept
    	// lines gives the first one.
    	return result.get(0);
	}
	
	public URI getRequestURI()
    {
    	return uri;
    }
    
	public InputStream getRequestBody()
    {
    	return body;
    }

	public void setFinishedReading()
	{
		finishedReading = true;
		connection.requestFinished();
	}
	
	public void addHeader(String key, String value)
	{
		key = key.toLowerCase(Locale.ENGLISH);
		List<String> values = headers.get(key);
		if (values == null)
		{
			values = new ArrayList<String>();
			headers.put(key, values);
		}
		values.add(value);
	}
	
	public String[] getPathSegments()
	{
		// Relies on the URI having been set before this is called.
		return HttpUtil.getPathSegments(getRequestURI().getPath());
	}
	
	public int getPeerPort()
    {
	    return connection.getPeerPort();
    }
}
