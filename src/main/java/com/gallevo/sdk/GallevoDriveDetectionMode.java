package com.gallevo.sdk;

/**
 * Each constant carries a fixed int value, and that value does not depend on declaration order.
 */
public enum GallevoDriveDetectionMode implements GallevoValueEnum {

  /**
   * Turns on Gallevo's automatic on drive detection.
   */
  AUTO_ON(0),

  /**
   * Turns off Gallevo's automatic on drive detection.
   */
  AUTO_OFF(1),

  /**
   * Insurance drive detection mode.
   */
  INSURANCE(2);

  private final int value;
  GallevoDriveDetectionMode(int value){
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
