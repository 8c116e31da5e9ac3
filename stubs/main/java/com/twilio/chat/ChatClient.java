/*
 * Stand-in for the chat client library (com.twilio:chat-android, not served). Only what the
 * support part calls; see the other files of this package.
 */
package com.twilio.chat;

public class ChatClient {

    public static String getSdkVersion() {
        return "4.0.0-stand-in";
    }
}
