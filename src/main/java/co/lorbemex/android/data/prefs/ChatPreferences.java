/*
 * Writes chat wait time, chat id and expected connect time under the "chat" prefix, and resets the
 * timing values.
 */
package co.lorbemex.android.data.prefs;

import android.content.SharedPreferences;

import co.lorbemex.android.libs.json.JsonSerializer;

public final class ChatPreferences extends BasePreferences {
    public ChatPreferences(SharedPreferences preferences, JsonSerializer serializer) {
        super(preferences, "chat", serializer);
    }

    /**
     * Clearing stores 0 instead of removing the key.
     */
    public final void clearExpectedConnectTime() {
        putLong2("expected_connect_time", 0L);
    }

    public final void setChatWaitTime(int chatWaitTime) {
        putInt2("chat_wait_time", chatWaitTime);
    }

    public final void setChatId(int chatId) {
        putInt2("chat_id", chatId);
    }

    /** Forgets the chat's wait time and expected connect time. */
    public final void clearChat() {
        // The chat id is left as it is; only the two timing values are zeroed.
        putInt2("chat_wait_time", 0);
        clearExpectedConnectTime();
    }
}
