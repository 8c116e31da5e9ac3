/*
 * Declares the callbacks through which chat data, agent, lifecycle and smart-action events reach
 * the presenter; ChatPresenter implements it alongside ChatContract.ChatView.
 */
package co.lorbemex.android.app.chat;

import co.lorbemex.android.app.chat.a.MessageStore;
import co.lorbemex.android.data.chat.message.base.ChatMessage;
import co.lorbemex.android.data.model.Agent;
import co.lorbemex.android.data.model.Chat;

public interface ChatController {

    void onError(int code, String message);

    void onChatLoaded(MessageStore messageStore);

    void onAgentChanged(Agent agent);

    void onConversationUpdated(Chat conversation);

    void onConversationUpdatedWithAgent(Chat conversation, Agent agent);

    void onMessagesReceived(ChatMessage... newMessages);

    void onConversationEnded(Chat conversation);

    void onConversationStarted(Chat conversation);

    void onStatusChanged(String text);

    void onTitleChanged(String text);

    void onTextChanged(String text);

    void onResume();

    void onPause();

    void onStart();

    void onStop();

    /**
     * Returns true only when a smart action prompt was actually shown, in which case ChatPresenter
     * also clears the input.
     */
    boolean onSmartActionRequested();

    void onReset();
}
