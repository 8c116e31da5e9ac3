/*
 * Buffers touch events and exports them to a JSON file whose "events" array is written with
 * version 1.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.pipeline.SkipFrameFilter;
import com.jalvibex.library.serverapi.data.event.TouchEvent;

import java.io.IOException;
import java.util.List;

class TouchBuffer extends EventBuffer<TouchEvent>
{
    private static final String TAG = "i";

    public TouchBuffer()
    {
        super(TAG);
    }

    public void saveTouches(final List<String> filePathsTouches, final long timestampMin, final String filePathTarget, final List<SkipFrameEvent> skipFrameEvents) throws IOException
    {
        // Events at or after timestampMin pass through a SkipFrameFilter built from
        // skipFrameEvents, which is set as the JSON writer's transformer; no consumer is set.
        writeJsonFile(filePathsTouches, timestampMin, filePathTarget, "events", 1, new SkipFrameFilter(skipFrameEvents), null);
    }
}
