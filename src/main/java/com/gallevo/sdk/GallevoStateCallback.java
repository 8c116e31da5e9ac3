package com.gallevo.sdk;

/**
 * Interface for defining callbacks from asynchronous call.
 */
public interface GallevoStateCallback {

  /**
   * Called with resultant GallevoState.
   *
   * @param gallevoState the current state of the GallevoSdk.
   */
  void onComplete(GallevoState gallevoState);

}
