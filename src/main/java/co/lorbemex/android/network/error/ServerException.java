/*
 * Message-carrying unchecked RestApiException subtype, so callers need not declare it.
 */
package co.lorbemex.android.network.error;

public final class ServerException extends RestApiException {
  public ServerException(String message) {
    super(message);
  }
}
