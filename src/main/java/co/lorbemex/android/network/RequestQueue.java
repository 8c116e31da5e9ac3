/*
 * Queues HTTP requests, sends them with the current bearer token, and delivers results on the main
 * executor. enqueue adds a request to the pending deque and calls dispatchNext. dispatchNext
 * starts authentication when there are no credentials; otherwise it sends queued requests while
 * fewer than two are in flight. Each finished task frees its slot and calls dispatchNext again. A
 * 401 response puts the request back at the front and invalidates the token, and AuthManager's
 * onAuthenticated resumes dispatch. Transport failures are retried, while an authentication
 * failure fails every queued request.
 */
package co.lorbemex.android.network;

import android.net.Uri;

import co.lorbemex.android.clean.data.ChatUseCase;
import co.lorbemex.android.clean.presentation.error.ErrorHandler;
import co.lorbemex.android.clean.util.AppUtilities;
import co.lorbemex.android.common.util.IoUtils2;
import co.lorbemex.android.http.method.HttpMethod;
import co.lorbemex.android.network.error.ClientException;
import co.lorbemex.android.network.error.ServerException;
import co.lorbemex.android.network.error.UnknownException;
import co.lorbemex.android.internal.AppConfig;
import co.lorbemex.android.libs.logging.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

public final class RequestQueue implements AuthManager.AuthListener {
    /**
     * The single shared instance, created by the first getInstance call; later calls ignore their
     * arguments.
     */
    private static RequestQueue instance;

    /**
     * Counts tasks handed to the worker executor that have not yet reported back; dispatchNext
     * starts new requests only while this is below two.
     */
    final AtomicInteger inFlight;
    /**
     * Requests waiting to be sent; every access locks on this deque itself.
     */
    final Deque<PendingRequest<?>> pending;
    final AppUtilities executors;
    final AuthManager transport;
    final ErrorHandler errorHandler;
    final ChatUseCase sessionSource;

    private final AppConfig context;

    public static RequestQueue getInstance(AppConfig context, ChatUseCase sessionSource, AppUtilities executors,
                                           AuthManager transport, ErrorHandler errorHandler) {
        if (instance == null) {
            instance = new RequestQueue(context, sessionSource, executors, transport, errorHandler);
        }
        return instance;
    }

    private RequestQueue(AppConfig context, ChatUseCase sessionSource, AppUtilities executors,
                         AuthManager transport, ErrorHandler errorHandler) {
        this.pending = new ArrayDeque<>();
        this.inFlight = new AtomicInteger();
        this.context = context;
        this.sessionSource = sessionSource;
        this.executors = executors;
        this.transport = transport;
        // Registering as a listener lets onAuthenticated and onFailure below react to
        // authentication results.
        this.transport.addListener(this);
        this.errorHandler = errorHandler;
    }

    void dispatchNext() {
        final Credentials credentials = transport.getToken();
        // Without credentials nothing is sent and the requests stay pending until onAuthenticated
        // calls dispatchNext again.
        if (credentials == null) {
            transport.authenticate();
            return;
        }

        synchronized (pending) {
            // Example: with five pending and one in flight, only one request is sent, because send
            // raises inFlight to two before the loop checks again.
            while (pending.size() > 0 && inFlight.get() < 2) {
                final PendingRequest<?> pendingRequest = pending.poll();
                if (pendingRequest != null) {
                    send(credentials, pendingRequest);
                }
            }
        }
    }

    private void addAuthHeaders(Credentials credentials, HttpRequest request) {
        // Only requests to the configured base URL get the version header, the token and the
        // device id, so other hosts never receive the bearer token.
        if (!request.url.startsWith(context.baseUrl)) {
            return;
        }

        request.addHeader("Ujet-Sdk-Version", "0.31.0");
        request.addHeader("Authorization", String.format("Bearer %s", credentials.token));

        // Substitute the device id placeholder in the URL and the body
        final Account account = credentials.account;
        // The placeholder is matched in its URI-encoded form, as it appears in an encoded URL, and
        // the same encoded key is replaced in the body.
        final String deviceIdKey = Uri.encode("<device_id>");
        // A null deviceId is written as the text null, since String.valueOf is given an Integer
        // object.
        request.replaceInUrl(deviceIdKey, String.valueOf(account.deviceId));
        request.replaceInBody(deviceIdKey, String.valueOf(account.deviceId));
    }

    void send(final Credentials credentials, final PendingRequest<?> pendingRequest) {
        final HttpRequest request = pendingRequest.request;
        addAuthHeaders(credentials, request);

        final HttpTask task = new HttpTask(request, new HttpCallback() {

            @Override
            public void onResponse(HttpRequest request, HttpResponse response) {
                // The slot is freed first so the dispatchNext call at the end can start another
                // request.
                inFlight.decrementAndGet();

                final int code = response.statusCode;
                // The body is read into a string here, before delivery moves to the main executor.
                final String body = IoUtils2.readString(response.body);

                // A 401 puts the request back at the front so it runs first after
                // re-authentication; it does not count as an attempt and no callback is called.
                if (code == 401) {
                    synchronized (pending) {
                        pending.addFirst(pendingRequest);
                    }
                    Logger.info("Unauthorized! This request will be ran after authentication");
                    transport.invalidate();
                } else {
                    final HttpMethod method = request.method;
                    final String url = request.url;
                    Logger.debug();
                    if (pendingRequest.callback != null) {
                        // The response body string fills DeliverResponse's url slot; with no
                        // callback the response is simply dropped.
                        executors.mainExecutor.execute(new DeliverResponse(RequestQueue.this, code, body, pendingRequest, response.headers));
                    }
                }

                dispatchNext();
            }

            @Override
            public void onFailure(HttpRequest request, IOException error) {
                inFlight.decrementAndGet();

                // Counts transport failures for this request. Failures one and two resend it with
                // the same credentials, and the third fails the request; for example, three
                // IOExceptions in a row give resend, resend, then DeliverError.
                final int attempt = pendingRequest.nextAttempt();
                final HttpMethod method = request.method;
                final String url = request.url;
                if (attempt < 3) {
                    Logger.debug();
                    // The retry takes back the slot freed above, so dispatchNext is not needed
                    // here.
                    send(credentials, pendingRequest);
                } else {
                    Logger.debug();
                    // DeliverError is queued even without a callback; it either reports a code or
                    // calls the callback only if one is set.
                    executors.mainExecutor.execute(new DeliverError(RequestQueue.this, error, pendingRequest));
                    dispatchNext();
                }
            }

        });

        // inFlight is raised before the task runs, so the loop in dispatchNext sees the new count
        // at once.
        inFlight.incrementAndGet();
        executors.workerExecutor.execute(task);
    }

    /**
     * Adds the request together with the class its JSON body is parsed into, then tries to
     * dispatch it right away.
     */
    public <T> void enqueue(HttpRequest request, Class<T> clazz, Callback<T> callback) {
        synchronized (pending) {
            final PendingRequest<T> pendingRequest = new PendingRequest<>(request, clazz, callback);
            pending.add(pendingRequest);
        }
        final HttpMethod method = request.method;
        final String url = request.url;
        Logger.debug();

        dispatchNext();
    }

    /**
     * Called when authentication fails; every pending request is failed and the deque is emptied.
     * Errors are mapped as in DeliverError. When a code results, each pending request whose URL
     * lacks rating triggers its own handleError call. Every other request gets the mapped error
     * through its callback on the main executor.
     */
    @Override
    public void onFailure(final Throwable error) {
        Throwable refinedError = error;
        if (isNetworkError(refinedError)) {
            refinedError = new UnknownException();
        }
        int errorCode = 0;
        if (refinedError instanceof ClientException) {
            errorCode = 100;
        } else if (refinedError instanceof ServerException) {
            errorCode = 101;
        } else if (refinedError instanceof UnknownException) {
            errorCode = 1;
        }
        synchronized (pending) {
            for (PendingRequest<?> pendingRequest : pending) {
                final Callback<?> callback = pendingRequest.callback;
                if (errorCode > 0 && !pendingRequest.request.url.contains("rating")) {
                    errorHandler.handleError(errorCode);
                    continue;
                }
                if (callback != null) {
                    final HttpRequest request = pendingRequest.request;
                    final Throwable actualError = refinedError;
                    executors.mainExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(request, actualError);
                        }
                    });
                }
            }
            // Clearing drops every request that was pending, including those reported only through
            // the ErrorHandler.
            pending.clear();
        }
    }

    /**
     * Treats connect failures, timeouts and unknown hosts as network errors, and also a connect
     * failure or timeout given as the error's direct cause.
     */
    static boolean isNetworkError(final Throwable error) {
        return error instanceof ConnectException
                || error instanceof SocketTimeoutException
                || error instanceof UnknownHostException
                || error.getCause() instanceof ConnectException
                || error.getCause() instanceof SocketTimeoutException;
    }

    /**
     * Resumes sending once AuthManager has new credentials.
     */
    @Override
    public void onAuthenticated() {
        dispatchNext();
    }

    /**
     * One queued request with its callback, the class its body is parsed into, and its failure
     * count.
     */
    final class PendingRequest<T> {

        private int attempts;
        HttpRequest request;
        Callback<T> callback;
        Class<T> type;

        PendingRequest(HttpRequest request, Class<T> type, Callback<T> callback) {
            this.request = request;
            this.callback = callback;
            this.type = type;
        }

        /**
         * Increments before returning, so the first failure yields 1.
         */
        synchronized int nextAttempt() {
            attempts += 1;
            return attempts;
        }
    }

}
