package com.gallevo.sdk.data;

/**
 * Delivers the result of a grid load to its callback.
 */
class GridResultNotifier implements Runnable {

    final BaseGrid.GridCallback holder;

    final boolean success;

    GridResultNotifier(BaseGrid.GridCallback holder, boolean success) {
        this.holder = holder;
        this.success = success;
    }

    @Override
    public void run() {
        // Runs on whatever thread it is posted to; the grid load posts it through TaskRunner.
        holder.onComplete(success);
    }
}
