/*
 * Keeps each event that survives the stage's transformer in an in-memory list, in arrival order.
 * Both consume and process go through apply, and a null result adds nothing.
 */
package com.jalvibex.library.events.pipeline;

import com.jalvibex.library.serverapi.data.event.Event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventCollector<T extends Event> extends PipelineStage<T> {

    private final List<T> events;

    public EventCollector() {
        this.events = new ArrayList<>();
    }

    @Override
    public void consume(T input) throws IOException {
        process(input);
    }

    public void process(T e) {
        e = super.apply(e);

        if (e == null) {
            return;
        }

        events.add(e);
    }

    /**
     * Returns the backing list itself, so events processed later still appear in a list that was
     * already handed out.
     */
    public List<T> getEvents() {
        return events;
    }
}
