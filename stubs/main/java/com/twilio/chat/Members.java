/*
 * Stand-in for the chat client library (com.twilio:chat-android, not served): see ChatClient.
 */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

/** The members of a channel, as last seen. */
public class Members {
    final List<Member> members = new ArrayList<>();

    public List<Member> getMembersList() {
        return new ArrayList<>(members);
    }
}
