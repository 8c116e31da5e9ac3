/*
 * Lists drive classifications, each with a fixed integer code returned by getValue; INVALID has
 * code 0.
 */
package com.gallevo.sdk;

public enum GallevoDriveType implements GallevoValueEnum {

  /**
   * Drive invalid.
   */
  INVALID(0),

  /**
   * Non-driving.
   */
  NON_DRIVING(1),

  /**
   * Drive.
   */
  DRIVE(2);

  private final int value;
  GallevoDriveType(int value){
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
