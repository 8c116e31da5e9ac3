package com.gallevo.sdk.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * <p> Methods to read values that the using app may set in its manifest metadata.</p>
 */
public class ManifestMetadata {

  private static Boolean foregroundEnabled;
  private static Boolean uploadDisabled;
  private static String proxyUrl;
  private static Boolean mockDriveEnabled;

  /**
   * Foreground is enabled unless the disable_foreground flag is set to true in the manifest
   * of the using app.
   */
  public static boolean isForegroundEnabled(Context context) {
    // Read from the manifest once and cached for the process. A missing flag means foreground
    // stays enabled.
    if (foregroundEnabled == null) {
      try {
        ApplicationInfo applicationInfo = context.getPackageManager()
            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = applicationInfo.metaData;
        foregroundEnabled = bundle == null
            || !bundle.getBoolean("com.gallevo.sdk.disable_foreground", false);
      } catch (PackageManager.NameNotFoundException e) {
        // If the package cannot be found, foreground defaults to enabled.
        foregroundEnabled = true;
      }
    }
    return foregroundEnabled;
  }

  static String getProxyUrl(Context context) {
    // An absent proxy caches null, so the manifest is read again on each call until a value is
    // found.
    if (proxyUrl == null) {
      try {
        ApplicationInfo applicationInfo = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = applicationInfo.metaData;
        proxyUrl = bundle == null ? null : bundle.getString("com.gallevo.sdk.proxy_url", null);
      } catch (PackageManager.NameNotFoundException e) {
        proxyUrl = null;
      }
    }
    return proxyUrl;
  }

  /**
   * Whether the enable_mock_drive testing flag is set to true in the manifest of the using app.
   */
  public static boolean isMockDriveEnabled(Context context) {
    // Cached after the first read; defaults to false when the flag or the package is missing.
    if (mockDriveEnabled == null) {
      try {
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context
            .getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = applicationInfo.metaData;
        mockDriveEnabled = bundle != null
            && bundle.getBoolean("com.gallevo.sdk.testing.enable_mock_drive", false);
      } catch (PackageManager.NameNotFoundException e) {
        mockDriveEnabled = false;
      }
    }
    return mockDriveEnabled;
  }

  /**
   * Whether the disable_upload flag is set to true in the manifest of the using app.
   */
  public static boolean isUploadDisabled(Context context) {
    // Cached after the first read; upload stays enabled unless the flag is true.
    if (uploadDisabled == null) {
      try {
        ApplicationInfo applicationInfo = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = applicationInfo.metaData;
        uploadDisabled = bundle != null
            && bundle.getBoolean("com.gallevo.sdk.disable_upload", false);
      } catch (PackageManager.NameNotFoundException e) {
        uploadDisabled = false;
      }
    }
    return uploadDisabled;
  }
}
