package com.gallevo.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the driving part's server, on this machine. Its SDK-key check
 * (GET /v6/authenticate_sdk) is a licence check: this stand-in always refuses it with 401, so
 * setup reports INVALID_SDK_KEY and the kill-switch re-check counts a failure. Every other path
 * answers 404. The part speaks HTTPS only: start() makes a certificate for 127.0.0.1 with the
 * JDK's keytool, has this JVM trust it (as a device would trust an installed certificate), and
 * points the part at the server through the "gallevo.api_base_url" setting; received() lists the
 * requests it got (method, path and Authorization header).
 */
public final class SdkAuthServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();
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
            boolean auth = exchange.getRequestURI().getPath().equals("/v6/authenticate_sdk");
            byte[] body = (auth ? "{\"error\":\"invalid sdk key\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(auth ? 401 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("gallevo.api_base_url", "https://127.0.0.1:" + server.getAddress().getPort());
        return new SdkAuthServer(server, received);
    }

    /** The server's TLS context; this JVM's HTTPS clients trust its certificate from now on. */
    private static SSLContext trustedContext() throws IOException {
        File dir = Files.createTempDirectory("gallevo-stand-in").toFile();
        File keys = new File(dir, "server.p12");
        File cert = new File(dir, "server.cer");
        File trust = new File(dir, "trust.p12");
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", new String(PASSWORD));
        keytool("-exportcert", "-alias", "server", "-keystore", keys.getPath(), "-storepass", new String(PASSWORD),
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trust.getPath(), "-storepass", new String(PASSWORD));
        try {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(load(keys), PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(load(trust));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            // Clients made from now on (OkHttp) and HttpsURLConnection trust this certificate.
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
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

    private static KeyStore load(File file) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private static void keytool(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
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
