package com.httpkit.error;

/**
 * Stand-in for the HTTP client library's error: a failed request, by status or by I/O error.
 */
public class HttpError extends Exception {
    public HttpError(String message, Throwable cause) {
        super(message, cause);
    }
}
