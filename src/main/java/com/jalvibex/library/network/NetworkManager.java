/*
 * Records the life of each tracked WebSocket as network events: opening, messages in both
 * directions, closing and failure. All of a socket's events share the socket's id and the method
 * WEBSOCKET, so they can be grouped per socket. Each event goes through
 * NetworkEventRecorder.record, so nothing is kept while network monitoring is off. The recorder is
 * a field of the one eagerly created manager.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import okhttp3.Response;

/** Records the app's network traffic as network events of the session. */
public class NetworkManager {

    private static final NetworkManager instance = new NetworkManager();

    private final WebSocketRecorder webSocketRecorder = new WebSocketRecorder();

    public static NetworkManager getInstance() {
        return instance;
    }

    public WebSocketRecorder getWebSocketRecorder() {
        return webSocketRecorder;
    }

    /** Records one event of a tracked WebSocket under its socket's id. */
    public static class WebSocketRecorder {

        public void recordOpen(String socketId, Response response) {
            NetworkEvent e = event(socketId, "open");
            // The URL is taken from the handshake response's request, so only the open event
            // carries it; the socket's later events have only the id.
            e.url = response.request().url().toString();
            e.status = response.code();
            NetworkEventRecorder.record(e);
        }

        public void recordMessage(String socketId, String text) {
            NetworkEvent e = event(socketId, "message");
            e.response_body = text;
            NetworkEventRecorder.record(e);
        }

        public void recordSent(String socketId, String text) {
            NetworkEvent e = event(socketId, "send");
            e.request_body = text;
            NetworkEventRecorder.record(e);
        }

        public void recordClosed(String socketId, int code, String reason) {
            NetworkEvent e = event(socketId, "close");
            e.status = code;
            e.response_body = reason;
            NetworkEventRecorder.record(e);
        }

        public void recordFailure(String socketId, Throwable t, Response response) {
            NetworkEvent e = event(socketId, "error");
            // A failure may come without a response, and then status is left null;
            // String.valueOf(t) keeps the throwable's class and message.
            e.status = response != null ? response.code() : null;
            e.response_body = String.valueOf(t);
            NetworkEventRecorder.record(e);
        }

        private static NetworkEvent event(String socketId, String type) {
            NetworkEvent e = new NetworkEvent();
            e.id = socketId;
            e.method = "WEBSOCKET";
            e.type = type;
            return e;
        }
    }
}
