/*
 * Callback that receives each GPS update and a stop notification from its source.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.GPS;

public interface GpsListener {
  void onGpsUpdate(GPS gps);

  void handleStop();
}
