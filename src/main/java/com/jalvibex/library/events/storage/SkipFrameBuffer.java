/*
 * Buffers skip-frame events, dropping synthetic ones that repeat the type of the last accepted
 * event, and reads stored batches back as a list.
 */
package com.jalvibex.library.events.storage;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.pipeline.EventCollector;

import java.io.IOException;
import java.util.List;

class SkipFrameBuffer extends EventBuffer<SkipFrameEvent>
{
    private SkipFrameEvent lastEvent;
    private static final String TAG = "h";

    SkipFrameBuffer()
    {
        super(TAG);
    }

    @Override
    protected boolean tryAddEvent(final SkipFrameEvent skipFrameEvent, final boolean defer)
    {
        if (skipFrameEvent.isSynthetic) // skip synthetic events repeating the type of the last event
        {
            // With no earlier event there is nothing to compare the type with, so a synthetic
            // event is dropped as well.
            if (lastEvent == null || lastEvent.type == skipFrameEvent.type)
            {
                return false;
            }
        }

        // lastEvent is set before the superclass limit check, so an event rejected or deferred
        // there still serves as the reference for later synthetic events.
        lastEvent = skipFrameEvent;
        return super.tryAddEvent(skipFrameEvent, defer);
    }

    public List<SkipFrameEvent> loadSkipFrames(List<String> filePathsSkipFrames, long timestampMin) throws IOException
    {
        // awaitClose runs before reading; the returned list holds events at or after timestampMin
        // in file and batch order.
        awaitClose(TAG);

        EventCollector<SkipFrameEvent> handler = new EventCollector<>();
        readEvents(filePathsSkipFrames, timestampMin, handler);
        return handler.getEvents();
    }

}
