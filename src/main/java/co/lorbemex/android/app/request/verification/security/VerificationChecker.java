package co.lorbemex.android.app.request.verification.security;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import co.lorbemex.android.data.enums.LockType;

/**
 * Class to check verification type.
 */
public final class VerificationChecker {

    private Context context;

    /**
     * Initialize a new instance.
     *
     * @param context Application context.
     */
    public VerificationChecker(Context context) {
        // Holds the application context, so this checker never keeps an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Check device supports verification feature.
     *
     * @return true if device supports detecting a user verification
     * (using keyguard or fingerprint APIs).
     */
    public final boolean isVerificationAvailable() {
        return getVerificationType() != LockType.NONE;
    }

    /**
     * Check the verification type of a user.
     *
     * @return the verification type of a user can be one of the types.
     */
    public final LockType getVerificationType() {
        // Fingerprint wins over keyguard: a device with enrolled fingerprints reports FINGER_PRINT
        // even when a keyguard is also set.
        if (hasFingerprintSupport()) {
            return LockType.FINGER_PRINT;
        } else if (isKeyguardSecured()) {
            return LockType.KEYGUARD;
        } else {
            return LockType.NONE;
        }
    }

    private boolean hasFingerprintSupport() {
        // The fingerprint service only exists from API 23, so older devices are never reported as
        // supporting it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        try {
            FingerprintManager fingerprintManager =
                    (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

            // All three checks must pass; hardware with no enrolled fingerprint still counts as
            // unsupported.
            if (fingerprintManager != null
                    && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints()) {
                return true;
            }
        } catch (SecurityException e) {
            // No permission to use the fingerprint service, treated as unsupported
        }

        return false;
    }

    /**
     * Check device is secured with keyguard application.
     *
     * @return true if device is secured by keyguard. false otherwise.
     */
    public final boolean isKeyguardSecured() {
        // The system returns no confirm-credential intent when no secure lock is set, so a null
        // intent means "not secured".
        return createCredentialIntent() != null;
    }

    /**
     * Create intent that builds confirm device credentials activity from the system.
     *
     * @return an intent which be used by starting activity.
     */
    public final Intent createCredentialIntent() {
        // Below API 21 the confirm-credential intent is unavailable, so older devices always
        // report no keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyguardManager keyguardManager =
                    (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            if (keyguardManager == null) return null;

            // Null title and description let the system use its default confirm-credential text.
            return keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        } else return null;
    }
}
