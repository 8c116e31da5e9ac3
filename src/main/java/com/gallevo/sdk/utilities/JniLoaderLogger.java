/*
 * Forwards ReLinker's loader messages to SdkLogger at debug level for NativeLibraryLoader.
 */
package com.gallevo.sdk.utilities;

import com.getkeepsafe.relinker.ReLinker;

/**
 * Logger for JNI loader messages.
 */
class JniLoaderLogger implements ReLinker.Logger {

    @Override
    public void log(String message) {
        SdkLogger.debug("JniLoader$1", "log", message);
    }
}
