/*
 * Buffers app log events and writes the stored ones to one upload file, passing "logs" and 1 to
 * writeJsonFile with no transformer or consumer.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.LogEvent;

import java.io.IOException;
import java.util.List;

public class LogWriter extends EventBuffer<LogEvent> {
    private static final String TAG = "e";

    public LogWriter() {
        super(TAG);
    }

    public void uploadLogs(List<String> paths, long timestampMin, String output) throws IOException {
        writeJsonFile(paths, timestampMin, output, "logs", 1);
    }

    /**
     * Always returns Info. EventRecorder.addLogWithLevel uses it as the level when none is given.
     */
    public JalvibexLogLevel currentEvents() {
        return JalvibexLogLevel.Info;
    }
}
