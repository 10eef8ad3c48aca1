package com.ibm.team.filesystem.client.restproxy.exceptions;

/**
 * A daemon could not be found, started or reached.
 */
public class RestDiscoveryException extends RuntimeException {

    public RestDiscoveryException(Throwable cause) {
        super(cause);
    }

    public RestDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
