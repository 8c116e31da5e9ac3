/*
 * Holds driver attributes in a single string-to-string map, with fixed keys for group, alias,
 * priority and vehicle type plus up to four custom keys. Keys are cut to 64 characters and custom
 * values to 1024 before they are stored. toJson and the JSONObject constructor round-trip the map
 * together with the custom count under "attributes" and "numCustomAttributes", while
 * getJsonForUpload writes only the flat map. equals and hashCode compare both the map and the
 * count.
 */
package com.gallevo.sdk;

import com.gallevo.sdk.engine.VehicleType;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GallevoDriverAttributes {

  /**
   * Built-in and custom entries share this map, so a custom key equal to "Group", "Alias",
   * "Priority" or "VehicleType" overwrites that entry without being counted.
   */
  private HashMap<String, String> attributes;
  /**
   * Counts only custom keys added as new entries; replacing an existing key leaves the count
   * unchanged.
   */
  private int customAttributeCount;

  public enum ServiceLevel {

    LEVEL_DEFAULT(0), LEVEL_1(1);

    private final int value;
    ServiceLevel(int value){ this.value = value; }

    /**
     * Returns the numeric code, which setServiceLevel stores as the "Priority" string, for example
     * "1" for LEVEL_1.
     */
    @Override
    public String toString() { return Integer.toString(this.value); }
  }

  public GallevoDriverAttributes() {
    this.attributes = new HashMap<>();
    this.customAttributeCount = 0;
  }

  /**
   * Keeps at most the first 64 characters, so a 70-character key becomes its first 64; group and
   * alias values are also cut this way.
   */
  private String truncateKey(String value) {
    int truncatedLength = Math.min(value.length(), 64);
    return value.substring(0, truncatedLength);
  }

  public void setGroup(String group) {
    attributes.put("Group", truncateKey(group));
  }

  public String getGroup() {
    return attributes.get("Group");
  }

  public void setAlias(String alias) {
    attributes.put("Alias", truncateKey(alias));
  }

  public String getAlias() {
    return attributes.get("Alias");
  }

  public ServiceLevel getServiceLevel() {
    String priority = attributes.get("Priority");
    if (priority == null) {
      return ServiceLevel.LEVEL_DEFAULT;
    }

    // Any code other than 0 or 1 falls back to LEVEL_DEFAULT, and a non-numeric stored value makes
    // Integer.valueOf throw NumberFormatException.
    int priorityInt = Integer.valueOf(priority);
    switch (priorityInt) {
      case 0:
        return ServiceLevel.LEVEL_DEFAULT;
      case 1:
        return ServiceLevel.LEVEL_1;
      default:
        return ServiceLevel.LEVEL_DEFAULT;
    }
  }

  public void setServiceLevel(ServiceLevel level) {
    attributes.put("Priority", level.toString());
  }

  public void setVehicleType(GallevoVehicleType type) {
    int enumValue = 0;

    // A null type makes this switch throw NullPointerException.
    switch (type) {
      case CAR: enumValue = 0; break;
      case MOTORCYCLE: enumValue = 1; break;
      default:
        throw new IllegalArgumentException("Unknown GallevoVehicleType: " + type);
    }

    // Stored as "0" for CAR and "1" for MOTORCYCLE. getVehicleType reads these back through
    // VehicleType.fromValue.
    attributes.put("VehicleType", Integer.toString(enumValue));
  }

  public GallevoVehicleType getVehicleType() {
    String value = attributes.get("VehicleType");
    if (value == null) {
      return null;
    }

    // A stored value that VehicleType.fromValue does not recognize throws; Unknown and every
    // recognized value other than Motorcycle read back as CAR.
    int enumValue = Integer.parseInt(value);
    VehicleType vehicle = VehicleType.fromValue(enumValue);
    if (vehicle == null) {
      throw new IllegalArgumentException(
          "Unexpected VehicleType value " + enumValue);
    }

    switch (vehicle) {
      case Motorcycle:
        return GallevoVehicleType.MOTORCYCLE;

      case Car:
      case Unknown:
      default:
        return GallevoVehicleType.CAR;
    }
  }

  public void setCustomAttribute(String key, String value) {

    // The existence check uses the truncated key, so keys sharing their first 64 characters count
    // as one attribute. With four custom keys stored, setting one of them again replaces its
    // value, while a fifth new key throws IllegalStateException.
    if (attributes.containsKey(truncateKey(key))) {
      int truncatedLength = Math.min(value.length(), 1024);
      attributes.put(truncateKey(key), value.substring(0, truncatedLength));
    } else if (customAttributeCount >= 4) {
      throw new IllegalStateException(
          "4 Custom attributes "
          + "already specified. More attributes cannot be specified at this point.");
    } else {
      int truncatedLength = Math.min(value.length(), 1024);
      attributes.put(truncateKey(key), value.substring(0, truncatedLength));
      customAttributeCount++;
    }
  }

  /**
   * Lookup uses the raw key, so a key longer than 64 characters, which was stored truncated, is
   * not found.
   */
  public String getCustomAttribute(String key) {
    return attributes.get(key);
  }

  /**
   * Writes only the attribute map and leaves out the custom count that toJson includes.
   */
  public String getJsonForUpload() {
    try {
      JSONObject attrJson = new JSONObject();
      for (String key : attributes.keySet()) {
        attrJson.put(key, attributes.get(key));
      }
      return attrJson.toString();
    } catch (JSONException e) {
      SdkLogger.debug("GallevoDriverAttributes", "getJsonForUpload",
                      "GallevoDriverAttributes.getAttributesJsonString() error: %s",
                      e.getMessage());
      return null;
    }
  }

  public GallevoDriverAttributes(JSONObject json) throws JSONException {
    // The count is restored from the JSON rather than recounted, and a missing
    // "numCustomAttributes" or "attributes" key makes org.json throw JSONException.
    customAttributeCount = json.getInt("numCustomAttributes");
    attributes = new HashMap<>();
    JSONObject attrs = json.getJSONObject("attributes");

    /**
     * {
     *   "attr1":"val1",
     *   "attr2":"val2",
     *   ...
     * }
     */

    Iterator<String> iter = attrs.keys();
    while (iter.hasNext()) {
      String key = iter.next();
      // Keys and values loaded here are stored as given, without the 64 and 1024 character limits.
      attributes.put(key, attrs.getString(key));
    }
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, so equal objects hash alike.
    return attributes.hashCode() ^ customAttributeCount;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof GallevoDriverAttributes) {
      GallevoDriverAttributes other = (GallevoDriverAttributes) obj;
      return this.attributes.equals(other.attributes)
          && this.customAttributeCount == other.customAttributeCount;
    }
    return false;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("numCustomAttributes", customAttributeCount);
      JSONObject dest = new JSONObject();
      for (String key : attributes.keySet()) {
        dest.put(key, attributes.get(key));
      }
      json.put("attributes", dest);
      return json;
    } catch (JSONException e) {
      SdkLogger.debug("GallevoDriverAttributes", "toJson",
                      "GallevoDriverAttributes.toJson() error: %s", e.getMessage());
      return null;
    }
  }
}
