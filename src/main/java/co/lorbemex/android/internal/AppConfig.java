/*
 * An immutable set of settings, stored in the static instance field. Every field is final and set
 * once in the constructor, so a change means building a new AppConfig and replacing instance.
 * Callers that read instance before any assignment get null.
 */
package co.lorbemex.android.internal;

/**
 * The settings that {@link UjetInternal#init} resolves once per process: the company, the API
 * base URL, logging, and the options that the host chose.
 */
public final class AppConfig {

    /** The configuration of the last init; null before it. */
    public static AppConfig instance;

    /**
     * Every field is public and final, so readers use the fields directly and none can change
     * after construction.
     */
    public final String companyId;
    public final String companyName;
    public final String companyUrl;
    public final String baseUrl;
    public final String logglyToken;
    public final String phoneNumber;
    public final int logLevel;
    public final String language;
    public final int styleResId;
    public final String appVersion;
    public final boolean uncaughtExceptionHandlerEnabled;
    public final double defaultFallbackNumberThreshold;
    public final String appIdentifier;

    /**
     * Each argument is stored as given, with no checks or defaults, so a null string stays null.
     */
    public AppConfig(String companyId, String companyName, String companyUrl, String baseUrl,
                     String logglyToken, String phoneNumber, int logLevel, String language,
                     int styleResId, String appVersion, boolean uncaughtExceptionHandlerEnabled,
                     double defaultFallbackNumberThreshold, String appIdentifier) {
        this.companyId = companyId;
        this.companyName = companyName;
        this.companyUrl = companyUrl;
        this.baseUrl = baseUrl;
        this.logglyToken = logglyToken;
        this.phoneNumber = phoneNumber;
        this.logLevel = logLevel;
        this.language = language;
        this.styleResId = styleResId;
        this.appVersion = appVersion;
        this.uncaughtExceptionHandlerEnabled = uncaughtExceptionHandlerEnabled;
        this.defaultFallbackNumberThreshold = defaultFallbackNumberThreshold;
        this.appIdentifier = appIdentifier;
    }
}
