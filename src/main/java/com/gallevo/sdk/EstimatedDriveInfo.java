package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An instance of this class describes an estimated drive.
 */
public class EstimatedDriveInfo extends DriveInfo {

  /**
   * Without its own CREATOR, unparceling would produce the parent type instead of this subclass.
   */
  public static final Parcelable.Creator<EstimatedDriveInfo> CREATOR =
      new Parcelable.Creator<EstimatedDriveInfo>() {
        public EstimatedDriveInfo createFromParcel(Parcel in) {
          return new EstimatedDriveInfo(in);
        }

        public EstimatedDriveInfo[] newArray(int size) {
          return new EstimatedDriveInfo[size];
        }
      };

  /**
   * Constructor meant to be invoked by Parcelable#Creator.
   */
  private EstimatedDriveInfo(Parcel in) {
    // Adds no fields, so its parcel layout is exactly that of DriveInfo.
    super(in);
  }

  /**
   * Constructor
   */
  public EstimatedDriveInfo() {
    super();
  }
}
