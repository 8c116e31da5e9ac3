/*
 * Stand-in for the chat client library (see ChatClient): one channel, joined through the chat
 * service; the client's poller brings its new messages and members.
 */
package com.twilio.chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Channel {
    public enum SynchronizationStatus { NONE, IDENTIFIER, METADATA, ALL, FAILED }

    public enum ChannelStatus { INVITED, JOINED, NOT_PARTICIPATING }

    public enum UpdateReason { STATUS, LAST_CONSUMED_MESSAGE_INDEX, UNIQUE_NAME, FRIENDLY_NAME, ATTRIBUTES }

    final ChatClient client;
    private final String sid;
    private final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private final Members members = new Members();
    private volatile ChannelStatus status = ChannelStatus.NOT_PARTICIPATING;
    volatile long lastIndex = -1;
    private final List<String> typing = new CopyOnWriteArrayList<>();

    Channel(ChatClient client, String sid) {
        this.client = client;
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }

    public String getFriendlyName() {
        // This gives the sid, where Twilio's Channel gives the friendly name set for the channel,
        // which can differ from the sid.
        return sid;
    }

    public SynchronizationStatus getSynchronizationStatus() {
        // This is always ALL, where Twilio's Channel reports its synchronization as it progresses
        // and can report FAILED.
        return SynchronizationStatus.ALL;
    }

    public ChannelStatus getStatus() {
        return status;
    }

    public void addListener(ChannelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public Messages getMessages() {
        return new Messages(this);
    }

    public Members getMembers() {
        return members;
    }

    public void join(StatusListener listener) {
        request("members", listener, () -> {
            status = ChannelStatus.JOINED;
            client.joined.add(this);
        });
    }

    public void leave(StatusListener listener) {
        client.joined.remove(this);
        status = ChannelStatus.NOT_PARTICIPATING;
        request("leave", listener, () -> { });
    }

    public void typing() {
        request("typing", null, () -> { });
    }

    private void request(String path, StatusListener listener, Runnable onSuccess) {
        new Thread(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("identity", client.identity);
            } catch (Exception ignored) {
            }
            String answer = client.call("POST", "channels/" + sid + "/" + path, body);
            if (answer != null) {
                onSuccess.run();
            }
            if (listener != null) {
                client.main.post(() -> {
                    if (answer != null) {
                        listener.onSuccess();
                    } else {
                        listener.onError(new ErrorInfo(50400, "Request to the chat service failed"));
                    }
                });
            }
        }, "chat-client").start();
    }

    /** Reports who started and who stopped typing since the last poll. */
    private void pollTyping() {
        String json = client.call("GET", "channels/" + sid + "/typing", null);
        if (json == null) {
            return;
        }
        List<String> now = new java.util.ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                now.add(array.getString(i));
            }
        } catch (Exception ignored) {
            return;
        }
        for (String identity : now) {
            if (!typing.contains(identity)) {
                typing.add(identity);
                Member member = new Member(identity);
                client.main.post(() -> {
                    for (ChannelListener listener : listeners) {
                        listener.onTypingStarted(this, member);
                    }
                });
            }
        }
        for (String identity : typing) {
            if (!now.contains(identity)) {
                typing.remove(identity);
                Member member = new Member(identity);
                client.main.post(() -> {
                    for (ChannelListener listener : listeners) {
                        listener.onTypingEnded(this, member);
                    }
                });
            }
        }
    }

    /** Fetches what is new in the channel; called by the client's poller. */
    void poll() {
        pollTyping();
        String json = client.call("GET", "channels/" + sid + "/messages?after=" + lastIndex, null);
        if (json != null) {
            for (Message message : ChatClient.messages(json)) {
                lastIndex = Math.max(lastIndex, message.getMessageIndex());
                client.main.post(() -> {
                    for (ChannelListener listener : listeners) {
                        listener.onMessageAdded(message);
                    }
                });
            }
        }
        String names = client.call("GET", "channels/" + sid + "/members", null);
        if (names != null) {
            try {
                JSONArray array = new JSONArray(names);
                for (int i = 0; i < array.length(); i++) {
                    String identity = array.getString(i);
                    boolean known = false;
                    for (Member member : members.getMembersList()) {
                        known |= member.getIdentity().equals(identity);
                    }
                    if (!known) {
                        Member member = new Member(identity);
                        members.members.add(member);
                        client.main.post(() -> {
                            for (ChannelListener listener : listeners) {
                                listener.onMemberAdded(member);
                            }
                        });
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
