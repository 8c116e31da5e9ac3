/*
 * Response holding one message string read from its JSON key.
 */
package co.lorbemex.android.response;

import co.lorbemex.android.libs.json.JsonField;

public class MessageResponse {
  @JsonField(name = "message")
  public String message;
}
