// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.serialize.internal;

import com.ibm.team.repository.common.serialize.IURISerializer;

import org.eclipse.emf.common.util.URI;

/**
 * Writes a URI as its plain text form and reads it back.
 */
public class UriSerializer implements IURISerializer {

    public String serialize(URI uri) {
        return uri == null ? null : uri.toString();
    }

    public URI deserialize(String text) {
        return text == null ? null : URI.createURI(text);
    }
}
