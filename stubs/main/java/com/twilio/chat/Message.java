/*
 * Stand-in for the chat client library (com.twilio:chat-android, not served): see ChatClient.
 */
package com.twilio.chat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** One message of a channel. */
public class Message {
    public enum UpdateReason { BODY, ATTRIBUTES }

    /** What a message to send holds. */
    public static class Options {
        String body;

        public Options withBody(String body) {
            this.body = body;
            return this;
        }
    }

    private final String sid;
    private final String body;
    private final String author;
    private final long index;
    private final Date created;

    Message(String sid, String body, String author, long index, Date created) {
        this.sid = sid;
        this.body = body;
        this.author = author;
        this.index = index;
        this.created = created;
    }

    public static Options options() {
        return new Options();
    }

    public String getSid() {
        return sid;
    }

    public String getMessageBody() {
        return body;
    }

    public String getAuthor() {
        return author;
    }

    public long getMessageIndex() {
        return index;
    }

    public Date getDateCreatedAsDate() {
        return created;
    }

    public String getDateCreated() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return created == null ? null : format.format(created);
    }
}
