/*
 * Static entry points for starting and stopping insurance-period tracking. Each one first calls
 * GallevoImpl.restartServices with the given context, then forwards to GallevoImpl with the
 * application context, a TripPeriod and the caller's callback.
 */
package com.gallevo.sdk.insurance;

import android.content.Context;

import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.engine.TripPeriod;
import com.gallevo.sdk.engine.GallevoImpl;

public final class GallevoInsurance {

  /**
   * The private constructor means the class is used only through its static methods.
   */
  private GallevoInsurance(){}

  public static void startDriveWithPeriod1(Context context,
                                           GallevoOperationCallback c) {
    GallevoImpl.restartServices(context);
    // Period 1 drives take no tracking id from the caller, so a fixed package-style string is
    // passed in its place.
    GallevoImpl.startDriveWithInsurance(
        context.getApplicationContext(), "com.gallevo.sdk.internal",
        TripPeriod.Period1, c);
  }

  public static void startDriveWithPeriod2(Context context, String trackingId,
                                           GallevoOperationCallback c) {
    GallevoImpl.restartServices(context);
    GallevoImpl.startDriveWithInsurance(context.getApplicationContext(), trackingId,
                                         TripPeriod.Period2, c);
  }

  public static void startDriveWithPeriod3(Context context, String trackingId,
                                           GallevoOperationCallback c) {
      GallevoImpl.restartServices(context);
    GallevoImpl.startDriveWithInsurance(context.getApplicationContext(), trackingId,
                                         TripPeriod.Period3, c);
  }

  /**
   * Calls startInsurancePeriod rather than startDriveWithInsurance, with Period1 and no tracking
   * id.
   */
  public static void startPeriod1(Context context, GallevoOperationCallback c) {
      GallevoImpl.restartServices(context);
      GallevoImpl.startInsurancePeriod(context.getApplicationContext(), TripPeriod.Period1, c);
  }

  public static void stopPeriod(Context context, GallevoOperationCallback c) {
      GallevoImpl.restartServices(context);
      GallevoImpl.stopInsurancePeriod(context.getApplicationContext(), c);
  }
}
