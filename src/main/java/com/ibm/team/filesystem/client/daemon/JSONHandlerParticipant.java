package com.ibm.team.filesystem.client.daemon;

/**
 * Something that participates in handling JSON commands.
 */
public class JSONHandlerParticipant {
    /**
     * Called when a valid request has been received. Does nothing by default.
     * @param m the method of the request
     */
    public void validRequestReceived(JSONMethod m) {
    }
}
