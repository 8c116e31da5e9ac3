package com.driver.driving;

import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the driving part's native library zdcd (trip processor, scorer, detector ids),
 * which can't be had on this JVM: its JNI class loads without the library, and every native
 * member is inert (Robolectric answers 0, false or null: no trip processing, no score, no detector
 * id). Registered for all tests and the start in robolectric.properties.
 */
@Implements(cdetectorlibJNI.class)
public class ShadowZdcdLibrary {

    @Implementation
    protected static void __staticInitializer__() {
    }
}
