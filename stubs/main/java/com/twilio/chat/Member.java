/*
 * Stand-in for the chat client library (com.twilio:chat-android, not served): see ChatClient.
 */
package com.twilio.chat;

/** A chat participant. */
public class Member {
    public enum UpdateReason { LAST_READ_MESSAGE_INDEX, LAST_CONSUMPTION_TIMESTAMP, ATTRIBUTES }

    private final String identity;

    Member(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }
}
