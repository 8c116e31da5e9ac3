package com.gallevo.sdk.engine;

/**
 * Error messages that setup reports with its error codes.
 */
public class SetupMessages {
    public static final String ANDROID_VERSION_NOT_SUPPORTED =
            "This Android version is not supported by the Gallevo SDK.";
}
