package co.lorbemex.android.app.call.incall;

/**
 * The mute and speaker toggles report false when no call service is set. Callers use this to
 * treat the call as already ended.
 */
public interface CallControls {

    /**
     * Ends the call
     *
     * @param reason reason end call
     */
    void endCall(String reason);

    /**
     * Toggles the microphone mute
     *
     * @return Whether call service is set
     */
    boolean toggleMute();

    /**
     * Toggles the speaker
     *
     * @return Whether call service is set
     */
    boolean toggleSpeaker();

}
