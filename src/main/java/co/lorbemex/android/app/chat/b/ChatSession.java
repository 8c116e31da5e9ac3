/*
 * Contract for a chat connection: refresh starts or renews it, setListener receives its events,
 * and finish tears it down.
 */
package co.lorbemex.android.app.chat.b;

import co.lorbemex.android.data.chat.message.base.BaseChatMessage;

public interface ChatSession {
    void refresh();
    void setListener(ChatListener listener);
    void sendMessage(BaseChatMessage message);
    void sendTyping();
    boolean isConnected();
    int getMemberCount();
    void finish();
}
