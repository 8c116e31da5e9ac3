/*
 * Holds custom data in one of two forms, chosen by the factory used. One form is an opaque signed
 * string, the other a nested map, and the signed flag records which form was chosen.
 */
package co.lorbemex.android.request;

import java.util.Map;

import co.lorbemex.android.libs.json.JsonField;

/**
 * Custom data, either signed or unsigned.
 */
public final class CustomData {
  @JsonField(name = "signed_data")
  private String signedData;

  @JsonField(name = "data")
  private Map<String, Map<String, Object>> unsecuredData;

  @JsonField(name = "signed")
  private boolean signed;

  /**
   * Leaves unsecuredData null.
   */
  public static CustomData fromSignedData(String signedData) {
    CustomData data = new CustomData();
    data.signedData = signedData;
    data.signed = true;
    return data;
  }

  /**
   * Leaves signedData null. The map is stored by reference, so later changes to it show up in this
   * object.
   */
  public static CustomData fromUnsignedData(Map<String, Map<String, Object>> unsecuredData) {
    CustomData data = new CustomData();
    data.unsecuredData = unsecuredData;
    data.signed = false;
    return data;
  }
}
