/*
 * Lists the three geofence transition kinds: exit, entry and dwell.
 */
package com.gallevo.sdk.manager.dataprovider

enum class GeofenceTransitionType {
    EXIT,
    ENTRY,
    DWELL
}
