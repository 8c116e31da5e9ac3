package com.driver.driving;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stand-in for the device's own setting Settings.Secure.ANDROID_ID, which every device has and
 * Robolectric leaves unset: this device answers a fixed id unless a test stores another. Other
 * secure settings are Robolectric's. Registered for all tests and the start in
 * robolectric.properties.
 */
@Implements(Settings.Secure.class)
public class ShadowSecureSettings extends ShadowSettings.ShadowSecure {
    private static final String DEVICE_ANDROID_ID = "5f3a9c0d2b7e4a61";

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        return orDeviceId(name, ShadowSettings.ShadowSecure.getString(resolver, name));
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        return orDeviceId(name, ShadowSettings.ShadowSecure.getStringForUser(resolver, name, userHandle));
    }

    private static String orDeviceId(String name, String value) {
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? DEVICE_ANDROID_ID : value;
    }
}
