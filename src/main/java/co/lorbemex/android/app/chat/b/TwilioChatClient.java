/*
 * Connects one chat to a single Twilio channel and turns Twilio client and channel events into
 * ChatListener calls. refresh() asks the backend for a chat token: the first success creates the
 * ChatClient asynchronously, and later successes only update its token. When the client reports
 * synchronization COMPLETED, the user's channels are searched for channelSid and that channel is
 * joined, or reused if already joined. Once the channel is fully synchronized, its last 100
 * messages are replayed before onChannelReady. The finished flag, set by finish(), turns most
 * later callbacks and operations into no-ops.
 */
package co.lorbemex.android.app.chat.b;

import android.content.Context;
import android.util.Log;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.request.DeviceRequest;
import co.lorbemex.android.response.Credentials;
import co.lorbemex.android.data.chat.message.base.BaseChatMessage;
import co.lorbemex.android.libs.logging.Logger;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.ChannelDescriptor;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.Messages;
import com.twilio.chat.Paginator;
import com.twilio.chat.User;

import java.util.Date;
import java.util.List;

/**
 * Serves as listener for both the ChatClient and the joined Channel; overrides that only log leave
 * state unchanged.
 */
public final class TwilioChatClient implements ChatSession, ChannelListener, ChatClientListener {
    private final Context context;
    private final UjetApiClient apiService;
    private final int chatId;
    private final int chatType;
    /**
     * SID of the one channel this session joins; joinChannel and the channel search ignore every
     * other SID.
     */
    final String channelSid;
    /**
     * Push token registered with each newly created client and unregistered in finish().
     */
    final String fcmToken;

    /**
     * Set only at the end of finish() and never cleared, so a finished instance cannot restart;
     * asynchronous callbacks check it because they can arrive after teardown.
     */
    boolean finished;
    /**
     * Last credentials received from a successful token refresh.
     */
    private Credentials accessToken;
    /**
     * Null until the first asynchronous ChatClient.create succeeds, and null again after finish().
     */
    ChatClient chatClient;
    /**
     * Channel currently subscribed to; null until joinChannel runs and after finish().
     */
    private Channel channel;
    private ChatListener listener;

    public TwilioChatClient(Context context,
                            UjetApiClient apiService,
                            int chatId,
                            int chatType,
                            String channelSid,
                            String fcmToken) {
        this.context = context;
        this.apiService = apiService;
        this.chatId = chatId;
        this.chatType = chatType;
        this.channelSid = channelSid;
        this.fcmToken = fcmToken;
        // Sets the Twilio library log level through a static call, before any client is created.
        ChatClient.setLogLevel(Log.ERROR);
    }

    /**
     * Reached both from the channel search and from synchronization changes, so the same channel
     * can arrive several times; each call resubscribes and may reload history.
     */
    private void joinChannel(final Channel channel) {
        // Drops channels other than channelSid, and any call after finish().
        if (!channel.getSid().equals(channelSid) || finished) {
            return;
        }

        // The old channel's listener is removed before the new channel is subscribed, so re-joining
        // the same channel object keeps events flowing.
        if (this.channel != null) {
            this.channel.removeListener(this);
        }

        subscribeChannel(channel);
        this.channel = channel;
    }

    /**
     * Replays history only once the channel is fully synchronized; otherwise it returns without
     * running the callback. Example: on the first join with status below ALL, nothing loads and
     * ready is not signalled; when sync reaches ALL, onChannelSynchronizationChange calls
     * joinChannel again, and this pass fetches up to 100 messages, dispatches each in list order,
     * then runs runnable.
     */
    private void loadLastMessages(final Channel channel, final Runnable runnable) {
        if (finished) {
            return;
        }
        if (channel.getSynchronizationStatus() != Channel.SynchronizationStatus.ALL) {
            return;
        }

        // runnable runs only from onSuccess, so a fetch that does not succeed never signals
        // readiness.
        channel.getMessages().getLastMessages(100, new CallbackListener<List<Message>>() {
            @Override
            public void onSuccess(final List<Message> messages) {
                Logger.v("Last messages: %d", messages.size());
                for (Message message : messages) {
                    dispatchMessage(message);
                }
                runnable.run();
            }
        });
    }

    /**
     * Forwards a Twilio message as plain fields; a message without a creation date is stamped with
     * the current time, so listeners never receive a null date.
     */
    private void dispatchMessage(Message message) {
        if (finished) {
            return;
        }
        Date dateCreated = message.getDateCreatedAsDate();
        if (dateCreated == null) {
            dateCreated = new Date();
        }
        if (listener != null) {
            listener.onMessageReceived(message.getSid(), message.getMessageBody(),
                    message.getAuthor(), dateCreated);
        }
    }

    /**
     * Requires chatClient to be non-null; both callers call it only when a client exists, and the
     * outcome is only logged.
     */
    private void updateToken(final String accessToken) {
        if (finished) {
            return;
        }
        chatClient.updateToken(accessToken, new StatusCallback(
                "Updated the token of ipMessagingClient",
                "Failed to update the token of ipMessagingClient because "));
    }

    /**
     * Attaches this object as channel listener before joining, so events raised during the join
     * reach it. An already-joined channel goes straight to history loading; otherwise it joins
     * first.
     */
    private void subscribeChannel(final Channel channel) {
        channel.addListener(this);

        if (channel.getStatus() == Channel.ChannelStatus.JOINED) {
            loadLastMessages(channel, new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onChannelReady();
                    }
                }
            });
            return;
        }

        // A join failure notifies onJoinFailed; a join success takes the same history-then-ready
        // path as an already-joined channel.
        channel.join(new StatusCallback("Succeeded to join the channel",
                "Failed to join the channel because ") {
            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);
                if (listener != null) {
                    listener.onJoinFailed();
                }
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                loadLastMessages(channel, new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onChannelReady();
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests a token for chatId and chatType; the request is sent even after finish(), but its
     * response is dropped then.
     */
    private void refreshAccessToken() {
        apiService.createChatToken(chatId, new DeviceRequest(chatType),
                new Callback<Credentials>() {
                    @Override
                    public void onResponse(HttpRequest request, Result2<Credentials> result) {
                        if (finished) {
                            Logger.d();
                            return;
                        }

                        Credentials credentials = result.body;
                        // Any status other than 200, or an empty body, is logged and ends the
                        // refresh without notifying the listener.
                        if (result.code != 200 || credentials == null) {
                            Logger.w("Failed to refresh the access token with [%d] %s", result.code, result.errorMessage);
                            return;
                        }

                        accessToken = credentials;
                        final String accessToken = credentials.token;
                        // An existing client only needs the new token; otherwise a new client is
                        // built asynchronously and this handler continues without waiting for it.
                        if (chatClient != null) {
                            updateToken(accessToken);
                        } else {
                            ChatClient.Properties properties = new ChatClient.Properties.Builder().createProperties();
                            ChatClient.create(context, accessToken, properties, new CallbackListener<ChatClient>() {
                                @Override
                                public void onSuccess(ChatClient chatClient) {
                                    // If finish() ran while the client was being created, the new
                                    // client is shut down and returned before storing or
                                    // registering it, so it is never kept.
                                    if (finished) {
                                        chatClient.shutdown();
                                        return;
                                    }

                                    // If another create finished first, for example when two
                                    // refreshes start before any client exists, that client is
                                    // detached and shut down so only the newest one is kept.
                                    if (TwilioChatClient.this.chatClient != null) {
                                        Logger.v("Chat Client already exists so shutdown existing client");
                                        TwilioChatClient.this.chatClient.removeListener();
                                        TwilioChatClient.this.chatClient.shutdown();
                                    }

                                    Logger.v("Received completely initialized ChatClient");
                                    TwilioChatClient.this.chatClient = chatClient;
                                    // Registering as client listener is what later delivers
                                    // onClientSynchronization, which starts the channel search.
                                    chatClient.setListener(TwilioChatClient.this);

                                    if (TwilioChatClient.this.chatClient != null) {
                                        TwilioChatClient.this.chatClient.registerFCMToken(fcmToken,
                                                new StatusCallback(
                                                        "Succeeded to register FCM",
                                                        "Failed to register FCM because "));
                                    }
                                    updateToken(accessToken);
                                }
                            });

                            Logger.d("Created Twilio chat client");
                        }

                        // Runs right after the create call is issued, before the new client
                        // exists, so listeners get the refreshed credentials whether or not
                        // creation later succeeds.
                        if (listener != null) {
                            listener.onAccessTokenRefreshed(credentials);
                        }
                    }

                    @Override
                    public void onError(HttpRequest request, Throwable t) {
                        // Transport failures are only logged; no listener callback fires.
                        Logger.d(t, "Failed to refresh the access token");
                    }
                });
    }

    // ChatSession
    @Override
    public void refresh() {
        // The initial connection and later renewals go through the same token request.
        refreshAccessToken();
    }

    @Override
    public void setListener(ChatListener listener) {
        // Replaces any previous listener; null is accepted because every call site checks for it.
        this.listener = listener;
    }

    /**
     * Serializes the message with toJson and sends it as the message body. A failure reports
     * onMessageFailed even after finish(); a success reports onMessageSent only while not
     * finished. Before a channel is joined, the call is logged and dropped with no listener
     * callback.
     */
    @Override
    public void sendMessage(final BaseChatMessage message) {
        if (finished) {
            return;
        }

        if (channel == null) {
            Logger.w("Channel is not initialized yet");
            return;
        }

        Messages messages = channel.getMessages();
        if (messages == null) {
            Logger.w("Channel messages not exist");
            return;
        }

        messages.sendMessage(Message.options().withBody(message.toJson()), new CallbackListener<Message>() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                Logger.w("Failed to send a message with error %d %s",
                        errorInfo.getCode(), errorInfo.getMessage());
                if (listener != null) {
                    listener.onMessageFailed(message);
                }
            }

            @Override
            public void onSuccess(final Message sentMessage) {
                Logger.i("Success to send a message with sid: %s, timestamp: %s",
                        sentMessage.getSid(), sentMessage.getDateCreated());
                if (!finished && listener != null) {
                    listener.onMessageSent(message);
                }
            }
        });

        Logger.v("Started to send a message: %s", message);
    }

    @Override
    public void sendTyping() {
        // Typing signals are dropped silently until a channel is joined.
        if (!finished && channel != null) {
            channel.typing();
        }
    }

    @Override
    public boolean isConnected() {
        // Does not consult finished; after finish() chatClient is null, so this returns false.
        return chatClient != null &&
                chatClient.getConnectionState() == ChatClient.ConnectionState.CONNECTED;
    }

    @Override
    public int getMemberCount() {
        // Counts the channel's current member list; returns 0 before a channel is joined or after
        // finish().
        return channel != null && !finished ? channel.getMembers().getMembersList().size() : 0;
    }

    /**
     * A second call only logs. Otherwise the channel is left and stripped of listeners, then the
     * push token is unregistered and the client is shut down, with each reference set to null.
     */
    @Override
    public void finish() {
        if (finished) {
            Logger.v("TwilioChatClient was already finished");
            return;
        }
        Logger.v("Finish TwilioChatClient");

        if (channel != null) {
            channel.leave(new StatusCallback("Succeeded in leaving channel",
                    "Failed to leave channel because "));
            channel.removeAllListeners();
            channel = null;
            Logger.v("Cleaned the channel");
        }

        if (chatClient != null) {
            chatClient.unregisterFCMToken(fcmToken, new StatusCallback(
                    "Succeeded to unregister FCM",
                    "Failed to unregister FCM because "));
            chatClient.removeListener();
            chatClient.shutdown();
            chatClient = null;
            Logger.v("Cleaned the chat client");
        }

        // Set last; the early-return guard above is what makes repeated calls harmless.
        finished = true;
    }

    @Override
    public void onAddedToChannelNotification(String channelSid) {
        Logger.v("onAddedToChannelNotification channelSid: [%s]", channelSid);
    }

    @Override
    public void onChannelAdded(Channel channel) {
        Logger.i("onChannelAdded %s", channel.getSid());
    }

    @Override
    public void onChannelDeleted(Channel channel) {
        Logger.i("onChannelDeleted %s", channel.getSid());
    }

    @Override
    public void onChannelInvited(Channel channel) {
        Logger.i("onChannelInvited %s", channel.getSid());
    }

    @Override
    public void onChannelJoined(Channel channel) {
        Logger.i("onChannelJoined %s", channel.getSid());
    }

    /**
     * Re-entry point for a channel whose synchronization advances after the first join; see
     * loadLastMessages.
     */
    @Override
    public void onChannelSynchronizationChange(Channel channel) {
        if (finished) {
            return;
        }
        Logger.v("Received onChannelSynchronizationChange callback " +
                channel.getFriendlyName() + " : " + channel.getSid() + " : " +
                channel.getSynchronizationStatus());
        if (channel.getSid().equals(channelSid)) {
            joinChannel(channel);
        }
    }

    @Override
    public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
        Logger.i("onChannelUpdated %s by %s", channel.getSid(), updateReason);
    }

    /**
     * COMPLETED is the trigger that locates and joins the target channel; other statuses are only
     * logged.
     */
    @Override
    public void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus) {
        if (finished) {
            return;
        }
        Logger.v("Received onClientSynchronization callback with status " +
                synchronizationStatus.toString());
        if (synchronizationStatus == ChatClient.SynchronizationStatus.COMPLETED) {
            if (chatClient != null) {
                // Searches the items of the returned page for the first descriptor whose SID
                // equals channelSid; no further pages are requested.
                chatClient.getChannels().getUserChannelsList(new CallbackListener<Paginator<ChannelDescriptor>>() {
                    @Override
                    public void onSuccess(Paginator<ChannelDescriptor> channelDescriptorPaginator) {
                        if (finished) {
                            return;
                        }

                        Logger.v("User channels: %d", channelDescriptorPaginator.getPageSize());
                        ChannelDescriptor targetDescriptor = null;
                        for (ChannelDescriptor descriptor : channelDescriptorPaginator.getItems()) {
                            if (descriptor.getSid().equals(channelSid)) {
                                targetDescriptor = descriptor;
                                break;
                            }
                        }
                        if (targetDescriptor != null) {
                            Logger.v("Found the channel with sid: %s", channelSid);
                            // The descriptor is resolved to a full Channel asynchronously before
                            // joining.
                            targetDescriptor.getChannel(new CallbackListener<Channel>() {
                                @Override
                                public void onSuccess(final Channel channel) {
                                    joinChannel(channel);
                                }
                            });
                        } else {
                            Logger.w("Not found channel with sid: %s", channelSid);
                        }
                    }
                });
            }
        }
    }

    /**
     * Not gated by finished; only DISCONNECTED reaches the listener, and other states are only
     * logged.
     */
    @Override
    public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {
        Logger.v("onConnectionStateChange %s", connectionState.name());

        if (connectionState == ChatClient.ConnectionState.DISCONNECTED) {
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        Logger.v("onError [%d] %s", errorInfo.getCode(), errorInfo.getMessage());
    }

    @Override
    public void onInvitedToChannelNotification(String channelSid) {
        Logger.v("onInvitedToChannelNotification channelSid: [%s]", channelSid);
    }

    /**
     * Member additions and removals are forwarded by identity; onMemberUpdated below is only
     * logged.
     */
    @Override
    public void onMemberAdded(Member member) {
        if (finished) {
            return;
        }
        Logger.v("onMemberAdded %s", member.getIdentity());
        if (listener != null) {
            listener.onMemberAdded(member.getIdentity());
        }
    }

    @Override
    public void onMemberDeleted(Member member) {
        if (finished) {
            return;
        }
        Logger.v("onMemberDeleted %s", member.getIdentity());
        if (listener != null) {
            listener.onMemberRemoved(member.getIdentity());
        }
    }

    @Override
    public void onMemberUpdated(Member member, Member.UpdateReason updateReason) {
        if (finished) {
            return;
        }
        Logger.v("onMemberUpdated %s by %s", member.getIdentity(), updateReason);
    }

    /**
     * Live messages take the same dispatch path as replayed history, so listeners receive both in
     * the same form.
     */
    @Override
    public void onMessageAdded(final Message message) {
        if (finished) {
            return;
        }
        Logger.v("onMessageAdded with sid: %s, timestamp: %s",
                message.getSid(), message.getDateCreated());
        dispatchMessage(message);
    }

    @Override
    public void onMessageDeleted(final Message message) {
        if (finished) {
            return;
        }
        Logger.v("onMessageDeleted %s", message.getSid());
    }

    @Override
    public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
        if (finished) {
            return;
        }
        Logger.v("onMessageUpdated with sid: %s by %s",
                message.getSid(), updateReason);
    }

    @Override
    public void onNewMessageNotification(String channelSid, String messageSid, long messageIndex) {
        Logger.v("onNewMessageNotification channelSid: [%s] messageSid: [%s]",
                channelSid, messageSid);
    }

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {
        Logger.v("onNotificationFailed [%d] %s", errorInfo.getCode(), errorInfo.getMessage());
    }

    @Override
    public void onNotificationSubscribed() {
        Logger.v("onNotificationSubscribed");
    }

    @Override
    public void onRemovedFromChannelNotification(String channelSid) {
        Logger.v("onRemovedFromChannelNotification channelSid: [%s]", channelSid);
    }

    @Override
    public void onSynchronizationChanged(Channel channel) {
        Logger.i("onSynchronizationChanged");
    }

    /**
     * Both expiry warnings fetch a new token; while a client exists, refreshAccessToken only
     * updates that client's token.
     */
    @Override
    public void onTokenAboutToExpire() {
        Logger.w("Twilio chat access token is about to expire");
        refreshAccessToken();
    }

    @Override
    public void onTokenExpired() {
        Logger.w("Twilio chat access token was expired");
        refreshAccessToken();
    }

    /**
     * Typing events without a member identity are dropped, since listeners receive only the
     * identity string.
     */
    @Override
    public void onTypingEnded(Channel channel, Member member) {
        if (finished || member == null || member.getIdentity() == null) {
            return;
        }
        if (listener != null) {
            listener.onTypingEnded(member.getIdentity());
        }
    }

    @Override
    public void onTypingStarted(Channel channel, Member member) {
        if (finished || member == null || member.getIdentity() == null) {
            return;
        }
        if (listener != null) {
            listener.onTypingStarted(member.getIdentity());
        }
    }

    @Override
    public void onUserSubscribed(User user) {
        Logger.v("onUserSubscribed %s", user.getIdentity());
    }

    @Override
    public void onUserUnsubscribed(User user) {
        Logger.v("onUserUnsubscribed %s", user.getIdentity());
    }

    @Override
    public void onUserUpdated(User user, User.UpdateReason updateReason) {
        Logger.v("onUserUpdated %s by %s", user.getIdentity(), updateReason);
    }
}
