/*
 * Runnable that reconnects the owner's existing location client or starts a new one.
 */
package com.gallevo.sdk.manager;

class LocationConnectTask implements Runnable {
  final LocationManager2 owner ;
  LocationConnectTask(LocationManager2 owner){
    this.owner = owner;
  }
  public void run() {
    LocationManager2.startOrConnect(owner);
  }
}
