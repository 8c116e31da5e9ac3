/*
 * Runnable kept in CallConnector.pendingStart and run when the current call disconnects. It starts
 * the stored call unless the connector was cancelled in the meantime.
 */
package co.lorbemex.android.service.call;

import android.content.Context;

import co.lorbemex.android.data.model.Call2;

/**
 * Start a pending call after a previous call disconnected.
 */
public final class PendingStart implements Runnable {
    final CallConnector connector;
    final Call2 call;
    final Context context;
    final boolean muted;
    final boolean flag;

    public PendingStart(CallConnector connector, Call2 call, Context context, boolean muted, boolean flag) {
        this.connector = connector;
        this.call = call;
        this.context = context;
        this.muted = muted;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // cancelled is read when run executes, not when this object is built, so a cancel between
        // queuing and disconnect stops the start.
        if (connector.cancelled) {
            return;
        }

        connector.startCall(call, context, muted);
    }
}
