package co.lorbemex.android.common;

/**
 * Exception thrown by the SDK
 */
public final class SdkException extends RuntimeException {

  /**
   * Constructs a new exception
   */
  public SdkException() {
    super();
  }

  /**
   * Constructs a new exception with message
   *
   * @param message exception message
   */
  public SdkException(String message) {
    super(message);
  }

  @Override
  public String toString() {
    // Returns only the message, without the class name; null for the no-argument constructor.
    return getMessage();
  }
}
