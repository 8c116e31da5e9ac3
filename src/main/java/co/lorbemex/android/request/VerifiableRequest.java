/*
 * Body with a single verifiable flag, which the no-arg constructor leaves false.
 */
package co.lorbemex.android.request;

import co.lorbemex.android.libs.json.JsonField;

public final class VerifiableRequest {
  @JsonField(name = "verifiable")
  boolean verifiable;

  public VerifiableRequest() {}
  public VerifiableRequest(boolean verifiable) {
    this.verifiable = verifiable;
  }
}
