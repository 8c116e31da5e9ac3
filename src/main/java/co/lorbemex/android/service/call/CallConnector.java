/*
 * Holds the single current VoipCall, builds it for a Call2, connects it once the server returns a
 * call token, and relays VoIP events to an optional CallStatusListener. A runnable stored in
 * pendingStart runs when the current call reports a disconnect, which lets a new call wait for the
 * previous one to end. The cancelled flag is checked before connecting and by PendingStart before
 * it starts a call.
 */
package co.lorbemex.android.service.call;

import android.content.Context;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.response.VideoSession;
import co.lorbemex.android.app.call.voip.VoipCall;
import co.lorbemex.android.app.call.voip.VoipCallFactory;
import co.lorbemex.android.app.call.voip.VoipCallListener;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.libs.logging.Logger;

/**
 * CallConnector is a bridge class for connecting calls over different VoIP providers
 */
public final class CallConnector implements VoipCallListener {
    public interface CallStatusListener {
        void onCallConnecting(int callId);

        void onCallRinging(int callId);

        void onCallConnected(int callId);

        void onCallEnded(int callId);
    }

    private final UjetApiClient apiClient;

    /**
     * Run from onDisconnected. startCall clears it, so a PendingStart that goes on to call
     * startCall runs only once.
     */
    public Runnable pendingStart;

    public VoipCall currentCall;
    public CallStatusListener callListener;

    /**
     * When true, a token that arrives later is not used to connect, and PendingStart does not
     * start its call.
     */
    public boolean cancelled;

    public CallConnector(UjetApiClient apiClient) {
        this.apiClient = apiClient;
    }


    @Override
    public void onConnected(VoipCall call) {
        if (callListener != null) {
            callListener.onCallConnecting(call.getCallId());
        }
    }

    @Override
    public void onReconnected(VoipCall call) {
        if (callListener != null) {
            callListener.onCallRinging(call.getCallId());
        }
    }

    @Override
    public void onDisconnected(VoipCall call) {
        // Any queued start runs before the listener is notified.
        if (pendingStart != null) {
            pendingStart.run();
        }

        if (callListener != null) {
            callListener.onCallConnected(call.getCallId());
        }
    }

    @Override
    public void onConnectFailure(VoipCall call) {
        if (callListener != null) {
            callListener.onCallEnded(call.getCallId());
        }
    }

    /**
     * A call is identified by its id plus its VoIP provider type; matchesCall below also compares
     * the VoipCall state.
     */
    final boolean isCurrentCall(final Call2 call) {
        return currentCall != null &&
                currentCall.getCallId() == call.getId()
                && currentCall.getType() == call.getVoipProvider();
    }

    public final boolean matchesCall(Call2 call, int state) {
        return currentCall != null
                && currentCall.getCallId() == call.getId()
                && currentCall.getType() == call.getVoipProvider()
                && currentCall.getState() == state;
    }

    public final void disconnectIfCurrent(Call2 call) {
        if (currentCall != null && isCurrentCall(call)) {
            currentCall.disconnect();
        }
    }

    /**
     * currentCall is replaced at once, before the token request. A token response for an earlier
     * call then fails isCurrentCall and is only logged.
     */
    public final void startCall(final Call2 call, Context context, boolean muted) {
        pendingStart = null;
        Logger.debug("Begin to create call token call: %d, provider: %s", call.getId(), call.getVoipProvider().name());
        currentCall = VoipCallFactory.create(context, call);
        currentCall.setMuted(muted);

        apiClient.createCallToken(call.getId(), new TaskCallback() {
            @Override
            public void onTaskFailure() {
                // A token failure is reported as an ended call using the Call2 id.
                if (callListener != null) {
                    callListener.onCallEnded(call.getId());
                }
            }

            @Override
            public void onTaskSuccess(Object response) {
                final VideoSession session = (VideoSession) response;
                // Three checks guard the connect: the call is still current, nothing has been
                // cancelled, and the session's resolved provider equals the type the VoipCall was
                // built with.
                if (isCurrentCall(call)
                        && !cancelled
                        && currentCall.getType() == session.resolveProvider()) {
                    currentCall.connect(session, CallConnector.this);
                } else {
                    Logger.info("Another call is being connected");
                }
            }
        });
    }

    /**
     * Does nothing without a current call; startCall applies its own muted argument to each new
     * call.
     */
    public final void setMuted(boolean muted) {
        if (currentCall != null) {
            currentCall.setMuted(muted);
        }
    }
}
