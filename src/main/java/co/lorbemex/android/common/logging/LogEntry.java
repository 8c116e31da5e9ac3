/*
 * Builds one log record as a key-value map. The constructor seeds it with the message, the level,
 * a UTC timestamp and fixed platform and SDK tags, and callers add more fields before serializing
 * it.
 */
package co.lorbemex.android.common.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

final class LogEntry {
    HashMap<String, Object> fields;

    LogEntry(@NonNull String loglevel, @NonNull String message) {
        fields = new HashMap<>();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // Pattern letter Z prints a numeric offset, which under UTC is always +0000.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
        sdf.setTimeZone(timeZone);
        String timestamp = sdf.format(new Date());
        fields.put("message", message);
        fields.put("application", "android");
        fields.put("timestamp", timestamp);
        fields.put("loglevel", loglevel);
        fields.put("sdk_version", "0.31.0");
    }

    final void putField(@NonNull String key, @Nullable String value) {
        fields.put(key, value);
    }
}
