/*
 * Holds one shared, thread-safe integer counter starting at zero.
 */
package co.lorbemex.android.data.prefs;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdCounter {

    public final AtomicInteger counter = new AtomicInteger(0);
}
