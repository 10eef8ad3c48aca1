/*
 * Lists the eight standard HTTP request methods as enum constants.
 */
package com.ibm.team.filesystem.client.internal.http.constants;

public enum HttpMethod
{
    OPTIONS,
    GET,
    HEAD,
    POST,
    PUT,
    DELETE,
    TRACE,
    CONNECT
}
