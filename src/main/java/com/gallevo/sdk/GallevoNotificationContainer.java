package com.gallevo.sdk;

import android.app.Notification;

/**
 * Container for a notification and id to be shown to the user.
 */
public class GallevoNotificationContainer {
  /**
   * Both fields are final and set only by the constructor, so a container is immutable once it is
   * built.
   */
  private final int id;
  private final Notification notification;

  public GallevoNotificationContainer(int id, Notification notification) {
    this.id = id;
    this.notification = notification;
  }

  public int getId() {
    return id;
  }

  public Notification getNotification() {
    return notification;
  }
}
