/*
 * Response pairing an identity string with a token, mapped from JSON.
 */
package co.lorbemex.android.response;

import co.lorbemex.android.libs.json.JsonField;

public class Credentials {
  @JsonField(name = "identity")
  public String identity;

  @JsonField(name = "token")
  public String token;
}
