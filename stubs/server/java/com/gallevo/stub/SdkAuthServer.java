package com.gallevo.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the driving part's server, on this machine. Its SDK-key check
 * (GET /v6/authenticate_sdk) is a licence check: this stand-in always refuses it with 401, so
 * setup reports INVALID_SDK_KEY and the kill-switch re-check counts a failure. Every other path
 * answers 404. start() points the part at it through the "gallevo.api_base_url" setting.
 */
public final class SdkAuthServer {
    private final HttpServer server;

    private SdkAuthServer(HttpServer server) {
        this.server = server;
    }

    public static SdkAuthServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean auth = exchange.getRequestURI().getPath().equals("/v6/authenticate_sdk");
            byte[] body = (auth ? "{\"error\":\"invalid sdk key\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(auth ? 401 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("gallevo.api_base_url", "http://127.0.0.1:" + server.getAddress().getPort());
        return new SdkAuthServer(server);
    }

    public void stop() {
        System.clearProperty("gallevo.api_base_url");
        server.stop(0);
    }
}
