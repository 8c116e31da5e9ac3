/*
 * Stand-in for the chat client library (com.twilio:chat-android, not served): see ChatClient.
 */
package com.twilio.chat;

import java.util.List;

/** One page of a list. */
public class Paginator<T> {
    private final List<T> items;

    Paginator(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    public int getPageSize() {
        return items.size();
    }
}
