/*
 * Declares one callback that hands an IServerController and a JSONHandler to an implementer.
 */
package com.ibm.team.filesystem.client.daemon;

public interface IJSONReceiver {

    void setController(IServerController controller, JSONHandler json);

}
