package com.ibm.team.filesystem.client.daemon;

/**
 * A receiver object for a JSON server.
 */
public abstract class JSONReceiver {
    /**
     * Notifies the receiver that the server is being installed.
     * @param serverController controls for the installation, used to prevent/allow new connections.
     * @param jsonHandler the JSON handler for which the receiver is intended.
     */
    public void installationNotification(IServerController serverController, JSONHandler jsonHandler) {
    }

    /**
     * Notifies the receiver that the associated JSON handler will be removed.
     */
    public void shutdownNotification() {
    }
}
