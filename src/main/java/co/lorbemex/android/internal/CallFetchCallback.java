/*
 * Handles the reply to a fetch of one call and opens the incoming-call screen only when the server
 * returns the same call id this callback was built for and that call is still connecting. The push
 * setup supplies the application context for the launch. Every other outcome just logs.
 */
package co.lorbemex.android.internal;

import co.lorbemex.android.activity.incomingcall.UjetIncomingCallActivity;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.libs.logging.Logger;

import java.net.HttpURLConnection;

public final class CallFetchCallback implements Callback<Call2> {

    /**
     * Supplies the application context that the incoming-call activity is started from.
     */
    final PushSetup pushSetup;
    /**
     * The id the fetched call must match before anything is launched.
     */
    final int callId;

    public CallFetchCallback(PushSetup pushSetup, int callId) {
        this.pushSetup = pushSetup;
        this.callId = callId;
    }

    @Override
    public void onResponse(HttpRequest request, Result2<Call2> result) {
        Call2 call = result.body;
        // A non-200 code or a null body falls through silently, with no log and no launch.
        if (result.code == HttpURLConnection.HTTP_OK && call != null) {
            // Launch UjetIncomingCallActivity if the call still connecting
            if (call.getId() == callId && CallState.fromValue(call.status).isConnecting()) {
                Logger.info("Start UjetIncomingCallActivity for call %d", call.getId());
                UjetIncomingCallActivity.launch(pushSetup.appContext, call.getId());
            } else {
                // Reached when the ids differ or the state is past connecting; the id logged here
                // is the fetched one, not callId.
                Logger.info("Call %d was already %s", call.getId(), CallState.fromValue(call.status).name());
            }
        }
    }

    @Override
    public void onError(HttpRequest request, Throwable error) {
        // Network failures are only logged, so the user is shown nothing.
        Logger.warn("Can't get call %d", callId);
    }

}
