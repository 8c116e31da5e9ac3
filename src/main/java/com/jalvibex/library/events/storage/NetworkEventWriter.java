/*
 * Buffers network events. EventRecorder keeps one instance for primary events and one for
 * supplements, and it passes the supplements it reads to the primary instance's upload as an
 * EventSubset.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.events.pipeline.EventSubset;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.io.IOException;
import java.util.List;

class NetworkEventWriter extends EventBuffer<NetworkEvent> {
    private static final String TAG = "f";

    protected NetworkEventWriter() {
        super(TAG);
    }

    void uploadNetworkEvents(List<String> paths, long timestampMin, String filePath, List<NetworkEvent> events) throws IOException {
        writeJsonFile(paths, timestampMin, filePath, "events", 1, new EventSubset(events), null);
    }
}
