/*
 * Provider-neutral base for a voice call: connect with a session and listener, mute, disconnect or
 * shut down, and report the provider, call id and current state.
 */
package co.lorbemex.android.app.call.voip;

import co.lorbemex.android.response.VideoSession;
import co.lorbemex.android.data.enums.VoipProvider;

public abstract class VoipCall {

    /**
     * getState returns one of these six values, from idle at 0 to disconnecting at 5.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_RECONNECTING = 3;
    public static final int STATE_RECONNECTED = 4;
    public static final int STATE_DISCONNECTING = 5;

    public abstract void connect(VideoSession session, VoipCallListener listener);

    public abstract void setMuted(boolean muted);

    public abstract void disconnect();

    public abstract VoipProvider getType();

    public abstract int getCallId();

    public abstract int getState();

    public abstract void shutdown();

}
