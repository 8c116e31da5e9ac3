/*
 * Runs BaseReceiver work on one background HandlerThread, which is created and started when the
 * class is first loaded. post hands each runnable to that thread's handler through SdkUtils with
 * zero delay, keeping the work off the main thread.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.gallevo.sdk.utilities.SdkUtils;

public class ReceiverDispatcher {

    private static final Handler handler;

    static {
        HandlerThread handlerThread = new HandlerThread("ZDBaseSetupReceiverHandler");
        handlerThread.start();
        handler = SdkUtils.createHandler(handlerThread.getLooper());
    }

    public static void post(Context context, Runnable runnable) {
        SdkUtils.postDelayedWithTag(context, runnable, 0, handler);
    }
}
