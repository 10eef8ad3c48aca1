// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.internal.marshal;

/**
 * Thrown when a value cannot be marshalled or demarshalled.
 */
public class MarshallingException extends Exception {
    private static final long serialVersionUID = 1L;

    public MarshallingException(String message) {
        super(message);
    }

    public MarshallingException(String message, Throwable cause) {
        super(message, cause);
    }
}
