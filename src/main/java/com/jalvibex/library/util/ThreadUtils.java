/*
 * Holds one Handler on the main looper and one single-thread executor, both made when the class
 * loads and shared by the whole process. Callers post UI work to the first and slow work to the
 * second.
 */
package com.jalvibex.library.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The main thread's handler, and a background thread for slow work. */
public final class ThreadUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker runs tasks one at a time in submission order, so a long task delays every later
     * one.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    private ThreadUtils() {
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    public static void post(Runnable r) {
        mainHandler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        mainHandler.postDelayed(r, delayMs);
    }

    /** Runs at once on the main thread, or posts it there from another thread. */
    public static void runOnMainThread(Runnable r) {
        // On the main thread the runnable finishes before this returns; on any other thread it
        // runs later, in order with other posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public static void runOnBackground(Runnable r) {
        background.execute(r);
    }
}
