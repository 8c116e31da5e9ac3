/*
 * Wraps one SharedPreferences file and keeps the library's own values in it under keys prefixed
 * jalvibex:. Writes go through put, which picks the typed setter from the value's runtime type and
 * commits at once. Reads return fixed defaults when a key is missing. KEYS_TO_COPY is the single
 * list that clean and hasStoredValues work on, so a new key of the library's own must be added
 * there to be moved or cleared.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The library's values kept across launches, in a SharedPreferences file: the app's default file
 * (no name given) or a named one.
 */
public class ResourceStateStore {

    /**
     * Neither key is in KEYS_TO_COPY, so clean and hasStoredValues leave both out.
     */
    public static final String KEY_VERSION = "jalvibex:preferencesVersion";
    public static final String KEY_NAME = "jalvibex:preferencesName";
    static final String KEY_LAST_TOUCH_ID = "jalvibex:lastTouchId";
    static final String KEY_UUID = "jalvibex:uuid";
    static final String KEY_ORIENTATION = "jalvibex:orientation";
    static final String KEY_SINGLE_FRAME = "jalvibex:singleFrame";
    static final String KEY_HAS_LAST_FRAME = "jalvibex:hasLastFrame";
    static final String KEY_LAST_FRAME_ROTATION = "jalvibex:lastFrameRotation";

    /** The library's own values, moved whole when its preferences file changes. */
    public static final List<String> KEYS_TO_COPY = Arrays.asList(KEY_LAST_TOUCH_ID, KEY_UUID,
            KEY_ORIENTATION, KEY_SINGLE_FRAME, KEY_HAS_LAST_FRAME, KEY_LAST_FRAME_ROTATION);

    private final SharedPreferences prefs;

    public ResourceStateStore(Context context) {
        // packageName_preferences is the file Android uses for an app's default shared
        // preferences, so the values land in the app's own default file.
        this(context, context.getPackageName() + "_preferences");
    }

    public ResourceStateStore(Context context, String preferencesName) {
        prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public static String getDefaultPreferencesName(Context context) {
        // Gives a different name from the one that the one-argument constructor opens.
        return "jalvibex_" + context.getPackageName();
    }

    protected <T> void put(String key, T value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Checked in this order by runtime type. Example: an Integer 5 uses putInt, a Set uses
        // putStringSet and must hold only strings, and a Double or a String falls through to
        // putString via toString.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Set) {
            @SuppressWarnings("unchecked") Set<String> set = (Set<String>) value;
            editor.putStringSet(key, set);
        } else if (value == null) {
            // instanceof is false for null, so null reaches this branch and removes the key
            // instead of storing anything.
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        // commit writes synchronously before returning, so a read right after sees the value; its
        // success result is not checked.
        editor.commit();
    }

    protected Map<String, ?> getAll() {
        return prefs.getAll();
    }

    protected void removeAll() {
        prefs.edit().clear().commit();
    }

    protected void remove(String... keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    /** Removes the library's own values. */
    public void clean() {
        // Removes only the KEYS_TO_COPY entries, in one commit; the version and name keys stay.
        remove(KEYS_TO_COPY.toArray(new String[0]));
    }

    public boolean hasStoredValues() {
        for (String key : KEYS_TO_COPY) {
            if (prefs.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /** The file was written by a version of the library that records its format version. */
    public boolean isMigrationComplete() {
        // A missing version reads as 0 and counts as not migrated.
        return prefs.getInt(KEY_VERSION, 0) > 0;
    }

    public boolean isLegacyCleanupNeeded() {
        return false;
    }

    /** The custom preferences file name that the values were kept under, if any. */
    public String getPreferencesName() {
        return prefs.getString(KEY_NAME, null);
    }

    public int getLastTouchId() {
        // Returns 0 when nothing has been stored yet.
        return prefs.getInt(KEY_LAST_TOUCH_ID, 0);
    }

    public void setLastTouchId(int id) {
        put(KEY_LAST_TOUCH_ID, id);
    }

    public String getUuid() {
        return prefs.getString(KEY_UUID, null);
    }

    public void setUuid(String uuid) {
        put(KEY_UUID, uuid);
    }

    public int getOrientation() {
        return prefs.getInt(KEY_ORIENTATION, 0);
    }

    public boolean isSingleFrame() {
        return prefs.getBoolean(KEY_SINGLE_FRAME, false);
    }

    public void setSingleFrame(boolean singleFrame) {
        put(KEY_SINGLE_FRAME, singleFrame);
    }

    public void setHasLastFrame(boolean hasLastFrame) {
        put(KEY_HAS_LAST_FRAME, hasLastFrame);
    }

    public void setLastFrameRotation(int rotation) {
        put(KEY_LAST_FRAME_ROTATION, rotation);
    }
}
