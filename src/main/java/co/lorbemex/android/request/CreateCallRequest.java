/*
 * Call creation body with a verifiable flag, optional custom data and phone number, and a nested
 * "call" options object. The options object is created eagerly, so callers can set its fields
 * without a null check.
 */
package co.lorbemex.android.request;

import java.util.Locale;

import co.lorbemex.android.libs.json.JsonField;

public final class CreateCallRequest {
  public static final class CallOptions {
    @JsonField(name = "menu_id")
    public Integer menuId;

    @JsonField(name = "type")
    public String callType;

    @JsonField(name = "voicemail_reason")
    public String voicemailReason;

    @JsonField(name = "voip_provider")
    public String voipProvider;

    @JsonField(name = "lang")
    public String language;

    @JsonField(name = "scheduled_at")
    public String scheduledAt;

    @Override public String toString() {
      // Locale.ENGLISH keeps number formatting the same whatever the device locale is.
      return String.format(Locale.ENGLISH,
          "%s{menuId=%d, type=%s, voicemail=%s, voip=%s, lang=%s, scheduled=%s}",
          getClass().getSimpleName(), menuId, callType,
          voicemailReason, voipProvider, language,
          scheduledAt);
    }
  }

  @JsonField(name = "verifiable")
  public boolean verifiable;

  @JsonField(name = "custom_data")
  public CustomData customData;

  @JsonField(name = "phone_number")
  public String phoneNumber;

  @JsonField(name = "call")
  public CallOptions call = new CallOptions();

  @Override public String toString() {
    // Prints only whether a phone number is set, e.g. phoneNumber=true, never the number itself.
    return String.format(Locale.ENGLISH, "%s{verifiable=%s, phoneNumber=%s, call=%s}",
        getClass().getSimpleName(), verifiable, phoneNumber != null, call);
  }
}
