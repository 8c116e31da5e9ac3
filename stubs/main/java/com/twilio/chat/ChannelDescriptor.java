/* Stand-in for the chat client library (see ChatClient): a channel before it is opened. */
package com.twilio.chat;

public class ChannelDescriptor {
    private final ChatClient client;
    private final String sid;

    ChannelDescriptor(ChatClient client, String sid) {
        this.client = client;
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }

    public void getChannel(CallbackListener<Channel> listener) {
        // This never fails: it builds a new local Channel on each call instead of fetching the
        // channel from the service.
        Channel channel = new Channel(client, sid);
        client.main.post(() -> listener.onSuccess(channel));
    }
}
