/*
 * Upload policy levels, each with a fixed int from 0 for NoUpload to 3 for All, returned by
 * getValue.
 */
package com.gallevo.sdk.engine;

public enum UploadPolicy implements IntValued {
  /**
   * Do not upload.
   */
  NoUpload(0),

  Accident(1),

  HighSeverityNearAccident(2),

  All(3);

  public final int value;

  UploadPolicy(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
