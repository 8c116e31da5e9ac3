/*
 * Message-carrying RestApiException subtype that callers can catch apart from its siblings.
 */
package co.lorbemex.android.network.error;

public final class ClientException extends RestApiException {
  public ClientException(String message) {
    super(message);
  }
}
