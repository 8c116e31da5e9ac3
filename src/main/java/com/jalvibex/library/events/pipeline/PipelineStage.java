/*
 * Shared base for pipeline stages, holding an optional transformer and an optional consumer. apply
 * filters an event through the transformer, records whether the transformer reports a limit, and
 * passes any non-null result to the consumer.
 */
package com.jalvibex.library.events.pipeline;

public abstract class PipelineStage<T> implements LimitAware<T> {
    private EventTransformer<T> transformer;
    private EventConsumer<T> consumer;

    private boolean limited;

    public void setTransformer(EventTransformer<T> transformer) {
        this.transformer = transformer;
    }

    public void setConsumer(EventConsumer<T> consumer) {
        this.consumer = consumer;
    }

    @Override
    public boolean isLimited() {
        return limited;
    }

    /**
     * Returns null when the transformer drops the event, and in that case the consumer never sees
     * it. Subclasses treat null as "skip".
     */
    protected T apply(T event) {
        final EventTransformer<T> t = transformer;

        if (t != null) {
            event = t.filter(event);
            // This is overwritten on each call that has a transformer, so isLimited reflects the
            // transformer's state after the latest event. Without a transformer it keeps its last
            // value, which starts as false.
            limited = transformer.isLimited();
        }

        final EventConsumer<T> c = consumer;

        if (c != null && event != null) {
            c.onEvent(event);
        }

        return event;
    }
}
