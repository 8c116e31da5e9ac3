package com.driver.chat;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's resource name lookup: a device's Resources.getIdentifier also takes the
 * name written as a reference ("@drawable/name"), as the chat part's satisfaction form looks up its
 * rating icons; Robolectric's resource table reads the '@' as part of the type and answers 0. This
 * drops the '@' and leaves the lookup to Robolectric. Registered for all tests and the start in
 * robolectric.properties.
 */
@Implements(Resources.class)
public class ShadowResourceNames extends ShadowResources {
    @RealObject private Resources resources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        String plain = name.startsWith("@") ? name.substring(1) : name;
        return reflector(ResourcesReflector.class, resources).getIdentifier(plain, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
