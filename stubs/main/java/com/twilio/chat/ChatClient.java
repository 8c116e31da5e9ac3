/*
 * Stand-in for the chat client library (com.twilio:chat-android, not served). Only what the
 * support part calls. A client carries its channel's messages through the chat service that its
 * access token names (a JWT whose claims chat_url, identity and channel_sid the support API
 * server stand-in issues): it joins, sends and polls over HTTP, and reports on the main thread.
 */
package com.twilio.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatClient {

    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, DENIED, FATAL_ERROR }

    public enum SynchronizationStatus { STARTED, CHANNELS_COMPLETED, COMPLETED, FAILED }

    /** Client options (none needed here). */
    public static class Properties {
        public static class Builder {
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    /** The channels that the user belongs to. */
    public class Channels {
        public void getUserChannelsList(CallbackListener<Paginator<ChannelDescriptor>> listener) {
            List<ChannelDescriptor> list = channelSid == null ? Collections.<ChannelDescriptor>emptyList()
                    : Collections.singletonList(new ChannelDescriptor(ChatClient.this, channelSid));
            main.post(() -> listener.onSuccess(new Paginator<>(list)));
        }
    }

    final Handler main = new Handler(Looper.getMainLooper());
    String token;
    String chatUrl;
    String identity;
    String channelSid;
    private ChatClientListener listener;
    private volatile ConnectionState state = ConnectionState.CONNECTING;
    final List<Channel> joined = Collections.synchronizedList(new ArrayList<Channel>());
    private Thread poller;

    public static String getSdkVersion() {
        // This is a fixed string, where Twilio's client answers its own library version.
        return "4.0.0-stand-in";
    }

    /**
     * The level is ignored; Twilio's client sets its log verbosity from it.
     */
    public static void setLogLevel(int level) {
    }

    public static void create(Context context, String token, Properties properties,
                              CallbackListener<ChatClient> listener) {
        ChatClient client = new ChatClient();
        if (!client.readToken(token)) {
            client.main.post(() -> listener.onError(new ErrorInfo(20101, "Invalid access token")));
            return;
        }
        client.state = ConnectionState.CONNECTED;
        client.startPolling();
        client.main.post(() -> listener.onSuccess(client));
    }

    boolean readToken(String jwt) {
        try {
            JSONObject claims = new JSONObject(new String(Base64.decode(jwt.split("\\.")[1], Base64.URL_SAFE),
                    StandardCharsets.UTF_8));
            chatUrl = claims.getString("chat_url");
            identity = claims.optString("identity", "end_user");
            channelSid = claims.optString("channel_sid", null);
            token = jwt;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
        // The client is synchronized as soon as it exists; the listener learns it now.
        main.post(() -> {
            if (this.listener != null) {
                this.listener.onConnectionStateChange(state);
                this.listener.onClientSynchronization(SynchronizationStatus.COMPLETED);
            }
        });
    }

    public void removeListener() {
        listener = null;
    }

    public void registerFCMToken(String token, StatusListener listener) {
        // Nothing is registered, and the call always reports success; Twilio's client registers
        // the token for push notifications and can report an error.
        main.post(listener::onSuccess);
    }

    public void unregisterFCMToken(String token, StatusListener listener) {
        // Likewise, nothing is unregistered, and the call always reports success.
        main.post(listener::onSuccess);
    }

    public void updateToken(String token, StatusListener listener) {
        if (readToken(token)) {
            main.post(listener::onSuccess);
        } else {
            main.post(() -> listener.onError(new ErrorInfo(20101, "Invalid access token")));
        }
    }

    public ConnectionState getConnectionState() {
        return state;
    }

    public Channels getChannels() {
        return new Channels();
    }

    public void shutdown() {
        state = ConnectionState.DISCONNECTED;
        if (poller != null) {
            poller.interrupt();
        }
        ChatClientListener current = listener;
        if (current != null) {
            main.post(() -> current.onConnectionStateChange(ConnectionState.DISCONNECTED));
        }
    }

    private void startPolling() {
        poller = new Thread(() -> {
            while (state == ConnectionState.CONNECTED && !Thread.currentThread().isInterrupted()) {
                for (Channel channel : new ArrayList<>(joined)) {
                    channel.poll();
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "chat-client");
        poller.setDaemon(true);
        poller.start();
    }

    /** A request to the chat service; the answer's body, or null when it failed. */
    String call(String method, String path, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(chatUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code >= 300) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    static Message message(JSONObject json) {
        return new Message(json.optString("sid"), json.optString("body"), json.optString("author"),
                json.optLong("index"), new java.util.Date(json.optLong("created")));
    }

    static List<Message> messages(String json) {
        List<Message> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(message(array.getJSONObject(i)));
            }
        } catch (Exception ignored) {
        }
        return list;
    }
}
