/*
 * Contract for turning REST response data back into Java objects, with failures reported as
 * RestMarshallingException.
 */
package com.ibm.team.filesystem.client.internal.marshalling;

import com.ibm.team.filesystem.client.restproxy.exceptions.RestMarshallingException;

import java.io.InputStream;

import org.apache.commons.httpclient.HttpMethod;

public interface IDeserializer
{
    Object deserialize(ClassLoader loader, InputStream body, Class<?> expectedClass) throws RestMarshallingException;
    /**
     * Takes the expected error class as a name, where deserialize takes a Class.
     */
    Throwable deserializeError(HttpMethod response, ClassLoader classLoader, String expectedClass) throws RestMarshallingException;
}
