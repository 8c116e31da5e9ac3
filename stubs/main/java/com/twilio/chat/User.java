/*
 * Stand-in for the chat client library (com.twilio:chat-android, not served): see ChatClient.
 */
package com.twilio.chat;

/** A user of the chat service. */
public class User {
    public enum UpdateReason { FRIENDLY_NAME, ATTRIBUTES, REACHABILITY_ONLINE, REACHABILITY_NOTIFIABLE }

    private final String identity;

    User(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }
}
