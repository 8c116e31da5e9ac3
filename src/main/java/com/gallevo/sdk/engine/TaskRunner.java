package com.gallevo.sdk.engine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Posts tasks to the shared ZdHandler thread.
 */
public class TaskRunner {
    private static final Handler callbackHandler;
    private static final Handler handler;

    static {
        // The thread is started once at class load and never quit, so every task posted here runs
        // serially on this single thread.
        HandlerThread handlerThread = new HandlerThread("ZdHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Both handlers share one looper; callbackHandler is used by the tagged post methods,
        // handler by postToHandler.
        callbackHandler = SdkUtils.createHandler(handlerThread.getLooper());
    }

    public static Looper getLooper() {
        return handler.getLooper();
    }

    /**
     * Posts a {@code Runnable} to the ZdHandler
     * @param task the {@code Runnable} that will be executed.
     */
    public static void postToHandler(final Runnable task) {
        // Message.obtain reuses a pooled message whose callback is the task, so the task runs on
        // the ZdHandler thread without any delay or tag.
        Message msg = Message.obtain(handler, task);
        msg.sendToTarget();
    }

    /**
     * Post a {@code Runnable} on the ZdHandler thread without delay.
     * @param context The context
     * @param task The runnable that will be posted.
     */
    public static void post(Context context, Runnable task) {
        // A delay of zero still queues the task behind work already posted to the thread, so it
        // never runs inline.
        SdkUtils.postDelayedWithTag(context, task, 0, callbackHandler);
    }

    /**
     * Post a {@code Runnable} on the ZdHandler thread, delayed for specified delay
     * @param context The context.
     * @param task The runnable that will be posted.
     * @param delayInMillis Time delay in millis
     */
    public static void postDelayed(Context context, Runnable task, long delayInMillis) {
        SdkUtils.postDelayedWithTag(context, task, delayInMillis, callbackHandler);
    }
}
