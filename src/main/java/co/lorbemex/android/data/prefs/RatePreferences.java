/*
 * Keeps the one call or chat session that may be rated after it ends, with flags saying whether
 * rating is possible and whether it was already done. Setting a call rating drops any chat rating,
 * and the other way round, so at most one session is stored. canRate combines these flags with the
 * session's survey setting.
 */
package co.lorbemex.android.data.prefs;

import android.content.SharedPreferences;

import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.data.model.Chat;
import co.lorbemex.android.data.model.Session;
import co.lorbemex.android.libs.json.JsonSerializer;

public final class RatePreferences {

    public final SharedPreferences preferences;
    public final JsonSerializer serializer;

    public RatePreferences(SharedPreferences preferences, JsonSerializer serializer) {
        this.preferences = preferences;
        this.serializer = serializer;
    }

    /**
     * All four checks must pass. getRating is evaluated twice, parsing the stored JSON each time,
     * and a stored session whose CSAT setting is off blocks rating.
     */
    public final boolean canRate() {
        return preferences.getBoolean("co.lorbemex.android.rate.possible", false) &&
                !isAlreadyRated() &&
                getRating() != null &&
                getRating().getCsatSetting().enabled;
    }

    private boolean isAlreadyRated() {
        return preferences.getBoolean("co.lorbemex.android.rate.already_rate", false);
    }

    /**
     * A stored call wins over a stored chat; when the call JSON parses to null, the chat key is
     * tried.
     */
    public final Session getRating() {
        Call2 call = serializer.parseJson(preferences.getString("co.lorbemex.android.rate.call", null), Call2.class);
        if (call != null) {
            return call;
        }

        Chat chat = serializer.parseJson(preferences.getString("co.lorbemex.android.rate.chat", null), Chat.class);
        if (chat != null) {
            return chat;
        }

        return null;
    }

    public final void setCallRating(Call2 call) {
        // Within one editor the possible flag is removed and then put, which leaves it true.
        // already_rate is dropped so that a new session can be rated again.
        preferences
                .edit()
                .remove("co.lorbemex.android.rate.chat")
                .remove("co.lorbemex.android.rate.possible")
                .remove("co.lorbemex.android.rate.already_rate")
                .putBoolean("co.lorbemex.android.rate.possible", true)
                .putString("co.lorbemex.android.rate.call", serializer.toJsonAs(call, Call2.class))
                .apply();
    }

    public final void setChatRating(Chat chat) {
        preferences
                .edit()
                .remove("co.lorbemex.android.rate.call")
                .remove("co.lorbemex.android.rate.possible")
                .remove("co.lorbemex.android.rate.already_rate")
                .putBoolean("co.lorbemex.android.rate.possible", true)
                .putString("co.lorbemex.android.rate.chat", serializer.toJsonAs(chat, Chat.class))
                .apply();
    }

    public final void clearRating() {
        preferences
                .edit()
                .remove("co.lorbemex.android.rate.call")
                .remove("co.lorbemex.android.rate.chat")
                .remove("co.lorbemex.android.rate.possible")
                .remove("co.lorbemex.android.rate.already_rate")
                .apply();
    }
}
