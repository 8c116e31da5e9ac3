/*
 * Turns chat events into screen updates. It implements both the screen-side ChatView callbacks and
 * the data-side ChatController callbacks, and drives a ChatScreen, a LocalRepository and a
 * ChatNavigator. Many screen updates are skipped when view.onScheduleFinished() returns false,
 * while navigator and repository calls run regardless. Its only own state, agentStatusTemplate, is
 * built once from a conversation update and later reused by bindAgent. The ongoing smart action is
 * kept in the repository and shown through showOngoingSmartAction, which will not show it twice.
 */
package co.lorbemex.android.app.chat;

import android.text.TextUtils;

import co.lorbemex.android.app.chat.a.MessageStore;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.chat.message.PhotoMessage;
import co.lorbemex.android.data.chat.message.SystemMessage;
import co.lorbemex.android.data.chat.message.VideoMessage;
import co.lorbemex.android.data.chat.message.base.BaseChatMessage;
import co.lorbemex.android.data.chat.message.base.ChatMessage;
import co.lorbemex.android.data.enums.RequestStatus;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.data.model.Agent;
import co.lorbemex.android.data.model.Chat;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.libs.logging.Logger;

final class ChatPresenter implements ChatContract.ChatView, ChatController {

    private final ChatContract.ChatScreen view;
    private final LocalRepository repository;
    private final ChatNavigator navigator;

    /**
     * Status text with the agent's name replaced by %s. It stays null until
     * onConversationUpdatedWithAgent can build it, and once set it is never rebuilt.
     */
    private String agentStatusTemplate;

    ChatPresenter(ChatContract.ChatScreen view,
                  LocalRepository repository, ChatNavigator navigator) {
        this.view = view;
        this.repository = repository;
        this.navigator = navigator;
    }

    /**
     * Does nothing; the presenter reacts only to callbacks.
     */
    @Override
    public void start() {
    }

    @Override
    public void onError(int code, String message) {
        // Nothing is shown unless onScheduleFinished() returns true. A 409 with a non-empty
        // message shows that message through showError(true, ...). Any other code, or a 409 with a
        // null or empty message, only hides the status line.
        if (!view.onScheduleFinished()) {
            return;
        }
        if (code == 409 && !TextUtils.isEmpty(message)) {
            view.showError(true, message);
            return;
        }
        view.hideStatus();
    }

    @Override
    public void onChatLoaded(MessageStore messageStore) {
        // Passes the store to the screen and clears any smart action prompt; unlike most
        // callbacks, this runs without the onScheduleFinished check.
        view.setModel(messageStore);
        view.hideSmartAction();
    }

    @Override
    public void showMessage(ChatMessage message) {
        // Only photo and video messages change the screen, and each sends its media filename to a
        // different screen slot; every other type is ignored.
        if (message instanceof PhotoMessage) {
            Media media = ((PhotoMessage) message).media;
            view.setPlaceholder(media.filename);
        } else if (message instanceof VideoMessage) {
            Media media = ((VideoMessage) message).media;
            view.setHeader(media.filename);
        }
    }

    @Override
    public void onMessagesReceived(ChatMessage... newMessages) {
        // Only system messages are surfaced here, each through showText; other types are skipped.
        for (ChatMessage m : newMessages) {
            if (m instanceof SystemMessage) {
                showText(((SystemMessage) m).text);
            }
        }
    }

    @Override
    public void showText(String text) {
        // Null or empty text never reaches the screen.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (view.onScheduleFinished()) {
            view.showError(true, text);
        }
    }

    @Override
    public void onAgentChanged(Agent agent) {
        if (view.onScheduleFinished()) {
            bindAgent(agent);
        }
    }

    @Override
    public void onResend(BaseChatMessage m) {
        this.navigator.onResend(m);
    }

    @Override
    public void onConversationUpdated(Chat conversation) {
        // Unlike onConversationUpdatedWithAgent, this puts the conversation's status text straight
        // into the agent name slot.
        if (view.onScheduleFinished()) {
            view.setAttachmentEnabled(true);
            view.setRefreshing(true);
            view.setAgentName(conversation.statusText);
        }
    }

    @Override
    public void onConversationUpdatedWithAgent(Chat conversation, Agent agent) {
        if (view.onScheduleFinished()) {
            view.setAttachmentEnabled(true);
            view.setRefreshing(true);
        }

        // Build a reusable status template by replacing the agent's name with a placeholder
        if (agentStatusTemplate == null && conversation.agent != null) {
            // The template is built from conversation.agent, while bindAgent below formats it with
            // the agent argument. For example, a status of "X is here" with the display name "X"
            // becomes "%s is here".
            final String agentStatusText = conversation.statusText;
            final String agentName = conversation.agent.getDisplayName();
            if (agentStatusText.contains(agentName)) {
                agentStatusTemplate = agentStatusText.replaceFirst(agentName, "%s");
            }
        }

        // The template is built outside the onScheduleFinished check, so it is kept even when the
        // screen update is skipped.
        if (view.onScheduleFinished()) {
            bindAgent(agent);
        }
    }

    @Override
    public void showLoading() {
        if (view.onScheduleFinished()) {
            view.setAttachmentEnabled(true);
            view.setRefreshing(false);
            view.setOnlineIndicator(false);
        }
    }

    @Override
    public void onConversationEnded(Chat conversation) {
        if (view.onScheduleFinished()) {
            view.setInputVisible(false);
            // The online indicator stays on for every ending status except Dismissed.
            view.setOnlineIndicator(conversation.getStatus() != RequestStatus.Dismissed);
        }
        // Runs outside the guard, so a pending smart action can be shown even when the screen
        // update above was skipped.
        showOngoingSmartAction();
    }

    @Override
    public void showSubtitle(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (view.onScheduleFinished()) {
            view.setTitle(text);
        }
    }

    @Override
    public void showInitialState() {
        this.navigator.onEnd();
    }

    @Override
    public void onConversationStarted(Chat conversation) {
        // Send is enabled only for a timed-out conversation. setChatVisible calls
        // setInputEnabled(false), which turns the online indicator on, and the
        // setOnlineIndicator(false) below then turns it off again.
        this.setChatVisible(conversation.isTimedOut());

        if (view.onScheduleFinished()) {
            view.setAttachmentEnabled(true);
            view.setRefreshing(false);
            view.setOnlineIndicator(false);
        }
    }

    @Override
    public void showInputText(String text) {
        this.navigator.onSend(text);
    }

    @Override
    public void showDialog() {
        // When nothing is ongoing, PHOTO is first stored as the ongoing action, and
        // showOngoingSmartAction then reads it back from the repository.
        RequestType action = this.repository.getOngoingSmartAction();
        if (action != null) {
            showOngoingSmartAction();
        } else {
            this.repository.setOngoingSmartAction(RequestType.PHOTO, false);
            showOngoingSmartAction();
        }
    }

    @Override
    public void onStatusChanged(String text) {
        if (view.onScheduleFinished()) {
            view.setTitle(text);
            // setInputEnabled(true) shows the rating control and turns the online indicator off.
            this.setInputEnabled(true);
        }
    }

    @Override
    public void hideDialog() {
        this.navigator.onExit();
        // Same navigation as hideRetry and showTyping, but the rating refresh is called with
        // false.
        this.refreshRating(false);
    }

    @Override
    public void onTitleChanged(String text) {
        if (view.onScheduleFinished()) {
            view.setTitle(text);
        }
    }

    @Override
    public void showRetry() {
        // Input is disabled before the navigator dismisses.
        this.setInputEnabled(false);
        this.navigator.onDismiss();
    }

    @Override
    public void onTextChanged(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (view.onScheduleFinished()) {
            view.setFooter(text);
        }
    }

    /**
     * The flag controls only the send button; this method always hides the smart action and
     * disables input.
     */
    private void setChatVisible(boolean visible) {
        if (view.onScheduleFinished()) {
            view.hideSmartAction();
            this.setInputEnabled(false);
            view.setSendEnabled(visible);
        }
    }

    @Override
    public void hideRetry() {
        this.setInputEnabled(false);
        this.navigator.onExit();
        // Same as showTyping, except that input is disabled first.
        this.refreshRating(true);
    }

    private void bindAgent(Agent agent) {
        // The avatar URL goes into the agent status slot and the display name into the status
        // line.
        view.setAgentStatus(agent.avatarUrl);
        view.showStatus(agent.getDisplayName());
        // The name line is only set once agentStatusTemplate exists; it is only built in
        // onConversationUpdatedWithAgent when the status text contains the agent's name.
        if (agentStatusTemplate != null) {
            view.setAgentName(String.format(agentStatusTemplate, agent.getDisplayName()));
        }
    }

    /**
     * The flag drives two widgets in opposite ways: true shows rating and turns the online
     * indicator off, while false hides rating and turns it on.
     */
    private void setInputEnabled(boolean enabled) {
        if (view.onScheduleFinished()) {
            view.setRatingVisible(enabled);
            view.setOnlineIndicator(!enabled);
        }
    }

    @Override
    public void showTyping() {
        this.navigator.onExit();
        this.refreshRating(true);
    }

    /**
     * When rating is possible, the flag goes to setTyping under the guard. Otherwise the stored
     * rating is cleared and the keyboard is hidden, then shown again only when visible is true;
     * these calls skip the onScheduleFinished check.
     */
    private void refreshRating(boolean visible) {
        if (this.repository.getRateRepository().canRate()) {
            if (view.onScheduleFinished()) {
                view.setTyping(visible);
            }
        } else {
            this.repository.getRateRepository().clearRating();
            view.hideKeyboard();
            if (visible) {
                view.showKeyboard();
            }
        }
    }

    @Override
    public void hideTyping() {
        if (view.onScheduleFinished()) {
            // Calls showError with false and null, unlike the true-with-message calls elsewhere;
            // the rating refresh afterwards runs whatever the guard returns.
            view.showError(false, null);
        }
        this.refreshRating(true);
    }

    @Override
    public void onResume() {
        // setInputEnabled applies its own onScheduleFinished check.
        this.setInputEnabled(true);
    }

    @Override
    public void onPause() {
        if (view.onScheduleFinished()) {
            view.setInputVisible(true);
            view.setOnlineIndicator(false);
        }
    }

    @Override
    public void onStart() {
        if (view.onScheduleFinished()) {
            // onStart and onStop toggle the busy state in matching pairs.
            view.setBusy(true);
        }
    }

    @Override
    public void onStop() {
        if (view.onScheduleFinished()) {
            view.setBusy(false);
        }
    }

    @Override
    public boolean onSmartActionRequested() {
        // Input is cleared only when a prompt was actually shown; false means either nothing is
        // ongoing or a prompt is already on screen.
        if (this.showOngoingSmartAction()) {
            view.clearInput();
            return true;
        }
        return false;
    }

    private boolean showOngoingSmartAction() {
        RequestType action = this.repository.getOngoingSmartAction();
        if (action == null) {
            return false;
        }

        // Keeps the same prompt from being shown twice; returning false here also leaves the input
        // untouched in onSmartActionRequested.
        if (view.isSmartActionShowing()) {
            Logger.debug("Already the smart action is showing");
            return false;
        }
        view.showSmartAction(action);

        Logger.debug("Show %s", action.name());
        return true;
    }

    @Override
    public void onReset() {
        // Sets the same screen state as showLoading and the end of onConversationStarted:
        // attachments on, refreshing off, indicator off.
        if (view.onScheduleFinished()) {
            view.setAttachmentEnabled(true);
            view.setRefreshing(false);
            view.setOnlineIndicator(false);
        }
    }
}
