/*
 * Callbacks a chat session reports to its owner: channel readiness, token refresh, join failure,
 * send outcome per message, incoming messages, members joining or leaving, typing and
 * disconnection. TwilioChatClient calls each one only when a listener is set.
 */
package co.lorbemex.android.app.chat.b;

import co.lorbemex.android.response.Credentials;
import co.lorbemex.android.data.chat.message.base.ChatMessage;

import java.util.Date;

public interface ChatListener {
    void onChannelReady();
    void onAccessTokenRefreshed(Credentials credentials);
    void onJoinFailed();
    void onMessageFailed(ChatMessage message);
    void onMessageSent(ChatMessage message);
    void onMessageReceived(String messageSid, String messageBody, String author, Date dateCreated);
    void onMemberAdded(String identity);
    void onMemberRemoved(String identity);
    void onTypingStarted(String identity);
    void onTypingEnded(String identity);
    void onDisconnected();
}
