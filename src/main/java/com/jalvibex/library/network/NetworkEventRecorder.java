/*
 * Turns web view page loads, page failures and resource failures into network events. Each one
 * starts from a shared base that event builds from the stage, the URL and the request id. It then
 * goes to record, which keeps it only when a library context exists and that context's options
 * enable network monitoring. One eagerly created instance is shared through getInstance.
 */
package com.jalvibex.library.network;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

/** Records the page loads of the app's web views and their failures as network events. */
public class NetworkEventRecorder {

    private static final NetworkEventRecorder instance = new NetworkEventRecorder();

    public static NetworkEventRecorder getInstance() {
        return instance;
    }

    public void recordPageEvent(NetworkEventType type, String url, String requestId) {
        // Page events are always recorded as GET, whatever stage type is given.
        NetworkEvent e = event(type, url, requestId);
        e.method = "GET";
        record(e);
    }

    public void recordPageError(int errorCode, String description, String failingUrl, String requestId) {
        NetworkEvent e = event(NetworkEventType.Error, failingUrl, requestId);
        e.status = errorCode;
        e.response_body = description;
        record(e);
    }

    public void recordResourceError(WebResourceRequest request, WebResourceError error, String requestId) {
        NetworkEvent e = event(NetworkEventType.Error, request.getUrl().toString(), requestId);
        e.method = request.getMethod();
        e.status = error.getErrorCode();
        // The description is a CharSequence; String.valueOf turns it into text and gives "null"
        // when it is missing.
        e.response_body = String.valueOf(error.getDescription());
        record(e);
    }

    private static NetworkEvent event(NetworkEventType type, String url, String requestId) {
        NetworkEvent e = new NetworkEvent();
        e.id = requestId;
        e.type = type.toString();
        e.url = url;
        return e;
    }

    /** Records the event when the app lets network traffic be recorded. */
    public static void record(NetworkEvent e) {
        // When no context is available the event is dropped, not kept for later.
        LibraryContext context = LibraryContext.getInstance();
        if (context != null && context.getOptions().isNetworkMonitoringEnabled()) {
            context.getEventRecorder().addNetworkEvent(e);
        }
    }
}
