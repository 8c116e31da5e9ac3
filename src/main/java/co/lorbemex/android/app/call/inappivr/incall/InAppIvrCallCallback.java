package co.lorbemex.android.app.call.inappivr.incall;

/**
 * The in-app IVR call's screen, as {@link co.lorbemex.android.service.UjetInAppIvrCallService}
 * tells it of the call.
 */
public interface InAppIvrCallCallback {

    /** The phone call was placed and the server knows of it. */
    void onCallReady();

    /** The phone call ended. */
    void onCallEnded();

    /** An agent request arrived; true when the screen shows it. */
    boolean tryShowSmartAction();
}
