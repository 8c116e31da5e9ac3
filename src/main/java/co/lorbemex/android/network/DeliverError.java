/*
 * Runs on the main executor to report a request that failed after its retries. Network errors are
 * first turned into UnknownException. Client, server and unknown errors then go to the queue's
 * ErrorHandler as codes 100, 101 or 1 instead of to the callback. Any other error reaches the
 * request's callback, and so does an unknown error for a URL containing rating or calls.
 */
package co.lorbemex.android.network;

import co.lorbemex.android.network.error.ClientException;
import co.lorbemex.android.network.error.ServerException;
import co.lorbemex.android.network.error.UnknownException;

final class DeliverError implements Runnable {
    final RequestQueue queue;
    final Throwable error;
    final RequestQueue.PendingRequest<?> pendingRequest;

    DeliverError(RequestQueue queue, Throwable error, RequestQueue.PendingRequest<?> pendingRequest) {
        this.queue = queue;
        this.error = error;
        this.pendingRequest = pendingRequest;
    }

    @Override
    public void run() {
        Throwable refinedError = error;
        if (RequestQueue.isNetworkError(refinedError)) {
            refinedError = new UnknownException();
        }
        int errorCode = 0;
        if (refinedError instanceof ClientException) {
            errorCode = 100;
        } else if (refinedError instanceof ServerException) {
            errorCode = 101;
        } else if (refinedError instanceof UnknownException
                && !pendingRequest.request.url.contains("rating") && !pendingRequest.request.url.contains("calls")) {
            errorCode = 1;
        }
        // Once a code is handled, delivery ends here and the callback hears nothing.
        if (errorCode > 0) {
            queue.errorHandler.handleError(errorCode);
            return;
        }
        if (pendingRequest.callback != null) {
            pendingRequest.callback.onError(pendingRequest.request, refinedError);
        }
    }
}
