/*
 * Three upload policy constants, carrying the integer values 0, 1 and 2.
 */
package com.gallevo.sdk.engine;

public enum UploadPolicy2 implements IntValued {
  Never(0),
  SpecialCase(1),
  Always(2);

  public final int value;

  private UploadPolicy2(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
