/*
 * A DriveInfo subtype for drives that have been analyzed; it adds no fields. Its own CREATOR makes
 * unparceling return an AnalyzedDriveInfo. This matters because equals compares classes with
 * getClass.
 */
package com.gallevo.sdk;

import android.os.Parcel;

/**
 * Contains metadata about analyzed drive.
 */
public class AnalyzedDriveInfo extends DriveInfo {

  public AnalyzedDriveInfo() {
    super();
  }

  private AnalyzedDriveInfo (Parcel in) {
    super(in);
  }

  //region Parcelable implementation

  public static final Creator<AnalyzedDriveInfo> CREATOR = new Creator() {
    @Override
    public AnalyzedDriveInfo createFromParcel(Parcel source) {
      return new AnalyzedDriveInfo(source);
    }

    @Override
    public AnalyzedDriveInfo[] newArray(int size) {
      return new AnalyzedDriveInfo[size];
    }
  };

  //endregion
}
