/*
 * Base broadcast receiver that passes intents from a local broadcaster to onIntentReceived only
 * between register and unregister.
 */
package com.gallevo.sdk.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ScreenReceiver extends BroadcastReceiver {
  private boolean registered;

  public void register(LocalBroadcaster localBroadcaster, IntentFilter intentFilter) {
    registered = true;
    localBroadcaster.registerReceiver(this, intentFilter);
  }

  public abstract void onIntentReceived(Context context, Intent intent);
  
  public void unregister(LocalBroadcaster localBroadcaster) {
    localBroadcaster.unregisterReceiver(this);
    registered = false;
  }  

  @Override
  public final void onReceive(Context context, Intent intent) {
    // Intents arriving while the flag is false, such as ones delivered after unregister, are
    // dropped.
    if (registered) {
      onIntentReceived(context, intent);
    }
  }
}
