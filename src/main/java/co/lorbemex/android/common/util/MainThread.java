/*
 * Lets any thread hand work to the main thread, through one shared Handler.
 */
package co.lorbemex.android.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread.
 */
public final class MainThread {

    /**
     * The handler is bound to the main looper when the class loads, so posted tasks run on the
     * main thread whatever thread posts them.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThread() {
    }

    public static void post(Runnable task) {
        handler.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }
}
