/*
 * Builds the intent that opens the permission screen, carrying a flag for whether media projection
 * is asked. It also checks a permission against the library's shared context rather than an
 * activity's.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The library's invisible screen that asks the user for a permission the capture needs (screen
 * capture by media projection). The touch overlay and the capture leave it out.
 */
public class RequestPermissionsActivity extends Activity {

    /**
     * Key under which getIntent stores the media projection flag as a boolean extra.
     */
    static final String EXTRA_MEDIA_PROJECTION = "jalvibex:mediaProjection";

    public static Intent getIntent(Activity activity, boolean mediaProjection) {
        return new Intent(activity, RequestPermissionsActivity.class)
                .putExtra(EXTRA_MEDIA_PROJECTION, mediaProjection);
    }

    /**
     * True only when the permission is already granted. The check goes through the context held by
     * the LibraryContext singleton, not any activity.
     */
    public static boolean isPermissionGranted(String permission) {
        return LibraryContext.getInstance().getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
