// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.serialize;

import org.eclipse.emf.common.util.URI;

/**
 * Turns the URIs found in serialized objects into text and back.
 */
public interface IURISerializer {
    String serialize(URI uri);

    URI deserialize(String text);
}
