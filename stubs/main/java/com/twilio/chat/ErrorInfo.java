/*
 * Stand-in for the chat client library (com.twilio:chat-android, not served): see ChatClient.
 */
package com.twilio.chat;

/** An error with its code. */
public class ErrorInfo {
    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
