/*
 * Wraps an OkHttp WebSocket so that its traffic is recorded under a random session id made for
 * each instance, while calls and callbacks still reach the real socket and the app's listener. The
 * connection must be opened with getForwardingListener() as its listener. Once the real socket
 * exists it is handed in through setDelegate, and the app's listener through setListener. Each
 * forwarding callback records the event first and then passes it on, so the recorder sees it even
 * when no listener is set. Outgoing text is recorded only after the delegate accepts it; binary
 * frames and the closing callback are forwarded without being recorded.
 */
package com.jalvibex.library.network.websocket;

import com.jalvibex.library.network.NetworkManager;

import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class TrackedWebSocket implements WebSocket {

    /**
     * Volatile so that a delegate or listener set on one thread is seen by callbacks and calls
     * running on another; until setDelegate runs, every WebSocket method below returns null, 0 or
     * false, or does nothing.
     */
    private volatile WebSocket delegate;
    private volatile WebSocketListener listener;
    private final String sessionId = UUID.randomUUID().toString();

    private final WebSocketListener forwardingListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            NetworkManager.getInstance().getWebSocketRecorder().recordOpen(sessionId, response);
            // Passes on the socket argument as OkHttp delivered it, not this wrapper, so a
            // listener that sends through that argument bypasses recordSent.
            if (listener != null) {
                listener.onOpen(webSocket, response);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            NetworkManager.getInstance().getWebSocketRecorder().recordMessage(sessionId, text);
            if (listener != null) {
                listener.onMessage(webSocket, text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (listener != null) {
                listener.onMessage(webSocket, bytes);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            if (listener != null) {
                listener.onClosing(webSocket, code, reason);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            NetworkManager.getInstance().getWebSocketRecorder().recordClosed(sessionId, code, reason);
            if (listener != null) {
                listener.onClosed(webSocket, code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            NetworkManager.getInstance().getWebSocketRecorder().recordFailure(sessionId, t, response);
            if (listener != null) {
                listener.onFailure(webSocket, t, response);
            }
        }
    };

    public WebSocketListener getForwardingListener() {
        return forwardingListener;
    }

    public void setDelegate(WebSocket delegate) {
        this.delegate = delegate;
    }

    public void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    @Override
    public Request request() {
        if (delegate != null) {
            return delegate.request();
        }
        return null;
    }

    @Override
    public long queueSize() {
        if (delegate != null) {
            return delegate.queueSize();
        }
        return 0;
    }

    @Override
    public boolean send(String text) {
        boolean result = false;
        if (delegate != null) {
            result = delegate.send(text);
        }
        // A false result, including the case with no delegate, means the text was not queued, so
        // nothing is recorded as sent.
        if (result) {
            NetworkManager.getInstance().getWebSocketRecorder().recordSent(sessionId, text);
        }
        return result;
    }

    @Override
    public boolean send(ByteString bytes) {
        if (delegate != null) {
            return delegate.send(bytes);
        }
        return false;
    }

    @Override
    public boolean close(int code, String reason) {
        if (delegate != null) {
            return delegate.close(code, reason);
        }
        return false;
    }

    @Override
    public void cancel() {
        if (delegate != null) {
            delegate.cancel();
        }
    }
}
