/*
 * Ratings with explicit integers, -1 for NA and 1 to 5 for ONE to FIVE. CTripScore uses fromValue
 * to convert native rating ints.
 */
package com.gallevo.sdk.cdetectorlib;

public enum Rating {
  NA(-1),
  ONE(1),
  TWO(2),
  THREE(3),
  FOUR(4),
  FIVE(5);

  public static Rating fromValue(int value) {
    Rating[] values = Rating.class.getEnumConstants();
    // Values 1 to 5 match their index and return here. For -1, the negative index fails the check
    // and the search finds NA. For 0, values[0] holds -1, so no match is found and it throws.
    if (value < values.length && value >= 0 && values[value].value == value)
      return values[value];
    for (Rating v : values)
      if (v.value == value)
        return v;
    throw new IllegalArgumentException("No enum " + Rating.class + " with value " + value);
  }

  @SuppressWarnings("unused")
  private Rating(int value) { this.value = value; }
  private final int value;
}
