package com.httpkit.client;

/**
 * Stand-in for the HTTP client library's response: result holds the body as a String.
 */
public class HttpResponse {
    public Object result;

    public HttpResponse(Object result) {
        this.result = result;
    }
}
