package com.driver.driving;

import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the driving part's native library zdcd (trip processor, scorer, detector ids),
 * which can't be had on this JVM: its JNI class loads without the library, the two detector-id
 * getters that the code calls answer this stand-in's own ids, and every other native member is
 * inert (Robolectric answers 0, false or null: no trip processing, no score). Registered for all
 * tests and the start in robolectric.properties.
 */
@Implements(cdetectorlibJNI.class)
public class ShadowZdcdLibrary {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String s870f0a4() {
        return "stand-in-detector-1";
    }

    @Implementation
    protected static String s54a9424() {
        return "stand-in-detector-2";
    }
}
