/*
 * Receives the JWT that the app signed for this request. It drops the token if a newer request
 * exists, and checks the token's structure and payload. It then saves the end user from the
 * payload and starts the phone number lookup, whose PhoneNumberCallback goes on to performAuth. An
 * invalid JWT or an unreadable payload reports a ServerException to the listeners.
 */
package co.lorbemex.android.network;

import android.content.Intent;
import android.text.TextUtils;

import co.lorbemex.android.UjetTokenCallback;
import co.lorbemex.android.clean.devicephone.check.CheckPhoneNumber;
import co.lorbemex.android.clean.enduser.update.SaveEndUser;
import co.lorbemex.android.clean.entity.auth.AuthTokenRequestPayload;
import co.lorbemex.android.clean.entity.enduser.EndUser;
import co.lorbemex.android.common.util.JwtUtils;
import co.lorbemex.android.network.error.ServerException;
import co.lorbemex.android.libs.logging.Logger;

final class TokenCallback implements UjetTokenCallback {

    final AuthManager authManager;
    final int requestId;

    TokenCallback(AuthManager authManager, int requestId) {
        this.authManager = authManager;
        this.requestId = requestId;
    }

    @Override
    public void onError() {
        // Marks this request as completed without notifying any listener, so a later
        // authenticate() is not blocked. It then broadcasts the close intent.
        authManager.completedCount = Math.max(authManager.completedCount, requestId);
        authManager.broadcastManager.sendBroadcast(
                new Intent("co.lorbemex.broadcast.close_sdk"));
    }

    @Override
    public void onToken(String token) {
        // A newer request has replaced this one, so the token is ignored and nothing is notified;
        // the newer request will advance completedCount.
        if (authManager.isOutdated(requestId)) {
            return;
        }
        // At first, let's check the JWT structure and fetch auth payload from it
        if (!JwtUtils.isValidJwt(token)) {
            Logger.warn("JWT of auth token is invalid");
            ServerException reason = new ServerException("JWT doesn't have a payload");
            authManager.notifyFailure(requestId, reason);
            return;
        }

        String payload = JwtUtils.getPayload(token);
        AuthTokenRequestPayload requestPayload = authManager.jsonParser.fromJson(payload,
                AuthTokenRequestPayload.class);
        // If we cannot get a proper payload, we just abort authorization process
        if (requestPayload == null) {
            Logger.warn("Auth token request payload doesn't exist");
            ServerException reason = new ServerException("JWT doesn't have a payload");
            authManager.notifyFailure(requestId, reason);
            return;
        }

        // We have to store end user information to cache
        String name = TextUtils.isEmpty(requestPayload.name)
                ? authManager.getUserName() : requestPayload.name;
        // The name falls back to the stored or newly generated "Mobile User" name when the payload
        // has none.
        EndUser event = new EndUser(requestPayload.identifier, name, requestPayload.email);
        authManager.useCases.execute(authManager.endUserEvent, new SaveEndUser.SaveEndUserRequest(event));
        // Without an identifier, the stored generated name is dropped
        if (TextUtils.isEmpty(event.identifier)) {
            // With no identifier, the cached generated name is removed, so the next getUserName()
            // creates a fresh one.
            authManager.prefs.edit().remove("user_name").apply();
        }

        // Obtain phone number and start and actual authorization process
        authManager.useCases.executeWithListener(authManager.phoneFetchRequest, new CheckPhoneNumber.CheckPhoneNumberRequest(),
                new PhoneNumberCallback(authManager, requestId, token, event));
    }
}
