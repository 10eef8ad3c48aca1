package com.ibm.team.filesystem.client.internal.http;

/**
 * May be asked before authentication. On false, the participant is expected to have set the denial
 * response code.
 */
public interface IRequestParticipant {

    /**
     * If access should be denied, responses should be sent with one of the <code>ResponseCode</code>
     * constants.
     * @param conn The connection the request parser is running on
     * @param authenticated If the request has been authenticated yet
     * @param req The request that access is being checked for
     * @return true if the request is allowed
     */
    public boolean isAllowed(HttpConnection conn, boolean authenticated, HttpRequest req);
}
