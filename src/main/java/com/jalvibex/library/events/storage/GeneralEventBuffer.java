/*
 * Buffers named events. writeEvents passes the paths, minimum timestamp and output to
 * EventBuffer.writeJsonFile, naming the array events.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.serverapi.data.event.GeneralEvent;

import java.io.IOException;
import java.util.List;

/**
 * Event buffer for general (named) events, exported as the "events" JSON array.
 */
class GeneralEventBuffer extends EventBuffer<GeneralEvent> {
    private static final String TAG = "c";

    GeneralEventBuffer() {
        super(TAG);
    }

    public void writeEvents(List<String> paths, long timestampMin, String output) throws IOException {
        writeJsonFile(paths, timestampMin, output, "events", 1);
    }
}
