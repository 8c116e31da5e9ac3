/*
 * Pairs a string label with a long timestamp and makes the pair Parcelable. writeToParcel and the
 * private Parcel constructor must keep the same order, label then timestamp, or values read back
 * land in the wrong fields.
 */
package com.gallevo.sdk.engine;

import android.os.Parcel;
import android.os.Parcelable;

public class LabeledTimestamp implements Parcelable {
  private String label;
  private long timestamp;

  public String getLabel() { return label; }
  /**
   * Boxes the primitive field into a Long on each call.
   */
  public Long getTimestamp() { return timestamp; }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(label != null ? label : null);
    out.writeLong(timestamp);
  }

  public static final Parcelable.Creator<LabeledTimestamp> CREATOR
          = new Parcelable.Creator<LabeledTimestamp>() {
    public LabeledTimestamp createFromParcel(Parcel in) {
      return new LabeledTimestamp(in);
    }

    public LabeledTimestamp[] newArray(int size) {
      return new LabeledTimestamp[size];
    }
  };

  public LabeledTimestamp(String label, long timestamp) {
    this.label = label;
    this.timestamp = timestamp;
  }

  /**
   * Used only by CREATOR; it reads fields in the order writeToParcel wrote them.
   */
  private LabeledTimestamp(Parcel in) {
    label = in.readString();
    timestamp = in.readLong();
  }
}
