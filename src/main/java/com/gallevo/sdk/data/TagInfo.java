/*
 * Holds a key/value tag as a data point whose upload map omits the timestamp and whose upload size
 * is reported as 0.
 */
package com.gallevo.sdk.data;

import java.util.Map;

public class TagInfo extends DataPoint {
  public String key;

  public String value;

  public TagInfo() {
  }

  public TagInfo(String key, String value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public int uploadSizeBytes() {
    return 0;
  }

  @Override
  public Map<String, Object> asMapForUpload() {
    Map<String, Object> mapForUpload = super.asMapForUpload();
    // The timestamp entry is stripped from the upload map, so tags are sent without a time.
    mapForUpload.remove("timestamp");
    return mapForUpload;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TagInfo)) return false;
    if (!super.equals(o)) return false;

    TagInfo tagInfo = (TagInfo) o;

    // key and value must be non-null, as equals is called on them here and hashCode is called on
    // them below.
    if (!key.equals(tagInfo.key)) return false;
    return value.equals(tagInfo.value);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + key.hashCode();
    result = 31 * result + value.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // The timestamp is left out of the printed form.
    final StringBuilder sb = new StringBuilder("TagInfo{");
    sb.append("key='").append(key).append('\'');
    sb.append(", value='").append(value).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
