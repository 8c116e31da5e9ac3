/*
 * Serializes each event that survives the stage's transformer to JSON and appends it to the given
 * Writer, separated by commas. No brackets or other framing are written, and the Writer is neither
 * flushed nor closed here.
 */
package com.jalvibex.library.events.pipeline;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;

import java.io.IOException;
import java.io.Writer;

public class JsonWriter2<T extends JsonSerializable> extends PipelineStage<T> {
    private final Writer writer;
    private boolean hasWritten;

    @Override
    public void consume(T input) throws IOException {
        process(input);
    }

    public JsonWriter2(Writer output) {
        writer = output;
    }

    public void process(T event) throws IOException {
        event = super.apply(event);

        if (event == null) {
            return;
        }

        // A comma precedes every element after the first.
        if (hasWritten) {
            writer.append(',');
        }

        final String result = JsonUtils.serialize(event.toJsonObject());

        writer.append(result);
        // This is set only after an append, so events a, b and c come out as a,b,c with no leading
        // or trailing comma.
        hasWritten = true;
    }
}
