package com.ibm.team.filesystem.client.restproxy.exceptions;

/**
 * A type cannot be marshalled through its fields: it cannot be instantiated, a field is not
 * public or cannot be set, or a field has a type that cannot be converted.
 */
public class RestReflectionException extends RestMarshallingException {

    public RestReflectionException(String message) {
        super(message);
    }

    public RestReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
