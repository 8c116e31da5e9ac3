/*
 * Stores call timing and retry values under the "call" prefix.
 */
package co.lorbemex.android.data.prefs;

import android.content.SharedPreferences;

import co.lorbemex.android.libs.json.JsonSerializer;

public final class CallPreferences extends BasePreferences {
    public CallPreferences(SharedPreferences preferences, JsonSerializer serializer) {
        super(preferences, "call", serializer);
    }

    /**
     * Reads the prefixed key when it is present, otherwise the unprefixed legacy key, otherwise 0.
     * A 0 stored under the new key therefore hides any legacy value.
     */
    public final int getCallWaitTime() {
        return preferences.contains(prefix + "call_wait_time") ? preferences.getInt(prefix + "call_wait_time", 0) :
                preferences.getInt("co.lorbemex.android.callWaitTime", 0); // old key
    }

    public final void setCallWaitTime(int callWaitTime) {
        putInt2("call_wait_time", callWaitTime);
    }

    /**
     * The time is stored as the long passed in, without conversion.
     */
    public final void setExpectedConnectTime(long timeMillis) {
        putLong2("expected_connect_time", timeMillis);
    }

    public final void setRetryCount(int retryCount) {
        putInt2("retry_count", retryCount);
    }

    public final void setRetryTimestamp(long timeMillis) {
        putLong2("retry_timestamp", timeMillis);
    }
}
