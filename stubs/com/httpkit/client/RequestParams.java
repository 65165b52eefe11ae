package com.httpkit.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the HTTP client library's request parameters; toString gives the form-encoded body.
 */
public class RequestParams {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void addBodyParameter(String key, String value) {
        params.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=');
            if (entry.getValue() != null) {
                body.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        return body.toString();
    }
}
