/*
 * Stand-in for the voice-call client library (see Voice): one call. It posts its parameters to
 * the "voice_url" claim of the access token (a JWT) and is connected when the server answers 2xx;
 * disconnect posts to the same URL with "/disconnect" appended.
 */
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Call {

    public enum State {
        CONNECTING, RINGING, CONNECTED, RECONNECTING, DISCONNECTED
    }

    public interface Listener {
        void onConnectFailure(Call call, CallException error);

        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException error);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException error);
    }

    private final ConnectOptions options;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile State state = State.CONNECTING;
    private volatile boolean muted;
    private String voiceUrl;

    Call(ConnectOptions options, Listener listener) {
        this.options = options;
        this.listener = listener;
    }

    void start() {
        voiceUrl = claim(options.accessToken, "voice_url");
        if (voiceUrl == null) {
            fail(new CallException(20101, "Invalid access token"));
            return;
        }
        // This stub goes straight from CONNECTING to CONNECTED or DISCONNECTED and never enters
        // RINGING or RECONNECTING, so onRinging, onReconnecting and onReconnected are never
        // called, unlike the library.
        new Thread(() -> {
            int code = post(voiceUrl, options.params);
            main.post(() -> {
                if (state != State.CONNECTING) return;
                if (code >= 200 && code < 300) {
                    state = State.CONNECTED;
                    listener.onConnected(this);
                } else {
                    fail(new CallException(31000 + Math.max(code, 0) % 1000, "Connection failed: " + code));
                }
            });
        }, "voice-call").start();
    }

    private void fail(CallException error) {
        state = State.DISCONNECTED;
        main.post(() -> listener.onConnectFailure(this, error));
    }

    public State getState() {
        return state;
    }

    public void mute(boolean mute) {
        // Only the flag changes; this stub carries no audio, whereas the library stops sending the
        // microphone's audio while muted.
        muted = mute;
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) return;
        boolean wasConnected = state == State.CONNECTED;
        state = State.DISCONNECTED;
        if (wasConnected && voiceUrl != null) {
            new Thread(() -> post(voiceUrl + "/disconnect", options.params), "voice-call").start();
        }
        main.post(() -> listener.onDisconnected(this, null));
    }

    private static String claim(String jwt, String name) {
        try {
            String[] parts = jwt.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            return claims.optString(name, null);
        } catch (Exception e) {
            return null;
        }
    }

    private int post(String url, Map<String, String> params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + options.accessToken);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (IOException e) {
            return -1;
        }
    }
}
