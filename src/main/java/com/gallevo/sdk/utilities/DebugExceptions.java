/*
 * Holds a private Lock and builds a RuntimeException from a description.
 */
package com.gallevo.sdk.utilities;

public class DebugExceptions {
  private static final Lock LOCK = new Lock();

  public static void reportException(String exceptionDescription) {
    new RuntimeException(exceptionDescription);
  }
}
