package co.lorbemex.android.network;

import java.io.IOException;

/**
 * Exactly one method is called per HttpTask run.
 */
public interface HttpCallback {
    /**
     * Called with the response of a request
     */
    void onResponse(HttpRequest request, HttpResponse response);

    /**
     * Called when a request fails with an I/O error
     */
    void onFailure(HttpRequest request, IOException error);
}
