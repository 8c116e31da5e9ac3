/* Stand-in for the voice-call client library (see Voice): a call's error, with its code. */
package com.twilio.voice;

public class CallException extends Exception {

    private final int errorCode;

    public CallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
