/*
 * Builds the error text for unsupported Android versions, embedding the device's SDK level when
 * the class is loaded.
 */
package com.gallevo.sdk.engine;

import android.os.Build;

public class VersionCheck {
    public static final String UNSUPPORTED_VERSION_MESSAGE =
            "Gallevo SDK does not support Android SDK version "
                    + Build.VERSION.SDK_INT
                    + ". Only Android versions 21 (LOLLIPOP / 5.0) and above "
                    + "are supported.";
}
