/* Stand-in for the chat client library (see ChatClient): a channel's messages. */
package com.twilio.chat;

import org.json.JSONObject;

import java.util.List;

public class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        new Thread(() -> {
            String json = channel.client.call("GET", "channels/" + channel.getSid() + "/messages?last=" + count, null);
            // A failed request (a null answer) becomes an empty list passed to onSuccess, so this
            // stub never calls onError here, unlike the library, which reports a failed fetch
            // through onError.
            List<Message> list = ChatClient.messages(json == null ? "[]" : json);
            for (Message message : list) {
                channel.lastIndex = Math.max(channel.lastIndex, message.getMessageIndex());
            }
            channel.client.main.post(() -> listener.onSuccess(list));
        }, "chat-client").start();
    }

    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        new Thread(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("body", options.body).put("author", channel.client.identity);
            } catch (Exception ignored) {
            }
            String json = channel.client.call("POST", "channels/" + channel.getSid() + "/messages", body);
            channel.client.main.post(() -> {
                if (json == null) {
                    listener.onError(new ErrorInfo(50000, "Message not sent"));
                } else {
                    try {
                        listener.onSuccess(ChatClient.message(new JSONObject(json)));
                    } catch (Exception e) {
                        listener.onError(new ErrorInfo(50000, e.getMessage()));
                    }
                }
            });
        }, "chat-client").start();
    }
}
