/*
 * Keeps the application context in a static field when the system creates this provider, which
 * Android does before Application.onCreate. Every data call is answered with null or zero.
 */
package com.gallevo.sdk.utilities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created with the application (declared in the manifest), so that code running before setup,
 * such as the log writer, can reach the application context. It serves no data.
 */
public class GallevoContentProvider extends ContentProvider {
  /**
   * Written once in onCreate and never cleared; static so that getAppContext needs no instance.
   */
  private static Context appContext;

  /** The application context, or null before the provider was created. */
  public static Context getAppContext() {
    return appContext;
  }

  @Override
  public boolean onCreate() {
    // Keeps the application context rather than the provider's own, so the reference lasts for the
    // life of the process.
    appContext = getContext().getApplicationContext();
    // Returning true reports a successful load; no storage is opened.
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
    // Every query gives no cursor and every write reports zero rows, since the provider is used
    // only for its creation hook.
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
