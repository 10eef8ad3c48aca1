package com.ibm.team.filesystem.client.restproxy.exceptions;

import java.net.SocketTimeoutException;

/**
 * The daemon did not answer a call within the socket timeout set for it.
 */
public class RestInvocationTimeoutException extends RestTransportException {

    public RestInvocationTimeoutException(int timeoutMillis, SocketTimeoutException cause) {
        super("No response within " + timeoutMillis + " ms", cause); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
