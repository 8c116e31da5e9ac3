/*
 * Manages HMS geofences through an HmsGeofenceService and uses a busy flag to keep at most one add
 * or delete request in flight. Adds reach the service only through addGeofences, usually after a
 * posted HmsGeofenceAddTask has fetched the last known GPS, and deletes go only through
 * startMonitoring. While a request is outstanding, a further add or delete only sets
 * pendingOperation. The shared completion callback then clears the busy state on the TaskRunner
 * and replays that operation. Reported transitions and GPS updates are saved to the data sink and
 * flushed.
 */
package com.gallevo.sdk.engine

import android.app.PendingIntent
import android.content.Context
import android.location.Location
import com.gallevo.sdk.GallevoOperationCallback
import com.gallevo.sdk.GallevoOperationResult
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.data.GeofenceBreach
import com.gallevo.sdk.manager.GeofenceHandler
import com.gallevo.sdk.manager.GeofenceHandler.GeofenceOperation.ADD
import com.gallevo.sdk.manager.GeofenceHandler.GeofenceOperation.NONE
import com.gallevo.sdk.manager.GeofenceHandler.GeofenceOperation.REMOVE
import com.gallevo.sdk.manager.dataprovider.GeofenceTransitionType
import com.gallevo.sdk.manager.dataprovider.GeofenceTransitionType.EXIT
import com.gallevo.sdk.manager.dataprovider.HmsGeofenceService
import com.gallevo.sdk.manager.dataprovider.LocationUpdateCallback
import com.gallevo.sdk.utilities.PermissionUtils
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils
import org.json.JSONException
import org.json.JSONObject

open class HmsGeofenceManager(private val context: Context,
                              internal val hmsGeofenceService: HmsGeofenceService)
  : GeofenceHandler() {

  /**
   * Works as a busy flag: it is true from the moment an add or delete is sent until the callback's
   * posted task runs, whether the request succeeded or failed.
   */
  private var geofenceAdded = false
  private var currentOperation = NONE
  /**
   * Holds at most one queued operation, and the last request wins; for example, an add and then a
   * delete queued during one busy period replay only the delete.
   */
  private var pendingOperation = NONE

  /**
   * This callback is performed when HmsGeofenceService has finished
   * doing a geofence operation.
   */
  private val gallevoOperationCallback: GallevoOperationCallback = object : GallevoOperationCallback {
    override fun onCompletion(result: GallevoOperationResult) {
      if (result.isSuccess) {
        SdkLogger.debug("HmsGeofenceManager\$gallevoOperationCallback\$1", "onCompletion",
            "HMS Geofence %s success", currentOperation.name)
      } else {
        SdkLogger.debug("HmsGeofenceManager\$gallevoOperationCallback\$1", "onCompletion",
            result.getErrorMessage(), "HMS Geofence %s failed", currentOperation.name)
        // On failure the stored addition timestamp is reset to -1, the same value startMonitoring
        // writes before a delete.
        val prefs = GallevoSharedPreferences.getInstance(context)
        prefs.setLastHmsGeofenceAdditionTimestamp(-1)
      }

      // Run the pending operation, if any, once the current one has finished.
      TaskRunner.post(context, object : Runnable {
        override fun run() {
          // The state is cleared in the posted task, before the replay below, so the replayed
          // request sees the manager as idle and is sent rather than queued again.
          currentOperation = NONE
          geofenceAdded = false
          // A queued add is replayed as a fresh EXIT transition that fetches a new GPS; the
          // speed-based radius is used only when a vehicle manager exists.
          if (pendingOperation == ADD) {
            val gallevoImpl = GallevoImpl2.getCurrentInstance()!!
            handleTransitionEvent(context, EXIT, gallevoImpl.getVehicleManager() != null)
          } else if (pendingOperation == REMOVE) {
            startMonitoring()
          }
          pendingOperation = NONE
        }
      })
    }
  }

  override fun getPendingIntent(context: Context): PendingIntent? {
    return hmsGeofenceService.getPendingIntentIfExists(context)
  }

  /**
   * Returns a smoothed GPS built from the location; for a null location it returns the last GPS
   * saved in the current instance's data sink, which may also be null.
   */
  internal fun getGps(location: Location?): GPS? {
    // If no location is attached with the geofence in that case use last
    // saved gps for geofence operations after geofence breach
    val gps: GPS?
    if (location == null) {
      SdkLogger.debug(TAG, "getGps",
          "Last known location is null, fetching from data store")
      val gallevoImpl = GallevoImpl2.getCurrentInstance()!!
      val dataStore = gallevoImpl.getDataSink()
      gps = getLastSavedGps(dataStore)
    } else {
      gps = SdkUtils.locationToSmoothedGps(location)
    }
    return gps
  }

  /**
   * With location permission, this fetches the last known GPS and directly adds an EXIT geofence
   * of radius 200, skipping the task and the speed-based radius. Without permission, it notifies
   * the settings manager instead.
   */
  override fun stopMonitoring() {
    val hasPermission = PermissionUtils.hasLocationPermission(context)
    if (hasPermission) {
      hmsGeofenceService.withLastKnownGps(context, object : LocationUpdateCallback {
        override fun onLocationReceived(location: Location?) {
          val gps = getGps(location)
          SdkLogger.debug("HmsGeofenceManager\$addGeofenceAfterTripEnd\$1", "onLocationReceived",
              "Adding geofence after trip end")
          if (gps == null) {
            SdkLogger.debug("HmsGeofenceManager\$addGeofenceAfterTripEnd\$1", "onLocationReceived",
                "The last known gps is null, skipping geofence addition")
          } else {
            // Default geofence radius
            addGeofences(gps, 200, EXIT)
          }
        }
      })
    } else {
      val gallevoImpl = GallevoImpl2.getCurrentInstance()!!
      gallevoImpl.getSettingsManager().onPermissionChanged(context)
      SdkLogger.debug(TAG, "addGeofenceAfterTripEnd",
          "Location permission not granted, not adding geofences after trip end")
    }
  }

  /**
   * Deletes all geofences through the service, or only queues the delete when a request is already
   * in flight. Before sending, it resets the stored addition timestamp to -1 and marks the manager
   * busy.
   */
  override fun startMonitoring() {
    if (geofenceAdded) {
      pendingOperation = REMOVE
    } else {
      SdkLogger.debug(TAG, "removeGeofences", "Removing all HMS geofences")
      val prefs = GallevoSharedPreferences.getInstance(context)
      prefs.setLastHmsGeofenceAdditionTimestamp(-1)
      geofenceAdded = true
      currentOperation = REMOVE
      hmsGeofenceService.deleteGeofence(context, gallevoOperationCallback)
    }
  }

  /**
   * Requests the delete, which may only be queued, and cancels the service's pending intent
   * immediately without waiting for the delete to complete.
   */
  override fun unregisterGeofences(context: Context) {
    SdkLogger.debug(TAG, "stopMonitoring", "Stopping HMS geofence monitoring")
    startMonitoring()
    // Cancel the pending intent if one exists
    val pendingIntent = getPendingIntent(context)
    if (pendingIntent != null) {
      pendingIntent.cancel()
    }
  }

  override fun registerGeofences(context: Context) {
    SdkLogger.debug(TAG, "startMonitoring", "Starting HMS geofence monitoring")
    val gallevoImpl = GallevoImpl2.getCurrentInstance()!!
    handleTransitionEvent(context, EXIT, gallevoImpl.getVehicleManager() != null)
  }

  /**
   * An HmsGeofenceAddTask is posted only with location permission; the given transition type
   * becomes the type of the geofence it adds, and useSpeedRadius decides the radius.
   */
  override fun handleTransitionEvent(context: Context,
                                     transitionType: GeofenceTransitionType,
                                     useSpeedRadius: Boolean) {
    val hasPermission = PermissionUtils.hasLocationPermission(context)
    if (hasPermission) {
      // Post a task that fetches the last known GPS and adds the geofence
      // to the hmsGeofenceService.
      val addGeofenceTask = HmsGeofenceAddTask(this, context, useSpeedRadius, transitionType)
      TaskRunner.post(context, addGeofenceTask)
    } else {
      val gallevoImpl = GallevoImpl2.getCurrentInstance()!!
      gallevoImpl.getSettingsManager().onPermissionChanged(context)
      SdkLogger.debug(TAG, "addGeofence",
          "Location permission not granted, not adding HMS geofences")
    }
  }

  internal fun addGeofences(gps: GPS, radius: Int, type: GeofenceTransitionType) {
    // Add and remove run asynchronously, so queue the add while another
    // operation is in progress.
    if (geofenceAdded) {
      // Only the fact that an add was requested is queued; gps, radius and type are dropped, and
      // the replay fetches a new GPS for an EXIT geofence.
      pendingOperation = ADD
    } else {
      val prefs = GallevoSharedPreferences.getInstance(context)
      // The timestamp is recorded when the request is sent, before success is known, and a later
      // failure resets it to -1.
      prefs.setLastHmsGeofenceAdditionTimestamp(SdkClock.getCurrentTime())
      geofenceAdded = true
      currentOperation = ADD

      SdkLogger.debug(TAG, "addGeofences", "Adding list of HMS Geofences")
      SdkLogger.debug(TAG, "addGeofences",
          "Creating HMS geofence at latitude: %f, longitude: %f with radius: %d and transition type: %s",
          gps.latitude, gps.longitude, radius, type.name)
      hmsGeofenceService.addGeofence(context, gps,
          radius, type, gallevoOperationCallback)
    }
  }

  /**
   * Saves the GPS to the data sink and flushes it; when no GallevoImpl2 instance can be obtained
   * for the context, it only logs.
   */
  override fun handleGpsUpdate(context: Context, gps: GPS) {
    val gallevoImpl = GallevoImpl2.getInstance(context)
    if (gallevoImpl == null) {
      SdkLogger.debug(TAG, "saveGeofenceBreachLocation",
          "GallevoImpl is null, skipping geofence breach location save in dataStore")
      return
    }
    val dataStore = gallevoImpl.getDataSink()
    dataStore.save(gps)
    dataStore.flush(true)
  }

  /**
   * Builds a GeofenceBreach stamped with the GPS time and the current receive time. Its data is
   * the GPS upload map plus transitionType and source "hms"; for example, an EXIT breach gains
   * "transitionType":"EXIT". The breach is then saved and flushed.
   */
  override fun handleTransition(context: Context, gps: GPS,
                                transitionType: GeofenceTransitionType) {
    val gallevoImpl = GallevoImpl2.getInstance(context)
    if (gallevoImpl == null) {
      SdkLogger.debug(TAG, "saveGpsAsGeofenceBreach",
          "GallevoImpl is null, skipping saving geofence breach in dataStore")
      return
    }
    val dataStore = gallevoImpl.getDataSink()

    val geofenceBreach = GeofenceBreach()
    geofenceBreach.timestamp = gps.timestamp
    val dataJson = JSONObject(gps.asMapForUpload())
    try {
      dataJson.put("transitionType", transitionType.name)
      dataJson.put("source", "hms")
      geofenceBreach.data = dataJson.toString()
    } catch (e: JSONException) {
      SdkLogger.debugWithThrowable(TAG, "fromGps", e, "Failed to add details to GeofenceBreach JSON object")
      // If we are unable to add the details to the JSON object add an empty JSON object
      // as the GeofenceBreachEvent.
      geofenceBreach.data = JSONObject().toString()
    }

    geofenceBreach.receivedAtTimestamp = SdkClock.getCurrentTime()
    dataStore.save(geofenceBreach)
    dataStore.flush(true)
  }

  companion object {
    private val TAG = HmsGeofenceManager::class.java.simpleName
  }
}
