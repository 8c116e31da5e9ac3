/*
 * Builds a Result2 from a finished response and hands it to the request's callback. A status below
 * 400 is parsed into the requested type. Any other status is parsed as MessageResponse, and only
 * its message is kept, or null if parsing gives nothing.
 */
package co.lorbemex.android.network;

import co.lorbemex.android.response.MessageResponse;
import co.lorbemex.android.libs.logging.Logger;

final class DeliverResponse implements Runnable {

    final RequestQueue queue;
    final int statusCode;
    /**
     * RequestQueue.send passes the response body text into this slot, so this string, not a URL,
     * is what fromJson parses and what Result2 stores as its url.
     */
    final String url;
    final RequestQueue.PendingRequest<?> pendingRequest;
    final Headers2 headers;

    DeliverResponse(RequestQueue queue, int statusCode, String url,
                    RequestQueue.PendingRequest<?> pendingRequest, Headers2 headers) {
        this.queue = queue;
        this.statusCode = statusCode;
        this.url = url;
        this.pendingRequest = pendingRequest;
        this.headers = headers;
    }

    @Override
    public void run() {
        Result2 result;
        if (statusCode < 400) {
            final Object body = queue.sessionSource.fromJson(url, pendingRequest.type);
            result = new Result2<>(statusCode, url, body, headers);
        } else {
            final MessageResponse errorResp = queue.sessionSource.fromJson(url, MessageResponse.class);
            final String error = errorResp == null ? null : errorResp.message;
            result = new Result2<>(statusCode, url, error, headers);
            Logger.debug("%s %s => %d %s", pendingRequest.request.method, pendingRequest.request.url, statusCode, error);
        }
        pendingRequest.callback.onResponse(pendingRequest.request, result);
    }
}
