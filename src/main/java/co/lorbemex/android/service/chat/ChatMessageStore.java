/*
 * Keeps chat messages in an in-memory list beside a sorted set of their ids, and serves a count
 * and positional reads over that list. It holds one view listener and remembers the highest id
 * passed to updateLastSeenId.
 */
package co.lorbemex.android.service.chat;

import co.lorbemex.android.app.chat.a.MessageStore;
import co.lorbemex.android.app.chat.a.Refreshable;
import co.lorbemex.android.data.chat.message.MediaMessage;
import co.lorbemex.android.data.chat.message.base.ChatMessage;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * In-memory chat message store.
 */
public final class ChatMessageStore implements MessageStore {
    public Refreshable view;

    /**
     * A TreeSet keeps the ids in ascending order and holds each id only once.
     */
    public final Set<Integer> messageIds = new TreeSet<>();
    public final ArrayList<ChatMessage> messages =  new ArrayList<>();
    private int lastSeenId;

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatMessage getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public void setListener(Refreshable view) {
        this.view = view;
    }

    @Override
    public int getUnreadCount() {
        return lastSeenId;
    }

    /**
     * Only ever raises the stored id: calls with 5 and then 3 leave it at 5.
     */
    public void updateLastSeenId(int messageId) {
        if (lastSeenId < messageId) {
            lastSeenId = messageId;
        }
    }

    /**
     * Scans from the last index down, so the newest media message with that local id is returned;
     * an empty list or no match gives null.
     */
    public MediaMessage findMessageByLocalId(int localId) {
        for (int i = messages.size() - 1; i >=0; i--) {
            ChatMessage message = messages.get(i);
            if (message instanceof MediaMessage) {
                MediaMessage mediaMessage = ((MediaMessage) message);
                if (mediaMessage.media.localId == localId) {
                    return mediaMessage;
                }
            }
        }
        return null;
    }
}
