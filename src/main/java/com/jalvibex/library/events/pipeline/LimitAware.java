/*
 * A typed sink whose consume may throw IOException, and which reports through isLimited when it
 * wants no more input.
 */
package com.jalvibex.library.events.pipeline;

import java.io.IOException;

/** A stage that takes events one by one and can tell when it wants no more. */
public interface LimitAware<T> {
    boolean isLimited();

    void consume(T input) throws IOException;
}
