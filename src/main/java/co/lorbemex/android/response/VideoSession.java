/*
 * Video session credentials. The provider is inferred from which fields are filled, and toString
 * prints only the inferred provider's fields.
 */
package co.lorbemex.android.response;

import android.text.TextUtils;

import co.lorbemex.android.data.enums.VoipProvider;
import co.lorbemex.android.libs.json.JsonField;

public class VideoSession {
  @JsonField(name = "api_key")
  private String apiKey;

  @JsonField(name = "session_id")
  private String sessionId;

  @JsonField(name = "token")
  public String token;

  // Tokbox when both api key and session id are present, otherwise Twilio.
  public final VoipProvider resolveProvider() {
    // TextUtils.isEmpty treats null and "" alike. For example, an empty api key with a session id
    // still yields Twilio.
    if (!TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(sessionId)) {
      return VoipProvider.Tokbox;
    }
    return VoipProvider.Twilio;
  }

  @Override public String toString() {
    // Re-resolves on every call, so the output tracks the current field values.
    if (resolveProvider().equals(VoipProvider.Tokbox)) {
      return String.format("Tokbox api key: %s, session id: %s", apiKey, sessionId);
    }
    return String.format("Twilio token: %s", token);
  }
}
