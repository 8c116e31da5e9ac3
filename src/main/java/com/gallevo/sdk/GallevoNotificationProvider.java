package com.gallevo.sdk;

import android.content.Context;

/**
 * Supplies a notification for each SDK phase: waiting for a drive, a drive about to begin, and a
 * drive in progress.
 */
public interface GallevoNotificationProvider {

  /**
   * This method will be called when a trip is in progress.
   *
   * @param context the application's {@link Context}
   * @return a {@link GallevoNotificationContainer} object with a notification
   * and notification ID.
   */
  GallevoNotificationContainer getInDriveNotificationContainer(Context context);

  /**
   * This method will be called when a trip is about to begin.
   *
   * @param context the application's {@link Context}
   * @return a {@link GallevoNotificationContainer} object with a notification
   * and notification ID.
   */
  GallevoNotificationContainer getMaybeInDriveNotificationContainer(Context context);

  /**
   * This method will be called when the SDK is waiting in the background
   * for a possible trip.
   *
   * @param context the application's {@link Context}
   * @return a {@link GallevoNotificationContainer} object with a notification
   * and notification ID.
   */
  GallevoNotificationContainer getWaitingForDriveNotificationContainer(Context context);
}
