/*
 * Runs an HTTP server on a free loopback port and points the JVM's http proxy properties at it, so
 * HTTP connections in this JVM that honour those properties arrive here. Each request becomes a
 * JSONObject holding its path and its decoded form fields, and is added to requests. The handler
 * then blocks on hold before answering, so a test can keep the sender waiting. stop releases hold
 * before stopping the server.
 */
package com.selsatec.analytics.plugin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The tests' collector on this machine, reached through the JVM's http proxy setting: records
 * each request's path and form fields, with the fields base and packet parsed, and answers once
 * hold is released.
 */
class Recorder {

    final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    /**
     * A zero-count latch lets replies go out at once. stop counts down once, so it releases only a
     * latch whose count is one or zero.
     */
    volatile CountDownLatch hold = new CountDownLatch(0);
    private final HttpServer server;

    Recorder() throws IOException {
        // Port 0 makes the system pick a free port; the port actually chosen is read back for the
        // proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject().put("path", exchange.getRequestURI().getPath());
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                String value = URLDecoder.decode(pair[1], "UTF-8");
                // For example, packet=%5B%7B%7D%5D decodes to [{}] and is stored as a one-element
                // JSONArray; other fields stay strings.
                request.put(pair[0], pair[0].equals("base") || pair[0].equals("packet") ? new JSONTokener(value).nextValue() : value);
            }
            requests.add(request);
            // The request is recorded before this wait, so a test can inspect it while the sender
            // still has no answer.
            hold.await();
        } catch (JSONException | InterruptedException e) {
            // Wrapped to fit the IOException that HttpHandler.handle may throw; the client then
            // gets no 200.
            throw new IOException(e);
        }
        // A length of -1 sends no response body.
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    void stop() {
        // Frees any handler waiting on hold, since stop(0) does not wait for open exchanges to
        // finish.
        hold.countDown();
        server.stop(0);
    }
}
