package com.ibm.team.filesystem.client.restproxy.exceptions;

/**
 * The daemon refused a call because the client did not give it the daemon's key.
 */
public class RestAuthenticationException extends RestTransportException {

    /**
     * @param message the detail, or null for none
     */
    public RestAuthenticationException(String message) {
        super(message, null);
    }
}
