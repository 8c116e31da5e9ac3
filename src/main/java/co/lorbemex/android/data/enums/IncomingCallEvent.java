/*
 * Holds the single incoming-call event and the wire string it is sent as.
 */
package co.lorbemex.android.data.enums;

public enum IncomingCallEvent {

    IncomingCallCanceled("incoming_call_canceled");

    public final String value;

    IncomingCallEvent(String value) {
        this.value = value;
    }
}
