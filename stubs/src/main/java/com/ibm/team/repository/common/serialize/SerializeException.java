// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.serialize;

/**
 * Thrown when a serialized form cannot be read or written.
 */
public class SerializeException extends Exception {
    private static final long serialVersionUID = 1L;

    public SerializeException(String message) {
        super(message);
    }

    public SerializeException(String message, Throwable cause) {
        super(message, cause);
    }

    public SerializeException(Throwable cause) {
        super(cause);
    }
}
