package co.lorbemex.android.app;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * <p>
 * Helper class to execute some activity specific behaviors
 * </p>
 */
public final class ActivityHelper {

    /**
     * Finish this activity task
     *
     * @param activity Current activity
     */
    public static void finishTask(Activity activity) {
        // finishAndRemoveTask exists only from Lollipop; older devices fall back to finish, which
        // leaves the task in recents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAndRemoveTask();
        } else {
            activity.finish();
        }
    }

    /**
     * Allows activity to show over the lock screen and turns the screen on.
     *
     * @param activity Current activity
     */
    public static void showOverLockScreen(Activity activity) {
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // From API 27 the window flags are superseded by these activity methods, so both paths are
        // set; the flags cover older releases.
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        }
    }
}
