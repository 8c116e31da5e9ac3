package co.lorbemex.android.network.error;

/**
 * Base class of the API exceptions.
 */
public class RestApiException extends RuntimeException {
  /**
   * Unchecked, so callers need not declare these API exceptions.
   */
  public RestApiException() {}
  public RestApiException(String message) {
    super(message);
  }
}
