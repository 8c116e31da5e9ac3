package com.gallevo.sdk;

/** Represents the state of the GallevoSdk. */
public class GallevoState {

  /** The configuration of the GallevoSdk, or null if there is none. */
  public GallevoConfiguration gallevoConfiguration = null;

  /** Whether the background service is a foreground service. */
  public boolean isForegroundService = false;

  /** Whether the GallevoSdk is currently in a drive. */
  public boolean isDriveInProgress = false;
}
