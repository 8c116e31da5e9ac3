/*
 * Error codes with fixed integer values, 100 and 101, exposed through the IntValued getValue
 * method.
 */
package com.gallevo.sdk.engine;

public enum ErrorCode implements IntValued {
  UserDeprovisioned(100),

  RegionUnsupported(101);

  public final int code;

  ErrorCode(int code) {
    this.code = code;
  }

  @Override
  public int getValue() {
    return this.code;
  }
}
