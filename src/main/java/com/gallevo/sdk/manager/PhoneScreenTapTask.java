/*
 * When run, saves one screen tap to the SDK's datastore; if there is no SDK instance or no
 * datastore, the tap is dropped without error.
 */
package com.gallevo.sdk.manager;

import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.engine.DataStore;
import com.gallevo.sdk.engine.GallevoImpl2;

/**
 * Runnable for saving taps on screen.
 */
class PhoneScreenTapTask implements Runnable {
  final TapManager manager;
  final PhoneScreenTap tap;
  PhoneScreenTapTask(TapManager manager, PhoneScreenTap tap){
    this.manager = manager;
    this.tap = tap;
  }

  @Override
  public void run() {
    GallevoImpl2 gallevo = GallevoImpl2.getInstance(manager.context);
    if(gallevo != null){
      DataStore dataStore = gallevo.getDataSink();
      if(dataStore != null) {
        dataStore.save(tap);
      }
    }
  }
}
