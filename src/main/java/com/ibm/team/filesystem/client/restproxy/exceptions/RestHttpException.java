/*
 * Wraps a failed HTTP exchange in a transport exception that keeps the request and, when known,
 * the response. Callers can then read the status code, and getMessage adds request and response
 * details to the base message. The first constructor records only the request. The second also
 * records a message and the response, and the setters can attach either one later.
 */
package com.ibm.team.filesystem.client.restproxy.exceptions;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RestHttpException extends RestTransportException {

    protected HttpResponse response;
    protected HttpRequestBase request;

    public RestHttpException(HttpRequestBase request, Exception original) {
        super(original);
        setRequest(request);
    }

    public RestHttpException(String message, HttpRequestBase request, HttpResponse response, Exception original) {
        super(message, original);
        setRequest(request);
        setResponse(response);
    }

    public void setRequest(HttpRequestBase request) {
        this.request = request;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }

    /**
     * Returns -1 when no response or status line was recorded, for example for an exception built
     * with only the request.
     */
    public int getHttpCode() {
        if (response != null && response.getStatusLine() != null) {
            return response.getStatusLine().getStatusCode();
        }
        return -1;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        // The base message always comes first. The request and response sections are appended on
        // new lines only when those objects are present.
        sb.append(super.getMessage());
        if (request != null) {
            // Only two method names are reported: GET for an HttpGet, and POST for every other
            // request type.
            String method = (request instanceof HttpGet) ? "GET" : "POST";
            sb.append("\nRequest detail:");
            sb.append("\n\tMethod: " + method);
            URI uri = request.getURI();
            if (uri != null) {
                sb.append("\n\tURI: " + uri.toString());
            }
        }

        if (response != null && response.getStatusLine() != null) {
            StatusLine line = response.getStatusLine();
            sb.append("\nResponse detail:");
            sb.append("\n\tCode: " + line.getStatusCode());
            sb.append("\n\tReason: " + line.getReasonPhrase());
        }
        return sb.toString();
    }
}
