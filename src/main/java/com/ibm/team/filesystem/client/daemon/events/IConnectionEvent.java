package com.ibm.team.filesystem.client.daemon.events;

/**
 * An event describing an HTTP connection.
 *
 */
public interface IConnectionEvent extends IConnectedHttpServerEvent {
    /**
     * Describes the possible connection event types.
     */
    enum Type {
        /**
         * A connection has been opened.
         */
        OPENED,

        /**
         * A connection has been closed.
         */
        CLOSED
    }

    /**
     * Gets the type of event.
     * @return the type of event.
     */
    Type getType();
}
