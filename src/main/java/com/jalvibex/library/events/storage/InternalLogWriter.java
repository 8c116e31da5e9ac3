/*
 * Buffers internal log events with a per-file cap of 1000 messages plus one warning entry, and
 * writes stored logs out to one upload file. Uploads pass through a MessageSizeLimiter that stops
 * once the messages total 1048576 characters. They also pass through an optional consumer, such as
 * ErrorTracker, that inspects each kept event.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.events.pipeline.EventConsumer;
import com.jalvibex.library.events.pipeline.EventTransformer;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class InternalLogWriter extends EventBuffer<InternalLogEvent> {
    private static final String TAG = "d";

    /**
     * Counts the events accepted since the last start, which resets it to zero.
     */
    private volatile int messageCount;

    public InternalLogWriter() {
        super(TAG);
    }

    public void uploadInternalLogs(List<String> paths, long timestampMin, String output, EventConsumer<InternalLogEvent> consumer) throws IOException {
        writeJsonFile(paths, timestampMin, output, "logs", 1, new MessageSizeLimiter(1048576), consumer);
    }

    @Override
    public boolean start(String filePath, Long maxTimestamp, boolean recover, boolean deflate) {
        messageCount = 0;

        return super.start(filePath, maxTimestamp, recover, deflate);
    }

    @Override
    protected boolean tryAddEvent(InternalLogEvent log, boolean append) {
        if (!isWithinLimit(log)) {
            return false;
        }

        // Events 1 to 1000 are stored as given. The next event is replaced by a copy carrying a
        // warning message, and everything after that is refused. The count rises only when the
        // buffer accepts, so a refused warning is tried again with the next event.
        if (messageCount == 1000) {
            log = new InternalLogEvent(log);
            log.withMessage("Too many internal logs for the fragment.");
        } else if (messageCount > 1000) {
            return false;
        }

        final boolean result = super.tryAddEvent(log, append);

        if (result) {
            ++messageCount;
        }

        return result;
    }

    static class MessageSizeLimiter implements EventTransformer<InternalLogEvent> {
        private final int maxSize;
        private int size;

        public MessageSizeLimiter(int maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        public InternalLogEvent filter(InternalLogEvent e) {
            // The check comes before adding, so the message that crosses the limit still passes.
            // With a limit of 10 and 6-character messages, the first two pass at totals 6 and 12,
            // and the third is dropped. size is never reset, so each upload needs a new instance.
            if (size >= maxSize) {
                return null;
            }

            if (e != null && e.message != null) {
                size += e.message.length();
            }

            return e;
        }

        @Override
        public boolean isLimited() {
            return size >= maxSize;
        }
    }

    static class ErrorTracker implements EventConsumer<InternalLogEvent> {
        private boolean hasError;

        public boolean hasErrors() {
            return hasError;
        }

        @Override
        public void onEvent(InternalLogEvent artifact) {
            if (artifact != null && artifact.message != null) {
                final String msg = artifact.message.toLowerCase(Locale.ENGLISH);

                // Once set, this stays true. Messages are lowercased with the English locale, so
                // "NullPointerException" and "IOError" both count, as does any text that merely
                // contains these words.
                hasError |= msg.contains("exception") || msg.contains("error");
            }
        }
    }
}
