package com.gallevo.sdk.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

/**
 * Notices taps on the screen during a drive: a zero-size overlay window that watches touches
 * outside it (it needs the overlay permission). Each touch becomes a PhoneScreenTap, saved by a
 * PhoneScreenTapTask on the SDK's thread. Runs on the main thread.
 */
class TapManager {
  final Context context;
  private View overlay;

  TapManager(Context context) {
    this.context = context.getApplicationContext();
  }

  void start() {
    if (overlay != null) {
      return;
    }
    overlay = new View(context);
    overlay.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
          TaskRunner.post(context, new PhoneScreenTapTask(TapManager.this,
              new PhoneScreenTap(SdkClock.getCurrentTime(), 0, false)));
        }
        return false;
      }
    });
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        PixelFormat.TRANSLUCENT);
    try {
      windowManager().addView(overlay, params);
    } catch (RuntimeException e) {
      SdkLogger.debug("TapManager", "start", "Cannot add the tap overlay: %s", e.getMessage());
      overlay = null;
    }
  }

  void stop() {
    if (overlay != null) {
      windowManager().removeView(overlay);
      overlay = null;
    }
  }

  private WindowManager windowManager() {
    return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  }
}
