/*
 * Bundles the geofence, activity and location providers and the mobile-services checks behind one
 * object.
 */
package com.gallevo.sdk.manager.dataprovider

interface HmsDataService {

    val hmsGeofenceService: HmsGeofenceService
    val hmsActivityService: HmsActivityService
    val hmsLocationService: HmsLocationService
    val mobileServicesUtility: MobileServicesUtility

}
