package com.ibm.team.filesystem.client.restproxy.notification;

/**
 * Thrown when a listener asks for a key of its own that already has listeners.
 */
public class KeyInUseException extends Exception {
    private static final long serialVersionUID = 1L;

    public KeyInUseException(String key) {
        super("Notification key already in use: " + key); //$NON-NLS-1$
    }
}
