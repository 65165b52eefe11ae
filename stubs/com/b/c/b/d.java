package com.b.c.b;

/**
 * Stand-in for the HTTP client library's request method.
 */
public enum d {
    POST
}
