/*
 * Closes a resource, or flushes and then closes it, while swallowing any exception, so cleanup
 * can't throw; a null argument does nothing.
 */
package com.jalvibex.library.util;

import java.io.Closeable;
import java.io.Flushable;

public final class IoUtils {

    private IoUtils() {
    }

    public static void closeSilently(AutoCloseable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    public static <T extends Flushable & Closeable> void flushAndCloseSilently(T c) {
        if (c == null) {
            return;
        }
        try {
            // A failing flush is ignored so that the close below still runs.
            c.flush();
        } catch (Exception ignored) {
        }
        closeSilently(c);
    }
}
