package com.ibm.team.filesystem.client.restproxy.exceptions;

import java.io.IOException;

/**
 * The location of the daemon registry could not be resolved to a canonical path.
 */
public class RestCanonicalizationException extends RestDiscoveryException {

    public RestCanonicalizationException(IOException cause) {
        super(cause);
    }
}
