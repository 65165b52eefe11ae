package com.httpkit.client;

/**
 * Stand-in for the HTTP client library's request method.
 */
public enum HttpMethod {
    POST
}
