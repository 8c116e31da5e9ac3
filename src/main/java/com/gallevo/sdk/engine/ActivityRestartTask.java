/*
 * Delayed retry: when run, reconnects its UserActivityManager if updates are still wanted but no
 * client exists.
 */
package com.gallevo.sdk.engine;

class ActivityRestartTask implements Runnable {
    final UserActivityManager manager;

    ActivityRestartTask(UserActivityManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        UserActivityManager.restartIfPending(manager);
    }
}
