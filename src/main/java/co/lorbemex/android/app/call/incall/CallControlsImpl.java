/*
 * Forwards end-call, mute and speaker requests to a call service held in a package-visible field,
 * and reports through the toggle results whether that service was set.
 */
package co.lorbemex.android.app.call.incall;

import co.lorbemex.android.data.enums.CallEndReason;
import co.lorbemex.android.service.UjetCallService;

public final class CallControlsImpl implements CallControls {

    /**
     * Call service, or null when it is not available.
     */
    UjetCallService service;

    CallControlsImpl() {
    }

    @Override
    public final void endCall(String reason) {
        // Copying the field to a local keeps the null check and the calls on one object even if
        // the field is reassigned meanwhile.
        UjetCallService service = this.service;
        if (service != null) {
            // The call manager is marked inactive first, then the call ends with the
            // end-user-canceled reason.
            service.callManager.setActive(false);
            service.endCall(CallEndReason.EndUserCanceled, reason);
        }
    }

    @Override
    public final boolean toggleMute() {
        UjetCallService service = this.service;
        if (service != null) {
            service.toggleMute();
            return true;
        }
        return false;
    }

    @Override
    public final boolean toggleSpeaker() {
        UjetCallService service = this.service;
        if (service != null) {
            service.toggleSpeaker();
            return true;
        }
        return false;
    }
}
