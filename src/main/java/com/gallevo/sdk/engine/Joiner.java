/*
 * A factory and one appending method: on captures the separator, and appendTo streams an
 * iterator's parts into any Appendable. It returns that same Appendable so calls can be chained.
 */
package com.gallevo.sdk.engine;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.CheckReturnValue;

/**
 * Appends the string forms of parts, separated by a fixed separator.
 */
public class Joiner {
    private final String separator;

    private Joiner(String separator) {
        this.separator = Preconditions.checkNotNull(separator);
    }

    @CheckReturnValue
    public static Joiner on(String separator) {
        return new Joiner(separator);
    }

    public <A extends Appendable> A appendTo(A appendable, Iterator<?> parts) throws IOException {
        Preconditions.checkNotNull(appendable);
        // The first part is written before the loop so the separator falls only between parts:
        // parts a, 1, b with ", " give "a, 1, b". An empty iterator leaves the appendable
        // unchanged. CharSequences are appended as they are, and anything else through toString.
        if (parts.hasNext()) {
            Object next = parts.next();
            Preconditions.checkNotNull(next);
            appendable.append(next instanceof CharSequence ? (CharSequence) next : next.toString());

            while (parts.hasNext()) {
                appendable.append(this.separator);
                next = parts.next();
                Preconditions.checkNotNull(next);
                appendable.append(next instanceof CharSequence ? (CharSequence) next : next.toString());
            }
        }
        return appendable;
    }
}
