/*
 * Starts one background HandlerThread when the class loads and shares a single Handler on its
 * looper for posting sensor-update work.
 */
package com.gallevo.sdk.engine;

import android.os.Handler;
import android.os.HandlerThread;

import com.gallevo.sdk.utilities.SdkUtils;

public class SensorUpdateThread {
  private static final Handler handler;

  static {
    HandlerThread thread = new HandlerThread("ZDSensorUpdateHandler");
    thread.start();
    handler = SdkUtils.createHandler(thread.getLooper());
  }

  public static Handler getHandler() {
    return handler;
  }
}
