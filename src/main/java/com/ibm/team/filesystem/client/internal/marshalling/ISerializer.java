/*
 * Contract for rendering a result, given its declared type, as a String.
 */
package com.ibm.team.filesystem.client.internal.marshalling;

import org.apache.commons.httpclient.HttpMethod;

public interface ISerializer
{
    String serialize(Class<?> returnType, Object result, HttpMethod response);
}
