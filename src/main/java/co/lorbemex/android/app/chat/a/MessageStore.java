package co.lorbemex.android.app.chat.a;

import co.lorbemex.android.data.chat.message.base.ChatMessage;

/**
 * Interface for chat message store
 */
public interface MessageStore {

    /**
     * Set the refreshable item changed listener
     * @param refreshable The refresh able class will be called
     * when the data set is changed
     */
    void setListener(Refreshable refreshable);

    /**
     * Get the number of total messages
     * @return count number
     */
    int getCount();

    /**
     * Get the number of unread messages
     * @return count number
     */
    int getUnreadCount();

    /**
     * Get a message at specific position
     * @param position index in message set
     * @return chat message object
     */
    ChatMessage getMessage(final int position);
}
