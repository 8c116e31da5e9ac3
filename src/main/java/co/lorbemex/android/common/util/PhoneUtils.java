/*
 * Opens the device dialer with a number filled in.
 */
package co.lorbemex.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a phone number to the device's dialer.
 */
public final class PhoneUtils {

    private PhoneUtils() {
    }

    public static void dialPhoneNumber(Context context, String phoneNumber) {
        // ACTION_DIAL only fills in the dialer and never places the call, so no call permission is
        // needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
        // NEW_TASK lets a context that is not an Activity start the dialer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
