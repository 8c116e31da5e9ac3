package com.gallevo.sdk.engine;

/**
 * Star rating of a drive or of an event category; NA when there is none.
 */
public enum Rating implements com.gallevo.sdk.engine.IntValued {
  NA(0),
  ONE(1),
  TWO(2),
  THREE(3),
  FOUR(4),
  FIVE(5);

  public final int value;

  Rating(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /** The constant with the given value, or null for an unknown value. */
  public static Rating fromValue(int value) {
    for (Rating item : values()) {
      if (item.value == value) {
        return item;
      }
    }
    return null;
  }
}
