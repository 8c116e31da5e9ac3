/*
 * Stand-in for the chat client library (com.twilio:chat-android, not served): see ChatClient.
 */
package com.twilio.chat;

/** Answer of an asynchronous call. */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
