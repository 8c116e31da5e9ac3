/*
 * Runs one voice call over the Twilio Voice SDK for a given call id. connect builds connect
 * options from the session token plus the call id and caller role, then opens the call; the SDK
 * callbacks update state and notify the listener. The last mute choice is kept in a field and
 * reapplied whenever a new call object is created. disconnect and shutdown end any active call;
 * state moves through the constants defined in VoipCall.
 */
package co.lorbemex.android.app.call.voip;

import android.content.Context;

import co.lorbemex.android.response.VideoSession;
import co.lorbemex.android.data.enums.VoipProvider;
import co.lorbemex.android.libs.logging.Logger;

import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.LogLevel;
import com.twilio.voice.Voice;

import java.util.HashMap;
import java.util.Map;

public final class TwilioVoipCall extends VoipCall {
    private final int callId;

    private final Context context;

    private Call call;
    private boolean muted;
    private boolean shutdown;
    /**
     * Package-visible and written from the SDK callbacks as well as from the methods here; it
     * holds one of the VoipCall state constants.
     */
    int state = STATE_IDLE;

    TwilioVoipCall(int callId, Context context) {
        // Only the application context is kept, so the call never holds on to an activity.
        this.context = context.getApplicationContext();
        this.callId = callId;
        Voice.setLogLevel(LogLevel.WARNING);
    }

    @Override
    public final void disconnect() {
        if (call != null) {
            // State becomes idle only later, when the SDK reports the disconnect through
            // onDisconnected.
            state = STATE_DISCONNECTING;
            call.disconnect();
            call = null;
        } else {
            state = STATE_IDLE;
        }
    }

    @Override
    public final synchronized void connect(VideoSession session, final VoipCallListener listener) {
        // A second connect is ignored while the existing call is in any state other than
        // disconnected.
        if (call != null && call.getState() != Call.State.DISCONNECTED) {
            Logger.debug("Skip to connect Twilio call because call status is %s", call.getState());
            return;
        }

        // Covers the window before the SDK reports a state: two quick calls set CONNECTING on the
        // first and return here on the second.
        if (state == STATE_CONNECTING) {
            Logger.debug("Skip to connect Twilio call because it is already on connecting");
            return;
        }

        Logger.debug("Start connecting Twilio call");
        state = STATE_CONNECTING;
        String accessToken = session.token;

        Map<String, String> params = new HashMap<>();
        // The call id and the fixed caller role go to the server as connection parameters.
        params.put("call_id", String.valueOf(callId));
        params.put("from", "end_user");

        ConnectOptions connectOptions = new ConnectOptions.Builder(accessToken)
                .params(params)
                .build();

        call = Voice.connect(context, connectOptions, new Call.Listener() {
            @Override
            public void onConnectFailure(Call call, CallException error) {
                // A failed connect resets state to idle, so a later connect is not blocked by the
                // CONNECTING guard.
                state = STATE_IDLE;
                listener.onConnectFailure(TwilioVoipCall.this);

                Logger.error(error, "Twilio VoIP was failed with error code: %d", error.getErrorCode());
            }

            @Override
            public void onConnected(Call call) {
                Logger.debug("Twilio call was connected");
                state = STATE_CONNECTED;
                listener.onConnected(TwilioVoipCall.this);
            }

            // Only the state changes here; the listener hears nothing until reconnection succeeds
            // or the call drops.
            @Override
            public void onReconnecting(Call call, CallException error) {
                Logger.debug("Twilio call is reconnecting");
                state = STATE_RECONNECTING;
            }

            @Override
            public void onReconnected(Call call) {
                Logger.debug("Twilio call is reconnected");
                state = STATE_RECONNECTED;
                listener.onReconnected(TwilioVoipCall.this);
            }

            @Override
            public void onDisconnected(Call call, CallException error) {
                // A disconnect carrying an error is reported as a connect failure, while a normal
                // end goes to onDisconnected.
                state = STATE_IDLE;

                if (error != null) {
                    listener.onConnectFailure(TwilioVoipCall.this);

                    Logger.error(error, "Twilio VoIP was disconnected with error code: %d", error.getErrorCode());
                } else {
                    listener.onDisconnected(TwilioVoipCall.this);
                }
            }

            @Override
            public void onRinging(Call call) {

            }
        });

        // Applies a mute chosen before this call object existed, so muting before connect still
        // takes effect.
        call.mute(muted);
    }

    @Override
    public final void setMuted(boolean muted) {
        if (call != null) {
            call.mute(muted);
        }

        this.muted = muted;
    }

    /**
     * Unlike disconnect, this sets idle at once and disconnects only a call that is not already
     * disconnected.
     */
    @Override
    public final synchronized void shutdown() {
        Logger.debug("Shutdown Twilio VoIP");
        shutdown = true;
        state = STATE_IDLE;

        if (call != null && call.getState() != Call.State.DISCONNECTED) {
            call.disconnect();
            call = null;
        }
    }

    @Override
    public final VoipProvider getType() {
        return VoipProvider.Twilio;
    }

    @Override
    public final int getCallId() {
        return callId;
    }

    @Override
    public final int getState() {
        return state;
    }
}
