package com.gallevo.sdk.utilities;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gallevo.sdk.engine.ScheduledTask;

/**
 * Intercepts and filters all messages on a particular thread.
 * Does not post messages using this handler.
 */
final class MessageFilterHandler extends Handler {

    MessageFilterHandler(Looper looper) {
        super(looper);
    }

    /**
     * Override to add filtering logic.
     *
     * @param msg The message being dispatched.
     */
    @Override
    public void dispatchMessage(Message msg) {
      String currentUserId = SdkUtils.getCachedUserId();
      // Only messages whose arg1 equals the hash of the cached user id reach normal dispatch; with
      // no cached user id nothing is dispatched this way.
      if ((currentUserId != null) && (currentUserId.hashCode() == msg.arg1)) {
        super.dispatchMessage(msg);
      }

      // Runs any ScheduledTask callback regardless of the user id check above.
      Runnable runnable = msg.getCallback();
      if (runnable instanceof ScheduledTask) {
        ScheduledTask task = (ScheduledTask)runnable;
        task.execute();
      }
    }
}
