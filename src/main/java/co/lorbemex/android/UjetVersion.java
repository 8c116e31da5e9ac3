package co.lorbemex.android;

/**
 * Ujet SDK version
 */
public final class UjetVersion {
    /**
     * Ujet SDK build version.
     */
    public static final String BUILD = "0.31.0";
}
