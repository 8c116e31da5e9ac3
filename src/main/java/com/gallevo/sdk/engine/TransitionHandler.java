package com.gallevo.sdk.engine;

import android.os.Handler;

/**
 * The timer of a TripStateMachine: one pending timeout at a time, run on the SDK's handler
 * thread, which then lets the machine process the timeout.
 */
public class TransitionHandler implements TransitionContext, TimeoutScheduler {
    private final TripStateMachine machine;
    private final Handler handler = new Handler(TaskRunner.getLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            machine.processTimeout();
        }
    };

    public TransitionHandler(TripStateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void update(int timeoutSeconds) {
        handler.removeCallbacks(timeout);
        if (timeoutSeconds >= 0) {
            handler.postDelayed(timeout, timeoutSeconds * 1000L);
        }
    }

    @Override
    public void scheduleTimeout(int timeoutSeconds) {
        update(timeoutSeconds);
    }
}
