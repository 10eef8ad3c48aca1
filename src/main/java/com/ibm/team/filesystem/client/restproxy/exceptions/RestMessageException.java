package com.ibm.team.filesystem.client.restproxy.exceptions;

/**
 * A message on the notification stream could not be read. A recoverable failure left the stream
 * at the start of the next message, so reading can go on; otherwise the stream is unusable.
 */
public class RestMessageException extends RestMarshallingException {

    private final boolean recoverable;

    public RestMessageException(boolean recoverable, String message) {
        super(message);
        this.recoverable = recoverable;
    }

    public RestMessageException(boolean recoverable, Throwable cause) {
        super(cause);
        this.recoverable = recoverable;
    }

    public boolean isRecoverable() {
        return recoverable;
    }
}
