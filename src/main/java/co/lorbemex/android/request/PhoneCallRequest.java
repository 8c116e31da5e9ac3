/*
 * Phone call body with number, menu id, language and both custom data forms under separate keys,
 * all set through one constructor.
 */
package co.lorbemex.android.request;

import java.util.Map;

import co.lorbemex.android.libs.json.JsonField;

public final class PhoneCallRequest {
  @JsonField(name = "phone_number")
  private String phoneNumber;

  @JsonField(name = "menu_id")
  private int menuId;

  @JsonField(name = "lang")
  private String language;

  @JsonField(name = "custom_data_signed")
  private String signedCustomData;

  @JsonField(name = "custom_data_unsigned")
  private Map<String, Map<String, Object>> unsignedCustomData;

  public PhoneCallRequest() {}

  /**
   * Nothing here requires exactly one of signedCustomData and unsignedCustomData, so both may be
   * null or both may be set.
   */
  public PhoneCallRequest(String phoneNumber, int menuId, String language,
                          String signedCustomData,
                          Map<String, Map<String, Object>> unsignedCustomData) {
    this.phoneNumber = phoneNumber;
    this.menuId = menuId;
    this.language = language;
    this.signedCustomData = signedCustomData;
    // The map is kept by reference, not copied.
    this.unsignedCustomData = unsignedCustomData;
  }
}
