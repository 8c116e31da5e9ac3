package co.lorbemex.android.app.call.actiononly;

/**
 * Events that the action-only call service sends to the listener it has bound.
 */
public interface ActionOnlyCallListener {
    void onCallEnded();

    void onCallFailed();

    void onCallStarted();
}
