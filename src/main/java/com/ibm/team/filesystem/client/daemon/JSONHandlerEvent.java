/*
 * Wraps one HTTP request and its response as a lightweight event; the subclasses add either the
 * call parameters or the response payload.
 */
package com.ibm.team.filesystem.client.daemon;

import com.ibm.team.filesystem.client.daemon.events.ILightweightEvent;
import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;

public class JSONHandlerEvent implements ILightweightEvent {
	private final HttpRequest request;
	private final HttpResponse response;
	
	public JSONHandlerEvent(final HttpRequest req, final HttpResponse resp) {
		this.request = req;
		this.response = resp;
	}
	
	public HttpRequest getRequest() {
		return request;
	}
	
	public HttpResponse getResponse() {
		return response;
	}
	
	/**
	 * Read from the request on each call rather than stored at construction.
	 */
	public int getPeerPort() {
		return request.getPeerPort();
	}
}
