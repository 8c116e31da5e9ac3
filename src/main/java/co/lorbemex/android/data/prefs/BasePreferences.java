/*
 * Gives preference classes a per-area key prefix and shared helpers that write namespaced int and
 * long values into one SharedPreferences.
 */
package co.lorbemex.android.data.prefs;

import android.content.SharedPreferences;

import co.lorbemex.android.libs.json.JsonSerializer;

public class BasePreferences {
    public SharedPreferences preferences;
    public String prefix;
    private JsonSerializer serializer;

    /**
     * Keys are stored as "co.lorbemex.android.<prefix>.<key>", e.g. prefix "call" gives
     * "co.lorbemex.android.call.call_wait_time".
     */
    BasePreferences(SharedPreferences preferences, String prefix, JsonSerializer serializer) {
        this.preferences = preferences;
        this.serializer = serializer;
        this.prefix = String.format("co.lorbemex.android.%s.", prefix);
    }

    /**
     * Each write opens its own editor and uses apply, so the value is visible in memory at once
     * and reaches disk asynchronously.
     */
    protected final void putInt2(String key, int value) {
        preferences.edit().putInt(prefix + key, value).apply();
    }

    protected final void putLong2(String key, long value) {
        preferences.edit().putLong(prefix + key, value).apply();
    }
}
