/*
 * Reports one feature flag that is unconditionally enabled.
 */
package co.lorbemex.android.internal;

public final class FeatureFlags {

    public static boolean isEnabled() {
        return true;
    }

}
