package co.lorbemex.android.request;

import co.lorbemex.android.libs.json.JsonField;

/**
 * Body with a single verified flag, false unless the byte constructor is used.
 */
public final class VerifiedRequest {
  @JsonField(name = "verified")
  boolean verified;

  public VerifiedRequest() {}
  // The argument is not used; this constructor always marks the request as verified.
  public VerifiedRequest(byte ignored) {
    verified = true;
  }
}
