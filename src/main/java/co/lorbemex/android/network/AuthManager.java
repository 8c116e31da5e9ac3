package co.lorbemex.android.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.UjetPayloadType;
import co.lorbemex.android.clean.data.ChatUseCase;
import co.lorbemex.android.clean.data.auth.AuthData;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.devicephone.check.CheckPhoneNumber;
import co.lorbemex.android.clean.enduser.update.SaveEndUser;
import co.lorbemex.android.clean.entity.enduser.EndUser;
import co.lorbemex.android.clean.util.AppUtilities;
import co.lorbemex.android.common.util.DateUtils;
import co.lorbemex.android.common.util.IoUtils2;
import co.lorbemex.android.common.util.JwtUtils;
import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.http.method.HttpMethod;
import co.lorbemex.android.network.error.ClientException;
import co.lorbemex.android.network.error.ServerException;
import co.lorbemex.android.response.MessageResponse;
import co.lorbemex.android.internal.AppConfig;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of the in-memory auth credentials. Each authenticate call gets an increasing
 * request id, and only the newest id may finish the flow or notify listeners.
 */
public final class AuthManager {
    private static AuthManager instance;
    private final AppConfig config;
    final LocalBroadcastManager broadcastManager;
    final SharedPreferences prefs;
    final AppUtilities executors;
    final ChatUseCase jsonParser;
    final UseCaseHandler useCases;
    final SaveEndUser endUserEvent;
    final CheckPhoneNumber phoneFetchRequest;
    private final ReadWriteLock lock;
    final List<AuthListener> listeners;

    /**
     * Guarded by lock; null until a token is saved and again after invalidate().
     */
    Credentials currentToken;
    /**
     * Incremented once per started request; its current value is the id of the newest request.
     */
    int requestCount;
    /**
     * Highest request id that has finished, whether it succeeded or failed. It only grows, through
     * Math.max.
     */
    int completedCount;
    /**
     * IVR parameters. They are used only when callId is non-zero and nonce is non-empty, and both
     * are cleared together.
     */
    int callId;
    String nonce;

    private AuthManager(AppConfig config, Context context, AppUtilities executors, ChatUseCase jsonParser,
                UseCaseHandler useCases, SaveEndUser endUserEvent, CheckPhoneNumber phoneFetchRequest) {
        this.config = config;
        broadcastManager = LocalBroadcastManager.getInstance(context);
        prefs = context.getSharedPreferences("co.lorbemex.android.data.auth", Context.MODE_PRIVATE);
        this.executors = executors;
        this.jsonParser = jsonParser;
        this.useCases = useCases;
        this.endUserEvent = endUserEvent;
        this.phoneFetchRequest = phoneFetchRequest;
        lock = new ReentrantReadWriteLock();
        listeners = new ArrayList<AuthListener>();
    }

    /**
     * Lazily creates the single instance. Later calls ignore their arguments. Not synchronized, so
     * concurrent first calls could each construct one.
     */
    public static AuthManager getInstance(AppConfig config, Context context, AppUtilities executors, ChatUseCase jsonParser,
                                          UseCaseHandler useCases, SaveEndUser endUserEvent, CheckPhoneNumber phoneFetchRequest) {
        if (instance == null) {
            instance = new AuthManager(config, context, executors, jsonParser, useCases, endUserEvent, phoneFetchRequest);
        }
        return instance;
    }

    /**
     * Build an authorizing body using given arguments.
     *
     * @param companyId company id of an end user.
     * @param token JWT token containing also user information.
     * @param deviceToken token for push messages.
     * @param deviceUuid Unique identifier of a device.
     * @param appIdentifier identifier of the app.
     * @param phoneNumber phone number of the device, may be null.
     * @param callId call id of an IVR to associate the IVR and the call.
     * @param nonce nonce value of an IVR to associate the IVR and the call.
     * @return serialized string has JWT claims and related information, or null on failure.
     */
    private static String buildAuthBody(final String companyId, final String token, final String deviceToken,
                                        final String deviceUuid, final String appIdentifier, final String phoneNumber,
                                        final Integer callId, final String nonce) {
        try {
            JSONObject body = new JSONObject()
                    .put("end_user", new JSONObject()
                            .put("company_id", companyId)
                            .put("token", token)
                            .put("device", new JSONObject()
                                    .put("device_type", "android")
                                    .put("device_token", deviceToken)
                                    .put("device_uuid", deviceUuid)
                                    .put("app_identifier", appIdentifier)
                                    .putOpt("phone_number", phoneNumber)));

            // IVR fields are added only as a pair. If either one is null, the body is a plain auth
            // body.
            if (nonce != null && callId != null) {
                body.putOpt("nonce", nonce)
                        .putOpt("call_id", callId);
            }
            return body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True while some started request is newer than the last completed one. For example,
     * requestCount 3 and completedCount 2 means one request is in flight.
     */
    private synchronized boolean hasPendingRequest() {
        return completedCount < requestCount;
    }

    /**
     * If there's no pending request running in background, register a new request counts and
     * then request a new JWT token to app developer. afterward, perform an authorization with
     * the token.
     *
     * @see #performAuth(int, String, EndUser, String)
     */
    public synchronized void authenticate() {
        // Coalesces calls, so the caller waits for the in-flight request's listeners instead of
        // starting another.
        if (hasPendingRequest()) {
            return;
        }

        // Register a new request
        final int requestId = ++requestCount;

        executors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("name", getUserName());

                UjetInternal.getUjetRequestListener().onSignPayloadRequest(params,
                        UjetPayloadType.AuthToken, new TokenCallback(AuthManager.this, requestId));
            }
        });
        Logger.info("Begin to authenticate");
    }

    /**
     * IVR call requires additional parameters - call id and nonce.
     * If they're missing, this function performs common authorization.
     *
     * @see #authenticate()
     */
    public synchronized void authenticateWithCall(int callId, String nonce) {
        // Missing IVR data falls back to plain auth and clears any stale IVR values first.
        if (TextUtils.isEmpty(nonce) || callId == 0) {
            this.callId = 0;
            this.nonce = null;

            authenticate();
            return;
        }

        // These parameters will be used to authorize in performAuth
        this.callId = callId;
        this.nonce = nonce;

        // Register a new request
        final int requestId = ++requestCount;
        executors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("name", getUserName());

                UjetInternal.getUjetRequestListener().onSignPayloadRequest(params,
                        UjetPayloadType.AuthToken, new TokenCallback(AuthManager.this, requestId));
            }
        });

        Logger.infof("Begin to authenticate with call id: %d, nonce: %s", callId, nonce);
    }

    /**
     * With JWT token, end user info, etc, make his device get authorized by backend server.
     * If IVR specific parameters exist, they will be also used in this function.
     *
     * @param requestId id of a request by {@link #authenticate()} or
     * {@link #authenticateWithCall(int, String)}
     */
    final void performAuth(final int requestId, final String token, final EndUser endUser, final String phoneNumber) {
        // Checked both before sending and after the response, because a newer request may start at
        // any point in between.
        if (isOutdated(requestId)) {
            return;
        }

        final String companyId = config.companyId;
        // Get the registered push notification token from app developer
        final String deviceToken = UjetInternal.getUjetRequestListener().onRequestPushToken();
        // Retrieve stored device uuid from cache or newly created one
        String deviceUuid = prefs.getString("uuid", null);
        // Generated on first use and persisted, so the same device keeps one uuid across launches.
        if (deviceUuid == null) {
            deviceUuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", deviceUuid).apply();
        }
        final String body = buildAuthBody(companyId, token, deviceToken, deviceUuid,
                ServiceLocator.getConfig().appIdentifier, phoneNumber, callId, nonce);

        // Build POST params
        final HttpRequest request = new HttpRequest.RequestBuilder(
                config.baseUrl, "auth/token", HttpMethod.Post)
                .header("Ujet-Sdk-Version", "0.31.0")
                .jsonBody(body)
                .build();

        executors.workerExecutor.execute(new HttpTask(request, new HttpCallback() {
            @Override
            public void onResponse(HttpRequest request, final HttpResponse response) {
                // Read the response body before its stream gets closed
                final int statusCode = response.statusCode;
                // Must be read here on the network thread. HttpTask closes the stream once this
                // callback returns.
                final String responseBody = IoUtils2.readString(response.body);
                // Process the response body on the main thread
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isOutdated(requestId)) {
                            return;
                        }

                        // Now we have got a response from backend server and obtained its
                        // status code by responseCode
                        boolean authenticated = false;
                        String message = null;
                        // Any status below 400 is treated as success and parsed as an
                        // AuthData. Otherwise the body is parsed for an error message.
                        if (statusCode < 400) {
                            AuthData authModel =
                                jsonParser.fromJson(responseBody, AuthData.class);
                            if (authModel != null) {
                                authenticated = saveToken(authModel.authToken);
                            }
                        } else {
                            MessageResponse error = jsonParser.fromJson(responseBody,
                                MessageResponse.class);
                            if (error == null) {
                                message = "unknown reason";
                            } else {
                                message = error.message;
                            }

                            Logger.warn("Failed to authenticate by %s", message);
                        }

                        // Success needs both a parsed body and a token that saveToken accepted.
                        if (authenticated && currentToken != null) {
                            // We have successfully authorized!
                            EndUser newEndUser = new EndUser(
                                    currentToken.account.endUserId,
                                    endUser.identifier,
                                    endUser.name,
                                    endUser.email);

                            // Save end user's information.
                            useCases.execute(endUserEvent, new SaveEndUser.SaveEndUserRequest(newEndUser));

                            Credentials credentials = currentToken;
                            Account account = credentials.account;
                            // 0 means no end user id; the logger is left unchanged.
                            if (account.endUserId != 0) {
                                Logger.setEndUserId(account.endUserId);
                            }
                            if (account.subdomain != null) {
                                Logger.setSubdomain(account.subdomain);
                            }

                            // Let the client be aware of successful authorization.
                            executors.backgroundExecutor.execute(new FailureNotifier(AuthManager.this, requestId, credentials));
                            Logger.info("Authenticated");
                        } else if (!TextUtils.isEmpty(AuthManager.this.nonce)) {
                            // If Authorization with InAppIvr is failed,
                            // Authorize with basic authentication mode again.
                            AuthManager.this.callId = 0;
                            AuthManager.this.nonce = null;

                            // Retry with the same token, without the IVR parameters
                            performAuth(requestId, token, endUser, phoneNumber);

                             Logger.info("Failed to authenticate may be caused by InAppIvr nonce expiration");
                        } else if( message != null && message.contains("token is invalid")) {
                             notifyFailure(requestId, new ServerException( message ));
                        } else {
                            notifyFailure(requestId, new ClientException( message ));
                        }
                    }
                });
            }

            @Override
            public void onFailure(HttpRequest request, IOException e) {
                // Transport errors pass the IOException to listeners unchanged.
                notifyFailure(requestId, e);

                Logger.error(e, "Failed to authenticate");
            }
        }));
    }

    /**
     * Notify listeners that we don't have a valid token for edge server to access.
     *
     * @param requestId current request id
     * @param e throwable object
     */
    final void notifyFailure(final int requestId, final Throwable e) {
        // Listeners run on the background executor, and only when this request is the newest one.
        // Older failures are only recorded as completed.
        executors.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Unsynchronized update from a background thread; hasPendingRequest reads it under
                // the monitor.
                completedCount = Math.max(completedCount, requestId);
                if (completedCount < requestCount) {
                    return;
                }
                for (AuthListener l : listeners) {
                    l.onFailure(e);
                }
            }
        });
    }

    /**
     * Register a listener.
     */
    final synchronized void addListener(AuthListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Returns whether a request with given id is obsolete.
     */
    final synchronized boolean isOutdated(final int requestId) {
        // Any id older than the newest issued id is stale. Equal ids are still current.
        return requestId < requestCount;
    }

    /**
     * Save an access token with its account in the memory.
     *
     * @param token access token
     * @return returns whether given token is valid and saved.
     */
    final boolean saveToken(String token) {
        // The token is stored only if it is a well-formed JWT whose payload parses as an Account.
        if (!JwtUtils.isValidJwt(token)) {
            return false;
        }
        final String payload = JwtUtils.getPayload(token);
        final Account account = jsonParser.fromJson(payload, Account.class);
        if (account == null) {
            return false;
        } else {
            lock.writeLock().lock();
            try {
                currentToken = new Credentials(token, account);
            } finally {
                lock.writeLock().unlock();
            }
            return true;
        }
    }

    /**
     * Returns stored credential, or null if there is none.
     */
    final Credentials getToken() {
        lock.readLock().lock();
        try {
            return currentToken;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Clear all credential data.
     */
    public void invalidate() {
        lock.writeLock().lock();
        try {
            currentToken = null;
        } finally {
            lock.writeLock().unlock();
        }

        // Reset IVR call parameters
        synchronized (this) {
            callId = 0;
            nonce = null;
        }
        Logger.info("Invalidated auth token");
    }

    /**
     * Falls back to a generated name such as "Mobile User - 03/14 09:26". It is stored on first
     * use so later calls return the same name.
     */
    final String getUserName() {
        String userName = prefs.getString("user_name", null);
        if (userName == null) {
            userName = String.format("Mobile User - %s",
                    DateUtils.formatCurrentTime("MM/dd HH:mm"));
            prefs.edit().putString("user_name", userName).apply();
        }
        return userName;
    }

    interface AuthListener {
        void onAuthenticated();
        void onFailure(Throwable reason);
    }
}
