/*
 * Collects serialized log entries into one newline-separated string behind synchronized methods,
 * and counts them so the caller learns when a batch is full.
 */
package co.lorbemex.android.common.logging;

import androidx.annotation.NonNull;

public final class LogBuffer {

    static final int UPLOAD_THRESHOLD = 50;  // per one upload
    private StringBuilder buffer;
    private int entryCount;

    LogBuffer() {
        buffer = new StringBuilder(1024);
        entryCount = 0;
    }

    @NonNull
    public synchronized String getBuffer() {
        return buffer.toString();
    }

    synchronized boolean appendEntry(@NonNull String logEntry) {
        if (entryCount > 0) {
            logEntry = "\n" + logEntry;
        }
        buffer.append(logEntry);
        entryCount++;
        // Turns true from the 51st entry on, since the test is strictly greater than the
        // threshold.
        return entryCount > UPLOAD_THRESHOLD;
    }

    public synchronized void clear() {
        buffer.setLength(0);
        entryCount = 0;
    }
}
