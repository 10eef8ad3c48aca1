package com.ibm.team.filesystem.client.restproxy.exceptions;

/**
 * A daemon being started could not bind its listening socket, for example because its port is
 * taken.
 */
public class RestBindingFailureException extends RestDiscoveryException {

    public RestBindingFailureException(Exception cause) {
        super(cause);
    }
}
