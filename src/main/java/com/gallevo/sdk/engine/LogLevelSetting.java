package com.gallevo.sdk.engine;

/**
 * Log levels of the SDK's configuration, lowest first.
 */
public enum LogLevelSetting implements com.gallevo.sdk.engine.IntValued {
  Verbose(0),
  Debug(1),
  Info(2),
  Warn(3),
  Error(4);

  public final int value;

  LogLevelSetting(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /** The constant with the given value, or null for an unknown value. */
  public static LogLevelSetting fromValue(int value) {
    for (LogLevelSetting item : values()) {
      if (item.value == value) {
        return item;
      }
    }
    return null;
  }
}
