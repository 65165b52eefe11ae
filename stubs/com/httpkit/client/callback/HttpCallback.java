package com.httpkit.client.callback;

import com.httpkit.client.HttpResponse;
import com.httpkit.error.HttpError;

/**
 * Stand-in for the HTTP client library's callback: the client calls onSuccess for a 2xx answer
 * and onFailure otherwise, on its own worker thread.
 */
public abstract class HttpCallback {
    public abstract void onSuccess(HttpResponse rsp);

    public abstract void onFailure(HttpError error, String message);
}
