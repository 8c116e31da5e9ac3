/*
 * Loads the SDK's native libraries through a process-wide singleton. The first non-null context it
 * is given is kept as an application context. Once one is kept, each load goes through ReLinker
 * with JniLoaderLogger, and otherwise through System.loadLibrary. Loading is serialized on the
 * instance, and a link failure is logged and rethrown.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;
import com.getkeepsafe.relinker.ReLinkerInstance;

public final class NativeLibraryLoader {

    public static final NativeLibraryLoader INSTANCE = new NativeLibraryLoader();

    private Context appContext;
    private NativeLibraryLoader() {}

    public static void initialize(Context appContext) {
        INSTANCE.loadLibraries(appContext);
    }

    public void loadLibraries(Context context) {
        // Only the first non-null context is kept, stored as its application context, so later
        // calls cannot replace it.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
        String[] libraries = {"zdcd"};
        synchronized (this) {
            try {
                if (appContext != null) {
                    ReLinkerInstance reLinker = ReLinker.log(new JniLoaderLogger());
                    for (String library : libraries) {
                        reLinker.loadLibrary(appContext, library);
                    }
                } else {
                    for (String library : libraries) {
                        System.loadLibrary(library);
                    }
                }
            } catch (UnsatisfiedLinkError e) {
                SdkLogger.error("JniLoader", "loadLibraries",
                        "Native code library failed to load.\n" + " %s: " + e.getMessage());
                // Rethrown after logging so the load failure still reaches the caller.
                throw e;
            }
        }
    }
}
