/*
 * Request-side event that adds the raw call parameters and a progress key to the request/response
 * pair. Only the first parameter is exposed, and only as a wrapper.
 */
package com.ibm.team.filesystem.client.daemon;

import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public class JSONHandlerRequestEvent extends JSONHandlerEvent {
	private final Object[] params;
	private final String progressKey;
	
	public JSONHandlerRequestEvent(final HttpRequest req, final HttpResponse resp, final Object[] params, final String progressKey) {
		super(req, resp);
		
		this.params = params;
		this.progressKey = progressKey;
	}

	/**
	 * Gives null for a null or empty array, for a null first entry, or for a first entry that is
	 * not an IParameterWrapper.
	 */
	public IParameterWrapper getParams() {
		if (params == null)
			return null;
		
		if (params.length < 1)
			return null;
		
		if (params[0] == null)
			return null;
		
		if (params[0] instanceof IParameterWrapper)
			return (IParameterWrapper)params[0];
		
		return null;
	}

	public String getProgressKey() {
		return progressKey;
	}
}
