package com.welvaren.push.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud (HTTP) server, on 127.0.0.1 at a free port: it takes the signed forms
 * (act, time, flag, data) that InfoManager and PushLogManager post, hands out an app uid for each
 * app and user, and keeps what it is sent: app info, info updates, tags, start-ups and logs.
 */
public class CloudServer {
    private final HttpServer server;
    private final Map<String, String> appUids = new HashMap<String, String>();
    private final Map<String, JSONObject> appInfo = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> updates = new HashMap<String, JSONObject>();
    private final Map<String, Map<String, String>> tags = new HashMap<String, Map<String, String>>();
    private final List<JSONObject> startUps = new ArrayList<JSONObject>();
    private final List<JSONObject> logs = new ArrayList<JSONObject>();

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's URL for a path such as "/cloud.php". */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized JSONObject getAppInfo(String appUid) {
        return appInfo.get(appUid);
    }

    public synchronized JSONObject getUpdate(String appUid) {
        return updates.get(appUid);
    }

    public synchronized Map<String, String> getTags(String appUid) {
        return new HashMap<String, String>(tags.getOrDefault(appUid, new HashMap<String, String>()));
    }

    public synchronized List<JSONObject> getStartUps() {
        return new ArrayList<JSONObject>(startUps);
    }

    public synchronized List<JSONObject> getLogs() {
        return new ArrayList<JSONObject>(logs);
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        String answer;
        try {
            answer = answer(form.get("act"), new JSONObject(form.getOrDefault("data", "")));
        } catch (JSONException e) {
            answer = null;
        }
        if (answer == null) {
            status = 400;
            answer = "{\"code\":\"0\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String act, JSONObject data) throws JSONException {
        String appUid = data.optString("appuid");
        if ("get_appuid".equals(act)) {
            String key = data.optString("appid") + "/" + data.optString("uid");
            String given = appUids.get(key);
            if (given == null) {
                given = String.format("%011d", 100001 + appUids.size());
                appUids.put(key, given);
            }
            return new JSONObject().put("result", given).toString();
        } else if ("app_info".equals(act)) {
            appInfo.put(appUid, data);
        } else if ("update_info".equals(act)) {
            updates.put(appUid, data);
        } else if ("set_tag".equals(act)) {
            tags.computeIfAbsent(appUid, key -> new HashMap<String, String>())
                    .put(data.getString("tagname"), data.optString("tagvalue"));
        } else if ("unset_tag".equals(act)) {
            tags.computeIfAbsent(appUid, key -> new HashMap<String, String>()).remove(data.getString("tagname"));
        } else if ("start_up".equals(act)) {
            startUps.add(data);
        } else if ("log".equals(act)) {
            logs.add(data);
            return "{\"code\":\"200\"}";
        } else {
            return null;
        }
        return "{\"code\":\"1\"}";
    }
}
