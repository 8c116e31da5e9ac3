/*
 * Maps two ManagerType constants to field-name strings; the static block builds the map once and
 * wraps it unmodifiable, so any put throws.
 */
package com.gallevo.sdk.engine;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LocationFieldNames {
    public static final Map<ManagerType, String> fieldNames;

    static {
        Map<ManagerType, String> aMap = new HashMap<>();
        aMap.put(ManagerType.LocationManager, "locationManager");
        aMap.put(ManagerType.CollisionCallbackDelay, "CollisionCallbackDelay");
        fieldNames = Collections.unmodifiableMap(aMap);
    }
}
