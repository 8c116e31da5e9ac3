/*
 * Declares what a call screen must support: showing, hiding or dismissing itself, showing a title,
 * message, spinner and call details, speaker and mute toggles, one show method per call phase from
 * idle to finished, and callbacks when a call starts, connects, fails or its screen attaches to a
 * state holder.
 */
package co.lorbemex.android.app.call;

import androidx.annotation.Nullable;

import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.data.state.StateHolder;

public interface CallView {

    boolean isVisible();

    void dismiss();

    void hide();

    void showTitle(String menuName);

    void showMessage(@Nullable String message, int callState, @Nullable String companyName);

    void showSpinner();

    void showCallInfo(Call2 call);

    void setSpeakerOn(boolean speakerOn);

    void setMuted(boolean muted);

    void showIdle();

    void showRinging();

    void showConnected();

    void showReconnecting();

    void showDisconnected();

    void showFinished();

    void showConnecting();

    void onCallStarted(Call2 call);

    void onCallScreenAttached(StateHolder state);

    void onCallConnected(Call2 call);

    void onCallFailed(Call2 call);
}
