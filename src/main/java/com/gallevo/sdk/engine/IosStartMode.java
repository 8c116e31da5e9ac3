/*
 * An enum with the single constant Default, code 0, following the same IntValued pattern as
 * DetectionMode.
 */
package com.gallevo.sdk.engine;

/**
 * Trip start mode of the iOS SDK, carried in the shared configuration.
 */
public enum IosStartMode implements com.gallevo.sdk.engine.IntValued {
  Default(0);

  public final int value;

  IosStartMode(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /** The constant with the given value, or null for an unknown value. */
  public static IosStartMode fromValue(int value) {
    for (IosStartMode item : values()) {
      if (item.value == value) {
        return item;
      }
    }
    return null;
  }
}
