/*
 * Response-side event that holds reply bytes, or a slice of them, with their charset, and renders
 * that slice as parsed JSON text for display.
 */
package com.ibm.team.filesystem.client.daemon;

import com.ibm.team.filesystem.client.internal.http.HttpRequest;
import com.ibm.team.filesystem.client.internal.http.HttpResponse;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class JSONHandlerResponseEvent extends JSONHandlerEvent {
	private final Charset payloadCharset;
	private final byte[] payload;
	private final int payloadSize;
	private final int payloadOffset;
	
	public JSONHandlerResponseEvent(final HttpRequest req, final HttpResponse resp, final Charset payloadCharset, final byte[] payload) {
		super(req, resp);
		this.payloadCharset = payloadCharset;
		this.payload = payload;
		// The first constructor uses the whole array. A null payload sets size and offset to -1,
		// which getFormattedPayload reports as (null).
		this.payloadSize = payload != null ? payload.length : -1;
		this.payloadOffset = payload != null ? 0 : -1;
	}

	public JSONHandlerResponseEvent(final HttpRequest req, final HttpResponse resp, final Charset payloadCharset, final byte[] payload, final int payloadOffset, final int payloadSize) {
		super(req, resp);
		this.payloadCharset = payloadCharset;
		this.payload = payload;
		this.payloadSize = payloadSize;
		this.payloadOffset = payloadOffset;
	}
	
	/**
	 * Parses only payloadSize bytes starting at payloadOffset; with offset 4 and size 10, bytes 4
	 * to 13 are read.
	 */
	public String getFormattedPayload() {
		if ((payload == null) || (payloadSize < 1))
			return "(null)";
		
		Object parsed;
		try {
			parsed = JSONObject.parseAny(new InputStreamReader(new ByteArrayInputStream(payload, payloadOffset, payloadSize), payloadCharset));
		} catch (IOException e) {
			// This text holds the whole array decoded with the platform default charset, not just
			// the slice.
			StringBuffer buf = new StringBuffer("Exception decoding: " + e.getMessage() + "\nFull text: ");
			buf.append(new String(payload));
			return buf.toString();
		}

		if (parsed == null)
			return "(null)";
		
		return parsed.toString();
	}
}
