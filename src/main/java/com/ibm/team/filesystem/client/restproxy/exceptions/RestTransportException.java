package com.ibm.team.filesystem.client.restproxy.exceptions;

/**
 * A call to the daemon failed on its way there or back: the connection, the HTTP exchange or the
 * status the daemon answered with. Unchecked, because proxied service methods declare only their
 * own exceptions.
 */
public class RestTransportException extends RuntimeException {

    public RestTransportException(Throwable cause) {
        super(cause);
    }

    public RestTransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
