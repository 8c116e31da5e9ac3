package co.lorbemex.android.app.call.incall;

/**
 * Pause and resume report false when no call service is set. Callers use this to treat the call as
 * already ended.
 */
public interface CallControls {

    /**
     * Ends the call
     *
     * @param reason reason end call
     */
    void endCall(String reason);

    /**
     * Pauses the call
     *
     * @return Whether call service is set
     */
    boolean pause();

    /**
     * Resumes the call
     *
     * @return Whether call service is set
     */
    boolean resume();

}
