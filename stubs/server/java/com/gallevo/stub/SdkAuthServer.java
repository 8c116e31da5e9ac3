package com.gallevo.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the driving part's server, on this machine. Its SDK-key check
 * (GET /v6/authenticate_sdk) is a licence check: this stand-in always refuses it with 401, so
 * setup reports INVALID_SDK_KEY and the kill-switch re-check counts a failure. Every other path
 * answers 404. The part speaks HTTPS only: the server uses the stand-ins' key for localhost
 * (stubs/server/data/chat-stand-in.p12), which the build's JVM trusts, and start() points the part
 * at it through the "gallevo.api_base_url" setting; received() lists the requests it got (method,
 * path and Authorization header).
 */
public final class SdkAuthServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final HttpsServer server;
    private final List<String> received;

    private SdkAuthServer(HttpsServer server, List<String> received) {
        this.server = server;
        this.received = received;
    }

    public static SdkAuthServer start() throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(trustedContext()));
        List<String> received = new ArrayList<>();
        server.createContext("/", exchange -> {
            synchronized (received) {
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            }
            exchange.getRequestBody().readAllBytes();
            // The Authorization header is only logged, never checked, so every SDK key, valid or
            // not, gets 401 here, where the real check would accept a valid key.
            boolean auth = exchange.getRequestURI().getPath().equals("/v6/authenticate_sdk");
            byte[] body = (auth ? "{\"error\":\"invalid sdk key\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(auth ? 401 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("gallevo.api_base_url", "https://localhost:" + server.getAddress().getPort());
        return new SdkAuthServer(server, received);
    }

    /** The server's TLS context, with the stand-ins' key that the build's JVM trusts (surefire argLine). */
    private static SSLContext trustedContext() throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/server/data/chat-stand-in.p12")) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), null, null);
            initJdkTls(context);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * The JDK's TLS classes read their named groups once, from the first security provider; under
     * Robolectric that is Conscrypt, whose EC parameters they can't read. They are read here with
     * the JDK's own providers first.
     */
    private static void initJdkTls(SSLContext context) {
        Provider[] providers = Security.getProviders();
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider(conscrypt.getName());
        }
        try {
            context.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, Arrays.asList(providers).indexOf(conscrypt) + 1);
            }
        }
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        System.clearProperty("gallevo.api_base_url");
        server.stop(0);
    }
}
