package com.gallevo.sdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.gallevo.sdk.engine.LocalBroadcaster;

/**
 * Feeds the drive-detection state monitor while a trip session runs: the SDK's location
 * permission and location settings broadcasts, and the system's Wi-Fi state changes.
 */
class SensorController {
  private final DriveDetectionStateMonitor stateMonitor;
  private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("com.gallevo.sdk.LOCATION_PERMISSION".equals(intent.getAction())) {
        stateMonitor.onPermissionChanged(context);
      } else {
        stateMonitor.startDetection(context);
      }
    }
  };
  private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      stateMonitor.onAccessChanged(context);
    }
  };

  SensorController(Context context, DriveDetectionStateMonitor stateMonitor) {
    this.stateMonitor = stateMonitor;
  }

  void start(Context context) {
    IntentFilter filter = new IntentFilter("com.gallevo.sdk.LOCATION_PERMISSION");
    filter.addAction("com.gallevo.sdk.LOCATION_SETTINGS");
    LocalBroadcaster.getInstance(context).registerReceiver(localReceiver, filter);
    context.getApplicationContext().registerReceiver(wifiReceiver,
        new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
  }

  void stop(Context context) {
    LocalBroadcaster.getInstance(context).unregisterReceiver(localReceiver);
    context.getApplicationContext().unregisterReceiver(wifiReceiver);
  }
}
