/*
 * Runs a foreground service that owns one chat. It asks for a chat to be created from a menu id,
 * keeps that chat's state in step with the server, and feeds a message list to whichever chat
 * screen is attached. Chat updates arrive through the session listener and go through updateChat,
 * which stores the chat, builds the real-time client once the chat is queued or assigned and has a
 * channel sid, and then calls handleChat to drive the attached controller. Messages from the
 * real-time client, upload results and local sends all pass through addMessages, which merges them
 * into the shared message store and may set a rating flag. Push broadcasts refresh the session and
 * show notifications while the chat screen is hidden; onCreate wires the receivers and listeners
 * and onDestroy undoes them.
 */
package co.lorbemex.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.R;
import co.lorbemex.android.UjetErrorCode;
import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.response.Credentials;
import co.lorbemex.android.app.chat.ChatController;
import co.lorbemex.android.app.chat.UjetChatActivity;
import co.lorbemex.android.app.chat.b.ChatListener;
import co.lorbemex.android.app.chat.b.TwilioChatClient;
import co.lorbemex.android.app.request.verification.security.VerificationChecker;
import co.lorbemex.android.clean.data.enduser.EndUserStore;
import co.lorbemex.android.clean.entity.enduser.EndUser;
import co.lorbemex.android.clean.enduser.update.FetchEndUser;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.common.util.AndroidUtils;
import co.lorbemex.android.common.util.Transformer;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.chat.ChatRepository;
import co.lorbemex.android.data.chat.message.base.BaseChatMessage;
import co.lorbemex.android.data.chat.message.base.ChatMessage;
import co.lorbemex.android.data.chat.message.ActionMessage;
import co.lorbemex.android.data.chat.message.AgentMessage;
import co.lorbemex.android.data.chat.message.AttachmentMessage;
import co.lorbemex.android.data.chat.message.MediaMessage;
import co.lorbemex.android.data.chat.message.PhotoMessage;
import co.lorbemex.android.data.chat.message.StatusMessage;
import co.lorbemex.android.data.chat.message.SystemMessage;
import co.lorbemex.android.data.chat.message.TextMessage;
import co.lorbemex.android.data.chat.message.TransferFailedMessage;
import co.lorbemex.android.data.chat.message.VideoMessage;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.data.enums.UploadStatus;
import co.lorbemex.android.data.model.Chat;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.data.prefs.IdCounter;
import co.lorbemex.android.data.prefs.RatePreferences;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.json.JsonSerializer;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.network2.ConnectivityReceiver;
import co.lorbemex.android.service.api.AgentRegistry;
import co.lorbemex.android.service.api.CustomDataSender;
import co.lorbemex.android.service.api.MediaUploader;
import co.lorbemex.android.service.api.SmartActionReceiver;
import co.lorbemex.android.service.chat.CreateChatTransformer;
import co.lorbemex.android.service.chat.ChatLanguageCallback;
import co.lorbemex.android.service.chat.CreateChatSessionCallback;
import co.lorbemex.android.service.chat.ChatMessageStore;
import co.lorbemex.android.service.chat.ChatNotification;
import co.lorbemex.android.service.chat.ChatPushReceiver;
import co.lorbemex.android.service.chat.ChatSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The UJET chat service. It controls the chat logic and the UI updates.
 */
public class UjetChatService extends UjetBaseService {

    /**
     * Whether or not there's a text message sent/received so far.
     */
    boolean hasTextMessage = false;

    /**
     * Whether or not there's an agent message sent/received so far.
     */
    boolean hasAgentMessage = false;

    /**
     * Start the chat service.
     *
     * @param context the context
     * @param menuId  the menu id to create a chat for
     */
    public static void start(Context context, int menuId) {
        // The menu id goes in as an extra that onStartCommand reads back. The service is started
        // with startForegroundService, and onCreate shows the ongoing notification that such a
        // start expects.
        Intent service = new Intent(context, UjetChatService.class);
        service.putExtra("menu_id", menuId);
        ContextCompat.startForegroundService(context, service);
    }

    /**
     * The current chat controller.
     */
    private ChatController chatController;

    /**
     * Holds the current chat and re-fetches it, reporting back through chatSessionListener. It is
     * created in onCreate, and the listeners and methods below read it without a null check, so
     * they rely on onCreate having run first.
     */
    public ChatSession chatSession;

    /**
     * Known agents. Each chat update that carries an agent adds to it, and member or transfer
     * events mark agents joined or left. handleChat and onAgentChanged read the active agent from
     * it.
     */
    private final AgentRegistry agentRegistry = new AgentRegistry();

    /**
     * The real-time channel client. It stays null until updateChat sees a queued or assigned chat
     * with a channel sid. Because it is only built while null, the service creates it at most
     * once.
     */
    public co.lorbemex.android.app.chat.b.ChatSession chatClient;

    /**
     * Its listener is set to uploadListener in onCreate and cleared in onDestroy, so upload
     * results that arrive after destruction are not delivered here.
     */
    public MediaUploader mediaUploader;

    /**
     * Created in onCreate and set to null in onDestroy. Push callbacks that arrive after
     * destruction would find it null.
     */
    private ChatNotification notification;

    /**
     * The one message list shared with the attached controller through onChatLoaded. In this
     * class, addMessages is the only method that adds or removes its messages; the member
     * callbacks only move its last seen id.
     */
    private final ChatMessageStore messageStore = new ChatMessageStore();

    private ChatPushReceiver pushReceiver;

    private CustomDataSender customDataSender;

    ChatRepository chatRepository;

    /**
     * Source of local ids for messages made on this device, such as system notices and started
     * uploads. The same counter is also handed to ChatRepository in onCreate.
     */
    public final IdCounter idCounter = new IdCounter();

    private SmartActionReceiver smartActionReceiver;

    /**
     * Set by a transfer push to the transferred chat's id. The next updateChat for that id turns
     * it into transferInProgress and resets it to 0.
     */
    private int transferChatId;

    /**
     * True only during the handling of the one chat update that follows a matching transfer push.
     * handleChat reads it to announce the new agent.
     */
    private boolean transferInProgress;

    /**
     * The network connectivity receiver.
     */
    private final ConnectivityReceiver connectivityReceiver =
            new ConnectivityReceiver(
                    new ConnectivityReceiver.NetworkListener() {

                        // Regaining a network only logs; it sends nothing to the screen.
                        @Override
                        public void onConnected() {
                            Logger.info("Network is available");
                        }

                        @Override
                        public void setOffline(boolean disconnected) {
                            // Only the loss of every network reaches the screen, and only while a
                            // controller is attached. Without a controller the event is dropped,
                            // and nothing replays it on attach.
                            if (chatController != null) {
                                if (disconnected) {
                                    Logger.error("All networks disconnected");
                                    chatController.onTextChanged(
                                            getString(R.string.ujet_call_network_connection_lost));
                                }
                            }
                        }
                    }
            );

    /**
     * Maps the chat's status onto controller callbacks, then reports the client's connection state
     * and any transfer. It is called from updateChat, from onChannelReady and from
     * attachController, so the same chat may be replayed to a controller more than once.
     */
    private void handleChat(Chat chat) {
        // Don't handle chat update tasks if there's no controller attached.
        // A controller will invoke the changes when it's attached.
        if (chatController == null) {
            return;
        }

        // Assigned passes the active agent from the registry along with the chat; Queued updates
        // without an agent; closed states restart the conversation view; Dismissed resumes it.
        switch (chat.getStatus()) {
            case Assigned:
                chatController.onConversationUpdatedWithAgent(
                        chat, agentRegistry.getActiveAgent(chat));
                break;
            case Queued:
                chatController.onConversationUpdated(chat);
                break;
            case Finished:
            case Canceled:
            case Failed:
                chatController.onConversationStarted(chat);
                break;
            case Dismissed:
                chatController.onResume();
                break;
            default:
                // Other statuses are ignored
                break;
        }

        // This runs after the status switch, so the controller gets both a status callback and a
        // connection callback for the same chat. While no client exists yet, the connection
        // callback is skipped entirely.
        if (chatClient != null) {
            if (chatClient.isConnected()) {
                chatController.onConversationEnded(chat);
            } else {
                chatController.onPause();
            }
        }

        // updateChat sets transferInProgress just before it calls this method. As a result, the
        // agent change fires for the one update that matches the pushed transfer.
        if (transferInProgress) {
            chatController.onAgentChanged(agentRegistry.getActiveAgent(chat));
        }
    }

    /**
     * Persists the chat and shares it with the smart action receiver and the agent registry. It
     * may start the real-time client, tracks a pending transfer, and posts a closing notice for
     * ended chats before handing the chat to handleChat.
     */
    private void updateChat(Chat chat) {
        localRepository.setChat(chat);
        RatePreferences rateRepository = localRepository.getRateRepository();
        // The stored call rating entry is removed and replaced by this chat serialized as JSON,
        // both in one edit. The rating preferences then describe the chat rather than a call.
        rateRepository.preferences.edit().remove("co.lorbemex.android.rate.call")
                .putString("co.lorbemex.android.rate.chat", rateRepository.serializer.toJson(chat, Chat.class)).apply();

        // Smart actions always see the latest chat, including closed ones.
        smartActionReceiver.session = chat;

        // A chat without an agent, for example a queued one, leaves the registry unchanged.
        if (chat.agent != null) {
            agentRegistry.putAgent(chat.agent);
        }

        // Queued and Assigned count as live chats that may need a client; Finished, Canceled and
        // Failed count as closed. Any other status is neither.
        boolean supportedChat = false;
        boolean closedChat = false;

        switch (chat.getStatus()) {
            case Queued:
            case Assigned:
                supportedChat = true;
                break;
            case Finished:
            case Canceled:
            case Failed:
                closedChat = true;
                break;
            default:
                break;
        }

        // The client is only built once, so later updates skip this block even when the channel
        // sid is different. A live chat without a channel sid waits for a later update that has
        // one.
        if (supportedChat && chatClient == null && chat.channelSid != null) {
            int chatId = chat.getId();
            String channelSid = chat.channelSid;

            UjetApiClient apiClient = ServiceLocator.createApiClient(
                    UjetChatService.this);
            // The device id and push token are read at build time and handed to the client once.
            int deviceId = localRepository.getDevice().deviceId;
            String pushToken =
                    UjetInternal.getUjetRequestListener().onRequestPushToken();

            chatClient = new TwilioChatClient(
                    UjetChatService.this,
                    apiClient,
                    chatId,
                    deviceId,
                    channelSid,
                    pushToken
            );

            chatClient.setListener(chatListener);
            // The listener is set before refresh, so no event from the refresh is missed.
            chatClient.refresh();

            Logger.verbose("Created Twilio client");
        }

        // If Twilio is already connected, we can send custom data now.
        if (chatClient != null && chatClient.isConnected()) {
            // Custom data is sent again on every update while the client is connected, not only
            // the first time.
            customDataSender.send(chat);
        }

        int chatId = chat.getId();
        // For example, a transfer push for chat 42 sets transferChatId to 42. The next update for
        // chat 42 sets transferInProgress to true and clears transferChatId, so every later update
        // gives false until another push arrives.
        transferInProgress = transferChatId == chatId;
        if (transferInProgress) {
            transferChatId = 0;
        }

        // Show the system message after the chat is closed.
        if (closedChat) {
            // The timeout flag lets the system notice tell a timed-out chat from a normally ended
            // one.
            boolean isTimeout = chat.isTimedOut();
            String content = getString(R.string.ujet_chat_notification_ended);
            // The notice takes its id from the local counter. addMessages keeps only one system
            // message in the store, so repeated closed updates add nothing new.
            SystemMessage message = new SystemMessage(idCounter.counter.incrementAndGet(), new Date(), isTimeout, content);
            addMessages(message);
            // Clears the stored chat id and chat after the notice is added. The notice therefore
            // reaches the screen while storage no longer points at the closed chat.
            resetChatState();
        }

        // This runs last, so the controller sees the chat after the client, the transfer flag and
        // any closing notice are all in place.
        handleChat(chat);
    }

    /**
     * Only clears the persisted chat id and chat. The in-memory session and the real-time client
     * are left as they are.
     */
    private void resetChatState() {
        getLocalRepository().getChatRepository().setChatId(0);
        getLocalRepository().getChatRepository().clearChat();
    }

    private final ChatSession.ChatSessionListener chatSessionListener =
            new ChatSession.ChatSessionListener() {

                @Override
                public void onChatCreated(Chat chat) {
                    // A new chat starts with no leftover media or rating.
                    storage.clear();
                    localRepository.getRateRepository().clearRating();
                    // The clear steps come before updateChat, which then stores the new chat in
                    // the rating preferences again.
                    updateChat(chat);
                }

                @Override
                public void onChatUpdated(Chat chat) {
                    updateChat(chat);
                }

                @Override
                public void onChatEmpty() {
                    // No chat to resume means nothing for this service to run, so it reports
                    // CHAT_LIBRARY_NOT_FOUND and stops.
                    ServiceLocator.createErrorPresenter(UjetChatService.this).handleError(UjetErrorCode.CHAT_LIBRARY_NOT_FOUND);
                    stopSelf();
                }

                @Override
                public void onChatError(String description, int errorCode, String errorMessage) {
                    // With no screen attached, the error starts the chat activity instead, so the
                    // user still sees it before the service stops.
                    if (chatController != null) {
                        chatController.onError(errorCode, errorMessage);
                    } else {
                        UjetChatActivity.startWithError(UjetChatService.this, errorCode, errorMessage);
                    }

                    Logger.error("Chat failed with reason: [%s]", description);
                    stopSelf();
                }

                @Override
                public void onChatQueueFailed() {
                    if (chatController != null) {
                        chatController.onStatusChanged(
                                getString(R.string.ujet_error_chat_connect_fail_android));
                    }
                }

                @Override
                public void onSessionReset() {
                    if (chatController != null) {
                        chatController.onReset();
                    }

                    Logger.debug("No chat, stopping the service");
                    stopSelf();
                }
            };

    /**
     * Receives events from the real-time client: token refreshes, the channel state, messages,
     * member changes and typing.
     */
    private final ChatListener chatListener = new ChatListener() {

        // The latest credentials. This stays null until the first token refresh, and while it is
        // null all typing events are ignored.
        private Credentials credentials;

        @Override
        public void onAccessTokenRefreshed(Credentials credentials) {
            this.credentials = credentials;
            // The identity becomes the repository's session id, which onMessageReceived compares
            // with a text's author to spot the user's own messages.
            chatRepository.sessionId = credentials.identity;
        }

        @Override
        public void onChannelReady() {
            // A ready channel replays the current chat through handleChat. Before any chat has
            // loaded, this does nothing.
            Chat chat = chatSession.chat;
            if (chat == null) {
                return;
            }

            handleChat(chat);
        }

        @Override
        public void onDisconnected() {
            if (chatSession.chat == null) {
                return;
            }

            if (chatController != null) {
                chatController.onPause();
            }
        }

        @Override
        public void onMessageReceived(String messageSid, String eventJson, String author, Date timeStamp) {
            ChatRepository repository = chatRepository;
            ChatRepository.ChatEvent event = repository.useCase.fromJson(eventJson, ChatRepository.ChatEvent.class);
            ChatMessage message = null;

            if (event != null) {
                switch (ChatRepository.ChatEvent.getType(event)) {
                    case "noti":
                        switch (ChatRepository.ChatEvent.getEvent(event)) {
                            case "memberLeft": {
                                String text = String.format(
                                        repository.context.getString(R.string.ujet_chat_notification_agent_left),
                                        ChatRepository.ChatEvent.getMemberName(event));
                                // Notice messages take their ids from the repository's event
                                // counter, not from idCounter, and keep the server's message sid
                                // and time stamp.
                                message = new StatusMessage(repository.eventStore.counter.incrementAndGet(),
                                        messageSid, timeStamp, text);
                                break;
                            }
                            case "verificationRequested":
                                message = new StatusMessage(repository.eventStore.counter.incrementAndGet(),
                                        messageSid, timeStamp,
                                        repository.context.getString(R.string.ujet_chat_notification_verification));
                                break;
                            case "transferStarted": {
                                String text = String.format(
                                        repository.context.getString(R.string.ujet_chat_notification_transfer_start),
                                        ChatRepository.ChatEvent.getToAgent(event).getDisplayName());
                                // The transfer-start notice is stored as an AttachmentMessage.
                                // That is the kind addMessages removes when a transferFailed event
                                // follows.
                                message = new AttachmentMessage(repository.eventStore.counter.incrementAndGet(),
                                        messageSid, timeStamp, text);
                                break;
                            }
                            case "screenshotRequested":
                                message = new StatusMessage(repository.eventStore.counter.incrementAndGet(),
                                        messageSid, timeStamp,
                                        repository.context.getString(R.string.ujet_chat_notification_screenshot_requested));
                                break;
                            case "transferAccepted": {
                                String text = String.format(
                                        repository.context.getString(R.string.ujet_chat_notification_agent_joined),
                                        ChatRepository.ChatEvent.getAgent(event).getDisplayName());
                                message = new StatusMessage(repository.eventStore.counter.incrementAndGet(),
                                        messageSid, timeStamp, text);
                                break;
                            }
                            case "photoRequested":
                                message = new StatusMessage(repository.eventStore.counter.incrementAndGet(),
                                        messageSid, timeStamp,
                                        repository.context.getString(R.string.ujet_chat_notification_photo_requested));
                                break;
                            case "videoRequested":
                                message = new StatusMessage(repository.eventStore.counter.incrementAndGet(),
                                        messageSid, timeStamp,
                                        repository.context.getString(R.string.ujet_chat_notification_video_requested));
                                break;
                            case "transferFailed":
                                // This message is never stored itself; addMessages uses it only to
                                // drop the latest transfer notice.
                                message = new TransferFailedMessage(repository.eventStore.counter.incrementAndGet(),
                                        timeStamp, messageSid);
                                break;
                            case "chatEnded":
                                // A chat-ended event becomes a SystemMessage. Further down, that
                                // triggers a reset of the chat state.
                                message = new SystemMessage(repository.eventStore.counter.incrementAndGet(),
                                        messageSid, timeStamp, ChatRepository.ChatEvent.isTimeout(event),
                                        repository.context.getString(R.string.ujet_chat_notification_ended));
                                break;
                            default:
                                break;
                        }
                        break;
                    case "text":
                        // Messages from this end user carry a local id to match the sent ones.
                        if (repository.sessionId != null && repository.sessionId.equals(author)) {
                            message = TextMessage.create(ChatRepository.ChatEvent.getLocalId(event), messageSid,
                                    timeStamp, ChatRepository.ChatEvent.getContent(event));
                            break;
                        }
                        // Texts from anyone else become agent messages. The agent is looked up by
                        // author in the service's agent map, so an unknown author gives whatever
                        // that lookup returns for a missing key.
                        message = new AgentMessage(repository.eventStore.counter.incrementAndGet(), messageSid,
                                timeStamp, ChatRepository.ChatEvent.getContent(event),
                                repository.service.agents.get(author));
                        break;
                    case "photo": {
                        // The media id must parse as an integer. A non-numeric id throws
                        // NumberFormatException from Integer.valueOf.
                        Media media = repository.chatStore.findByMediaId(
                                Integer.valueOf(ChatRepository.ChatEvent.getMediaId(event)));
                        // Photo and video events only become messages when the media is found in
                        // the local upload store and the event carries a nonzero local id. In
                        // every other case they are dropped and logged as unparsable.
                        if (media != null && ChatRepository.ChatEvent.getLocalId(event) != 0) {
                            message = PhotoMessage.create(ChatRepository.ChatEvent.getLocalId(event), messageSid,
                                    timeStamp, media);
                        }
                        break;
                    }
                    case "video": {
                        Media media = repository.chatStore.findByMediaId(
                                Integer.valueOf(ChatRepository.ChatEvent.getMediaId(event)));
                        if (media != null && ChatRepository.ChatEvent.getLocalId(event) != 0) {
                            message = VideoMessage.create(ChatRepository.ChatEvent.getLocalId(event), messageSid,
                                    timeStamp, media);
                        }
                        break;
                    }
                    case "text_template": {
                        // Replace the name placeholders with the end user's name, email or a default.
                        EndUser endUser = repository.endUser;
                        // An end user with an identifier gets their name, or their email if the
                        // name is empty. Anyone without an identifier, or with neither a name nor
                        // an email, gets Customer, even if a name is set.
                        String displayName = "Customer";
                        if (endUser != null) {
                            if (endUser.identifier != null && endUser.identifier.length() != 0) {
                                if (endUser.name != null && endUser.name.length() > 0) {
                                    displayName = endUser.name;
                                } else if (endUser.email != null && endUser.email.length() > 0) {
                                    displayName = endUser.email;
                                }
                            }
                        }
                        String content = ChatRepository.ChatEvent.getContent(event);
                        for (String placeholder : ChatRepository.placeholders) {
                            // Replaces every occurrence in one pass; text inside the display
                            // name is not replaced again.
                            content = content.replace(placeholder, displayName);
                        }
                        message = new ActionMessage(repository.eventStore.counter.incrementAndGet(), messageSid,
                                timeStamp, content);
                        break;
                    }
                    default:
                        break;
                }
            }

            // Adding comes before any reset, so the chat-ended notice reaches the store and the
            // screen first.
            if (message != null) {
                addMessages(message);

                if (message instanceof SystemMessage) {
                    // A chat-ended event clears the stored chat and resets the session right after
                    // the notice is shown.
                    resetChatState();
                    chatSession.reset();
                }
            } else {
                Logger.error("Can't parse chat message: %s", eventJson);
            }
        }

        @Override
        public void onMessageSent(ChatMessage message) {
            // A resend of a failed message is marked Resent. addMessages then replaces the stored
            // copy and moves it to the end instead of ignoring it.
            if (message.status == UploadStatus.Failed) {
                message.status = UploadStatus.Resent;
            } else {
                message.status = UploadStatus.Sent;
            }
            addMessages(message);
        }

        @Override
        public void onMessageFailed(ChatMessage message) {
            // A Failed status makes addMessages replace the stored copy, so the screen can show it
            // as unsent.
            message.status = UploadStatus.Failed;
            addMessages(message);
        }

        @Override
        public void onMemberAdded(String chatParticipantSid) {
            // Any member change re-fetches the chat, so the agent and status shown stay current.
            chatSession.refresh();

            agentRegistry.markJoined(chatParticipantSid);
            if (chatClient != null) {
                // The last seen id follows the client's current member count after each join or
                // leave.
                messageStore.updateLastSeenId(chatClient.getMemberCount());
            }
        }

        @Override
        public void onMemberRemoved(String chatParticipantSid) {
            chatSession.refresh();

            agentRegistry.markLeft(chatParticipantSid);
            if (chatClient != null) {
                messageStore.updateLastSeenId(chatClient.getMemberCount());
            }
        }

        @Override
        public void onJoinFailed() {
            if (chatController != null) {
                chatController.onTitleChanged(getString(R.string.ujet_error_chat_connect_fail_android));
            }
        }

        @Override
        public void onTypingStarted(String identity) {
            // Typing by the user's own identity is ignored, so only other members start the typing
            // indicator.
            if (credentials != null && !credentials.identity.equals(identity)) {
                if (chatController != null) {
                    chatController.onStart();
                }
            }
        }

        @Override
        public void onTypingEnded(String identity) {
            // The same identity check as onTypingStarted, so the indicator only stops for other
            // members.
            if (credentials != null && !credentials.identity.equals(identity)) {
                if (chatController != null) {
                    chatController.onStop();
                }
            }
        }
    };

    private final ChatPushReceiver.PushListener pushListener =
            new ChatPushReceiver.PushListener() {

                private boolean isAppInBackground() {
                    return !AndroidUtils.isAppInForeground(UjetChatService.this);
                }

                private boolean isChatActivityNotOnTop() {
                    return !AndroidUtils.isActivityOnTop(
                            UjetChatService.this, UjetChatActivity.class);
                }

                // With no current chat, every push counts as another chat, so all pushes are
                // dropped until a chat has loaded.
                private boolean isOtherChat(int chatId) {
                    Chat currentChat = chatSession.chat;
                    if (currentChat != null) {
                        return currentChat.getId() != chatId;
                    }

                    return true;
                }

                @Override
                public void onChannelCreated(int chatId) {
                    if (isOtherChat(chatId)) {
                        return;
                    }

                    // A new channel only re-fetches the chat; the resulting update is what builds
                    // the client.
                    chatSession.refresh();
                }

                @Override
                public void onChatAssigned(int chatId, String message) {
                    if (isOtherChat(chatId)) {
                        return;
                    }

                    chatSession.refresh();

                    if (message == null) {
                        return;
                    }

                    // Assignment notices appear when the app is in the background or another
                    // screen is on top. Every notification in this listener uses the same id
                    // value.
                    if (isAppInBackground() || isChatActivityNotOnTop()) {
                        notification.showNotification(100001, message);
                    }
                }

                @Override
                public void onChatTransferred(int chatId, int agentId) {
                    if (isOtherChat(chatId)) {
                        return;
                    }

                    // The id is stored before the refresh, so the update that the refresh brings
                    // back can match it and mark the transfer as in progress.
                    transferChatId = chatId;
                    chatSession.refresh();
                    if (agentId != 0) {
                        // The agent is marked joined under the identity user-<agentId>; for
                        // example, agent 7 becomes user-7. An agentId of 0 skips this step.
                        String identity = "user-" + agentId;
                        agentRegistry.markJoined(identity);
                    }
                }

                @Override
                public void onChatEnded(int chatId, String message) {
                    if (isOtherChat(chatId)) {
                        return;
                    }

                    chatSession.refresh();

                    if (message == null) {
                        return;
                    }

                    // Ended chats notify only when the whole app is in the background, unlike the
                    // other pushes here, which also notify when the chat screen is not on top.
                    if (isAppInBackground()) {
                        notification.showNotification(100001, message);
                    }
                }

                @Override
                public void onChatDismissed(int chatId, String message) {
                    if (isOtherChat(chatId)) {
                        return;
                    }

                    chatSession.refresh();

                    if (message == null) {
                        return;
                    }

                    if (isAppInBackground() || isChatActivityNotOnTop()) {
                        notification.showNotification(100001, message);
                    }
                }

                @Override
                public void onMessageReceived(int chatId, String message) {
                    if (isOtherChat(chatId)) {
                        return;
                    }

                    if (message == null) {
                        return;
                    }

                    if (isAppInBackground() || isChatActivityNotOnTop()) {
                        notification.showNotification(100001, message);
                    }
                }

                @Override
                public void onSmartActionRequested(int chatId, RequestType type, String title) {
                    if (isOtherChat(chatId)) {
                        return;
                    }

                    Logger.debug("Received the smart action %s", type);

                    // Only one smart action runs at a time. A new request is dropped, not queued,
                    // while another is stored as ongoing.
                    RequestType action = localRepository.getOngoingSmartAction();
                    if (action != null) {
                        Logger.debug("Skip %s because %s is in progress", type, action);
                        return;
                    }

                    // The action is stored as ongoing before the controller sees it.
                    // attachController can then replay it to a screen that attaches later.
                    localRepository.setOngoingSmartAction(type, true);

                    // Let the attached controller handle the request first,
                    // otherwise show a notification when the chat screen isn't visible.
                    if (chatController != null && chatController.onSmartActionRequested()) {
                        return;
                    }

                    if (isAppInBackground() || isChatActivityNotOnTop()) {
                        // A request without a title shows no notification, but stays stored as
                        // ongoing.
                        if (title != null) {
                            notification.showNotification(100001, title);
                        }
                    }
                }

            };

    /**
     * The media upload listener. This adds the media messages when an upload starts,
     * and updates them, or marks them failed, when it finishes.
     */
    private final MediaUploader.UploadListener uploadListener =
            new MediaUploader.UploadListener() {

                @Override
                public void onUploadStarted(Media[] media) {
                    List<MediaMessage> messageList = new ArrayList<>();
                    for (Media item : media) {
                        MediaMessage message;
                        // Videos become video messages and photos and screenshots become photo
                        // messages. Any other media type is skipped and gets no message.
                        if (item.type == Media.MediaType.Video) {
                            message = VideoMessage.create(
                                    idCounter.counter.incrementAndGet(), new Date(), item);
                        } else {
                            if (item.type != Media.MediaType.Photo
                                    && item.type != Media.MediaType.Screenshot) {
                                continue;
                            }
                            message = PhotoMessage.create(
                                    idCounter.counter.incrementAndGet(), new Date(), item);
                        }
                        messageList.add(message);
                    }

                    // All messages for one upload batch go to addMessages in a single call, so the
                    // controller gets them together.
                    ChatMessage[] messages = messageList.toArray(new ChatMessage[0]);
                    addMessages(messages);
                }

                @Override
                public void onUploadFinished(Media[] successful, Media[] failed) {
                    for (Media item: successful) {
                        // Items that are null or have a zero local id cannot be matched to a
                        // stored message and are skipped.
                        if (item == null || item.localId == 0) {
                            continue;
                        }

                        // Successful uploads are re-added so addMessages updates the status of the
                        // stored message with the same local id, and their message goes to the chat.
                        MediaMessage message = messageStore.findMessageByLocalId(item.localId);
                        if (message != null) {
                            addMessages(message);
                            // The message is re-added before it is sent, so the store and the
                            // screen update first. If the client does not exist yet, the send is
                            // only logged and dropped.
                            sendMessage(message);
                        }
                    }

                    List<MediaMessage> messageList = new ArrayList<>();
                    for (Media item: failed) {
                        if (item == null || item.localId == 0) {
                            continue;
                        }

                        MediaMessage message = messageStore.findMessageByLocalId(item.localId);
                        if (message != null) {
                            // The status is set on the stored object itself before it is re-added.
                            // addMessages then finds that same object Failed, removes it and
                            // appends it again at the end.
                            message.status = UploadStatus.Failed;
                            messageList.add(message);
                        }
                    }

                    MediaMessage[] messages = messageList.toArray(new MediaMessage[0]);
                    addMessages(messages);
                }
            };

    /**
     * Gives the controller the shared store first, then replays the current chat and any ongoing
     * smart action. It hides the chat notification because the chat screen is now showing.
     */
    public void attachController(ChatController controller) {
        chatController = controller;
        controller.onChatLoaded(messageStore);

        Chat chat = chatSession.chat;
        if (chat != null) {
            handleChat(chat);
        }

        RequestType action = localRepository.getOngoingSmartAction();
        if (action != null) {
            controller.onSmartActionRequested();
        }

        notification.hideNotification();
    }

    public void detachController(ChatController controller) {
        // Only the attached controller can detach itself, so a late detach from an old screen does
        // not clear a newer one.
        if (chatController == controller) {
            chatController = null;
        }
    }

    /**
     * The client is read once into a local. A message sent before the client exists is dropped
     * with a log, not queued for later.
     */
    public void sendMessage(BaseChatMessage message) {
        co.lorbemex.android.app.chat.b.ChatSession client = chatClient;
        if (client == null) {
            Logger.error("Chat client hasn't been initialized");
            return;
        }

        client.sendMessage(message);
    }

    /**
     * Add chat messages to the chat service.
     */
    public void addMessages(ChatMessage... messages) {
        for (ChatMessage message : messages) {
            ChatMessageStore store = messageStore;
            if (message != null) {
                // A failed transfer removes only the newest transfer notice, searching from
                // the end, and the failure message itself is never added to the store.
                if (message instanceof TransferFailedMessage) {
                    // Drop the latest transfer notice
                    for (int i = store.messages.size() - 1; i >= 0; i--) {
                        if (store.messages.get(i) instanceof AttachmentMessage) {
                            store.messages.remove(i);
                            break;
                        }
                    }
                } else if (message instanceof SystemMessage) {
                    // Keep only one system message
                    boolean hasSystemMessage = false;
                    // The search runs from the end and stops at the first system message. If one
                    // is found, the new one is dropped, whatever its content.
                    for (int i = store.messages.size() - 1; i >= 0; i--) {
                        if (store.messages.get(i) instanceof SystemMessage) {
                            hasSystemMessage = true;
                            break;
                        }
                    }
                    if (!hasSystemMessage) {
                        store.messages.add(message);
                    }
                } else if (message.localId != 0) {
                    ChatMessage original = null;
                    for (int i = store.messages.size() - 1; i >= 0; i--) {
                        ChatMessage candidate = store.messages.get(i);
                        if (candidate != null && candidate.localId == message.localId) {
                            original = candidate;
                            break;
                        }
                    }
                    if (original != null && original.localId != 0) {
                        if (original.status == UploadStatus.Sending) {
                            original.status = message.status;
                            Logger.info("Updated original chat message status: %d %s", original.localId, original.status);
                        } else if (original.status != UploadStatus.Resent && original.status != UploadStatus.Failed) {
                            Logger.verbose("Ignore message because already sent: %d", original.localId);
                        } else {
                            store.messages.remove(original);
                            store.messages.add(message);
                        }
                    } else {
                        // No stored match, or a match with a zero local id, appends the message as
                        // new.
                        store.messages.add(message);
                    }
                } else {
                    if (message instanceof AgentMessage) {
                        AgentMessage agentMessage = (AgentMessage) message;
                        // Set.add returns false for an agent id already seen, so only a new agent
                        // moves the last seen id. It moves to the distinct count plus one; for
                        // example, the second distinct agent sets it to 3.
                        if (agentMessage.agentId != 0 && store.messageIds.add(agentMessage.agentId)) {
                            store.updateLastSeenId(store.messageIds.size() + 1);
                        }
                    }
                    store.messages.add(message);
                }
            }

            // The view refreshes once per message, including null ones, rather than once per
            // batch.
            if (store.view != null) {
                store.view.refresh();
            }

            // The flags only ever go from false to true and stay set for the life of the service.
            if (!hasTextMessage) {
                hasTextMessage = message instanceof TextMessage;
            }

            if (!hasAgentMessage) {
                hasAgentMessage = message instanceof AgentMessage;
            }
        }
        // A rating becomes possible once both a text and an agent message have been seen, the chat
        // is assigned or finished, and the store holds at least 3 messages. The flag is only ever
        // set here, never cleared.
        if (hasTextMessage && hasAgentMessage) {
            if (chatSession.chat != null) {
                switch (chatSession.chat.getStatus()) {
                    case Assigned:
                    case Finished:
                        if (3 <= messageStore.messages.size()) {
                            localRepository.getRateRepository().preferences.edit()
                                    .putBoolean("co.lorbemex.android.rate.possible", true).apply();
                        }
                        break;
                    default:
                }
            }
        }

        // The controller gets the batch exactly as it was passed in, including messages the store
        // dropped, such as a transfer failure or a second system message.
        ChatController controller = chatController;
        if (controller != null) {
            controller.onMessagesReceived(messages);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up the chat session for handling the chat request.
        co.lorbemex.android.service.chat.ChatController creator = new co.lorbemex.android.service.chat.ChatController(
                this, ServiceLocator.createApiClient(this),
                ServiceLocator.createCallHistoryUseCase(this),
                ServiceLocator.getCallRouter(),
                LocalRepository.getInstance(this, ServiceLocator.getConfig()));
        chatSession = new ChatSession(
                ServiceLocator.createApiClient(this),
                creator);
        chatSession.listener = chatSessionListener;
        // The session is active from creation; onDestroy turns this off before finishing it.
        chatSession.setActive(true);

        notification = new ChatNotification(this);
        // Any chat notification left showing is hidden before the ongoing one appears.
        notification.hideNotification();
        notification.showOngoingNotification();

        pushReceiver = new ChatPushReceiver();
        pushReceiver.listener = pushListener;

        // Register a push broadcast receiver.
        IntentFilter pushFilter = new IntentFilter("co.lorbemex.broadcast.chat.push");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Push events come through the app's local broadcasts, not system broadcasts.
        broadcastManager.registerReceiver(pushReceiver.receiver, pushFilter);

        mediaUploader = new MediaUploader(ServiceLocator.createApiClient(this),
                ServiceLocator.getUploadRepository(this));
        mediaUploader.listener = uploadListener;

        smartActionReceiver = new SmartActionReceiver(
                this, ServiceLocator.createApiClient(this), mediaUploader);
        // The smart action receiver shares the media uploader, so uploads it starts report back
        // through uploadListener.
        smartActionReceiver.register();

        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityFilter);

        customDataSender = new CustomDataSender(ServiceLocator.createApiClient(this));

        // chatListener reads this repository and its session id. The client that calls
        // chatListener is only built later, in updateChat.
        chatRepository = new ChatRepository(
                this, JsonSerializer.getInstance(), ServiceLocator.getUploadRepository(this),
                agentRegistry, idCounter);

        FetchEndUser endUserUseCase = new FetchEndUser(
                EndUserStore.getInstance(this, JsonSerializer.getInstance()));
        // The end user is fetched asynchronously; the result goes to EndUserFetchCallback together
        // with this service.
        ServiceLocator.getCallRouter().execute(endUserUseCase, new FetchEndUser.FetchEndUserRequest(),
                new EndUserFetchCallback(this));

        // The chat screen opens as soon as the service exists, before any chat has been created.
        UjetChatActivity.start(this);

        Logger.info("UjetChatService created");
    }

    @Override
    public void onDestroy() {
        Logger.verbose("Chat service destroy");

        // The client may never have been built, for example when no chat reached Queued or
        // Assigned with a channel sid.
        if (chatClient != null) {
            chatClient.finish();
        }

        unregisterReceiver(connectivityReceiver);
        smartActionReceiver.unregister();
        // Clearing the listener keeps upload results that arrive after destruction from reaching
        // this service.
        mediaUploader.listener = null;

        ChatPushReceiver receiver = pushReceiver;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver.receiver);
        // The receiver is unregistered before its listener is cleared.
        receiver.listener = null;

        ChatNotification chatNotification = notification;
        chatNotification.hideNotification();
        // stopForeground(true) also removes the ongoing notification; the flag stops this from
        // running twice.
        if (chatNotification.showing) {
            chatNotification.service.stopForeground(true);
            chatNotification.showing = false;
        }
        notification = null;

        chatSession.setActive(false);
        chatSession.listener = null;
        ChatSession session = chatSession;
        session.destroyed = true;
        session.active = false;
        // The session is marked destroyed and inactive before finish, so a callback that arrives
        // late can tell it no longer runs.
        session.finish();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int menuId = intent.getIntExtra("menu_id", 0);
        // A missing extra reads as 0, so a start without a menu id is rejected along with zero and
        // negative ids.
        if (menuId > 0) {
            ChatSession session = chatSession;
            // Only one chat runs per service; a start while a chat is loaded only logs.
            if (session.chat != null) {
                Logger.error("Already chat %d is in progress", session.chat.getId());
            } else if (menuId <= 0) {
                if (session.listener != null) {
                    session.listener.onChatError("No menu id to create a chat", 0, null);
                }
            } else if (session.pendingCount == menuId) {
                Logger.info("Already creating a chat with menu %d", session.pendingCount);
            } else {
                session.pendingCount = menuId;
                co.lorbemex.android.service.chat.ChatController creator = session.controller;
                co.lorbemex.android.service.chat.ChatController.ChatCallback creationCallback = new CreateChatSessionCallback(session);

                // The chat library is looked up by class name. Without it, creation fails with
                // CHAT_LIBRARY_NOT_FOUND through the same callback a server error would use.
                boolean hasTwilio = false;
                try {
                    Class.forName("com.twilio.chat.ChatClient");
                    hasTwilio = true;
                } catch (ClassNotFoundException e) {
                    // The Twilio chat library isn't available
                }

                if (!hasTwilio) {
                    Logger.error("Twilio chat client doesn't exist");
                    creationCallback.onError(UjetErrorCode.CHAT_LIBRARY_NOT_FOUND, null);
                } else {
                    // Whether verification is available is read at each creation and passed to the
                    // transformer.
                    boolean verificationEnabled = new VerificationChecker(creator.context).isVerificationAvailable();
                    Transformer createChat = new CreateChatTransformer(creator, menuId, verificationEnabled, creationCallback);
                    // A cached language is used directly; otherwise it is fetched first and
                    // createChat runs with the result.
                    if (creator.language != null) {
                        createChat.transform(creator.language);
                    } else {
                        creator.chatUseCase.execute(creator.chatRepository, new LanguageRequest.LanguageParams(),
                                new ChatLanguageCallback(creator, createChat));
                    }
                }
                Logger.debug("Creating chat with menu %d", menuId);
            }
        } else {
            Logger.error("Menu id doesn't exists");
        }

        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    protected void onCloseSdk() {
        // Closing the SDK finishes the session but does not stop the service here.
        chatSession.finish();
    }
}
