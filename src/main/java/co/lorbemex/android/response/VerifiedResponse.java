/*
 * Response holding a single verified flag, which is false unless set.
 */
package co.lorbemex.android.response;

import co.lorbemex.android.libs.json.JsonField;

public class VerifiedResponse {
  @JsonField(name = "verified")
  public boolean verified;
}
