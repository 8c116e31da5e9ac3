/*
 * Callbacks through which a voice call reports its connection outcomes.
 */
package co.lorbemex.android.app.call.voip;

public interface VoipCallListener {
    void onConnected(VoipCall call);
    void onReconnected(VoipCall call);
    void onDisconnected(VoipCall call);
    void onConnectFailure(VoipCall call);
}
