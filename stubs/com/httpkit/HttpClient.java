package com.httpkit;

import com.httpkit.client.HttpMethod;
import com.httpkit.client.HttpResponse;
import com.httpkit.client.RequestParams;
import com.httpkit.client.callback.HttpCallback;
import com.httpkit.error.HttpError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the HTTP client library's client: sends the parameters as a form-encoded POST on a
 * thread of its own and hands the answer to the callback there.
 */
public class HttpClient {
    private final String userAgent;

    public HttpClient() {
        this(null);
    }

    public HttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    /** What the callers mean by this value is not known, so it changes nothing here. */
    public void a(long value) {
    }

    public void send(HttpMethod method, final String url, final RequestParams params, final HttpCallback callback) {
        final String requestMethod = method.name();
        new Thread(() -> execute(requestMethod, url, params, callback), "http-client").start();
    }

    private void execute(String method, String url, RequestParams params, HttpCallback callback) {
        int status;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? "" : read(in);
            connection.disconnect();
        } catch (IOException e) {
            callback.onFailure(new HttpError(e.toString(), e), e.getMessage());
            return;
        }
        if (status >= 200 && status < 300) {
            callback.onSuccess(new HttpResponse(body));
        } else {
            callback.onFailure(new HttpError("HTTP " + status, null), body);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
