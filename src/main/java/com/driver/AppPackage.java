/*
 * Registers UJETHandler, built with the React context, as the only native module and supplies no
 * view managers; React Native calls both methods when it loads the package.
 */
package com.driver;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lorbemex.UJETHandler;

import java.util.Collections;
import java.util.List;

/**
 * The app's own React Native package: the native modules that the JavaScript side calls.
 */
public class AppPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // singletonList returns an immutable list of one element.
        return Collections.<NativeModule>singletonList(new UJETHandler(reactContext));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
