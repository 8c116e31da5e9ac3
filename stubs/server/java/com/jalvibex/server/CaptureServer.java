package com.jalvibex.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the session-capture server, on this machine: it opens sessions for the apps it
 * knows, creates issues for their reports and takes the bundles' uploads, checking each against
 * its issue (size and MD5). An app can be stopped or killed, and sessions can be made single-use;
 * the server then answers with its error codes (99098 stop, 99099 kill, 14002 unknown or ended
 * session).
 */
public class CaptureServer {

    /** An issue the server created, with its bundle once uploaded. */
    public static class Issue {
        public final String id;
        public final JsonObject request;
        public byte[] bundle;

        Issue(String id, JsonObject request) {
            this.id = id;
            this.request = request;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String base;
    private final Set<String> apps = new HashSet<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Issue> issues = new HashMap<>();
    private final List<Issue> created = new ArrayList<>();
    private final Set<String> stopped = new HashSet<>();
    private final Set<String> killed = new HashSet<>();
    private boolean singleUseSessions;

    /** Serves the API at the given base address (http://127.0.0.1:port/path/) for the given apps. */
    public CaptureServer(String baseUrl, String... appTokens) throws IOException {
        URI uri = URI.create(baseUrl);
        base = uri.getPath();
        for (String token : appTokens) {
            apps.add(token);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(base, this::handle);
    }

    public CaptureServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void stopApp(String appToken) {
        stopped.add(appToken);
    }

    public synchronized void killApp(String appToken) {
        killed.add(appToken);
    }

    /** Sessions then end with the first issue created in them. */
    public synchronized void setSingleUseSessions(boolean singleUse) {
        singleUseSessions = singleUse;
    }

    public synchronized List<Issue> getIssues() {
        return new ArrayList<>(created);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(base.length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (exchange.getRequestMethod().equals("POST") && path.equals("sessions")) {
                answer(exchange, 200, createSession(parse(body)));
            } else if (exchange.getRequestMethod().equals("POST") && path.equals("issues")) {
                answer(exchange, 200, createIssue(parse(body), exchange));
            } else if (exchange.getRequestMethod().equals("PUT") && path.startsWith("bundles/")) {
                int status = upload(path.substring("bundles/".length()), body, exchange.getRequestHeaders().getFirst("Content-MD5"));
                answer(exchange, status, new JsonObject());
            } else {
                answer(exchange, 404, new JsonObject());
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, new JsonObject());
        }
    }

    private JsonObject parse(byte[] body) {
        return gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    private JsonObject createSession(JsonObject request) {
        JsonObject result = new JsonObject();
        String app = request.get("app_token").getAsString();
        if (apps.contains(app)) {
            String token = UUID.randomUUID().toString();
            sessions.put(token, app);
            result.addProperty("access_token", token);
            result.addProperty("isInvalid", false);
        } else {
            result.addProperty("isInvalid", true);
        }
        JsonObject response = new JsonObject();
        response.addProperty("ok", true);
        response.add("result", result);
        return response;
    }

    private JsonObject createIssue(JsonObject request, HttpExchange exchange) {
        String app = sessions.get(request.has("access_token") ? request.get("access_token").getAsString() : "");
        if (app == null || !app.equals(request.get("app_token").getAsString())) {
            return error(14002, "Session not found");
        }
        if (killed.contains(app)) {
            return error(99099, "App is disabled");
        }
        if (stopped.contains(app)) {
            return error(99098, "Recording is stopped for the app");
        }
        if (singleUseSessions) {
            sessions.remove(request.get("access_token").getAsString());
        }
        Issue issue = new Issue(UUID.randomUUID().toString(), request);
        issues.put(issue.id, issue);
        created.add(issue);
        JsonObject result = new JsonObject();
        result.addProperty("issue_id", issue.id);
        result.addProperty("endpoint", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + base + "bundles/" + issue.id);
        JsonObject response = new JsonObject();
        response.addProperty("ok", true);
        response.add("result", result);
        return response;
    }

    private int upload(String issueId, byte[] body, String md5) {
        Issue issue = issues.get(issueId);
        if (issue == null) {
            return 404;
        }
        try {
            String actual = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
            boolean sizeMatches = issue.request.get("bundle_size").getAsLong() == body.length;
            if (!actual.equals(md5) || !sizeMatches) {
                return 400;
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        issue.bundle = body;
        return 200;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject response = new JsonObject();
        response.addProperty("ok", false);
        response.add("error", error);
        return response;
    }

    private void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
