package com.ibm.team.filesystem.client.restproxy.exceptions;

/**
 * Parameters, results or notifications could not be turned into their wire form or back.
 */
public class RestMarshallingException extends RuntimeException {

    public RestMarshallingException(String message) {
        super(message);
    }

    public RestMarshallingException(Throwable cause) {
        super(cause);
    }

    public RestMarshallingException(String message, Throwable cause) {
        super(message, cause);
    }
}
