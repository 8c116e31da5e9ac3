/*
 * Keeps a geofence registered through the Play services geofencing client, centred on the device's
 * last known position, and stores geofence breaches in the SDK data sink. The entry points that
 * add a geofence first check location permission. They then read the fused provider's last
 * location, fall back to the last saved GPS, and build one circular geofence that addGeofences
 * submits with a shared broadcast PendingIntent. Add and remove requests are serialised by
 * geofencesRegistered: while one is in flight, a new request only sets state, and onComplete
 * clears the flags and replays that remembered operation. handleTransition and handleGpsUpdate
 * persist a breach or a fix and flag a breach as pending.
 */
package com.gallevo.sdk.manager

import com.gallevo.sdk.engine.GallevoImpl2
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.data.GeofenceBreach
import com.gallevo.sdk.engine.TaskRunner
import com.gallevo.sdk.engine.GallevoImpl
import com.gallevo.sdk.engine.GallevoSharedPreferences
import com.gallevo.sdk.manager.dataprovider.GeofenceTransitionType
import com.gallevo.sdk.receiver.GeofenceReceiver
import com.gallevo.sdk.utilities.PermissionUtils
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.SdkUtils

/*
Whenever we add a geofence, a pending intent is registered to get back a callback.
Both addition and removal of geofences are async operations. While one of them is in flight,
geofencesRegistered is true and a new add or remove request is only remembered in state;
onComplete() then runs the remembered operation once the current one has finished.
 */

open class GeofenceManager(private val context: Context) : GeofenceHandler(),
  OnCompleteListener<Void> {

  /**
   * Holds the operation queued while another is in flight. Only the latest request is kept, so a
   * remove followed by an add while busy leaves ADD.
   */
  private var state = GeofenceOperation.NONE
  /**
   * Holds the operation currently in flight. onComplete only uses it in log messages and resets
   * it.
   */
  private var pendingState = GeofenceOperation.NONE
  /**
   * Set when an add or remove is submitted and reset by onComplete's posted runnable. While it is
   * true, later requests are queued instead of reaching the client.
   */
  private var geofencesRegistered = false
  private val geofencingClient: GeofencingClient =
    LocationServices.getGeofencingClient(context)

  /**
   * Maps the SDK transition types to the Play services transition constants. Each value is used
   * both as the geofence's transition type and as the request's initial trigger.
   */
  enum class TriggerKind(val value: Int) {
    EXIT(Geofence.GEOFENCE_TRANSITION_EXIT),
    ENTRY(Geofence.GEOFENCE_TRANSITION_ENTER),
    DWELL(Geofence.GEOFENCE_TRANSITION_DWELL);

    companion object
  }

  /**
   * Registers an EXIT geofence at the current position, asking for a speed-based radius only when
   * a vehicle manager exists. The !! requires a current GallevoImpl2 instance.
   */
  override fun registerGeofences(context: Context) {
    SdkLogger.debug(TAG, "startMonitoring", "Starting geofence monitoring")
    handleTransitionEvent(
      context,
      GeofenceTransitionType.EXIT,
      GallevoImpl2.getCurrentInstance()!!.getVehicleManager() != null
    )
  }

  /**
   * Registers an EXIT geofence with the fixed event radius at the last known position. Without
   * location permission it only reports the permission change to the settings manager and returns.
   */
  override fun stopMonitoring() {
    if (!PermissionUtils.hasLocationPermission(context)) {
      GallevoImpl2.getCurrentInstance()!!.getSettingsManager().onPermissionChanged(context)
      SdkLogger.debug(
        TAG, "addGeofenceAfterTripEnd",
        "Location permission not granted, not adding geofences after trip end"
      )
      return
    }

    val fusedLocationProviderClient =
      LocationServices.getFusedLocationProviderClient(context)

    fusedLocationProviderClient.lastLocation.addOnCompleteListener(object : OnCompleteListener<Location?> {
      override fun onComplete(task: Task<Location?>) {
        // A failed task is treated the same as having no fix, so both cases fall back to the saved
        // GPS.
        val location: Location? = if (task.isSuccessful) {
          task.result
        } else {
          null
        }

        // Work continues on the TaskRunner, so the saved-GPS lookup and addGeofences run there
        // rather than in the location callback.
        TaskRunner.post(context, Runnable {
          val gpsFinal: GPS? =
            if (location == null) {
              SdkLogger.debug(
                "GeofenceManager\$addGeofenceAfterTripEnd\$\$inlined\$withLastKnownGps\$1\$1",
                "run",
                "Last known location is null, fetching from data store"
              )
              getLastSavedGps(
                GallevoImpl2.getCurrentInstance()!!.getDataSink()
              )
            } else {
              SdkUtils.locationToSmoothedGps(location)
            }
          SdkLogger.debug(
            "GeofenceManager\$addGeofenceAfterTripEnd\$\$inlined\$withLastKnownGps\$1\$1",
            "run",
            "Adding geofence after trip end"
          )
          // The live fix and the saved one can both be missing. In that case no geofence is added
          // and the existing registration is left untouched.
          if (gpsFinal == null) {
            SdkLogger.debug(
              "GeofenceManager\$addGeofenceAfterTripEnd\$\$inlined\$withLastKnownGps\$1\$1",
              "run",
              "The last known gps is null, skipping geofence addition"
            )
            return@Runnable
          }

          val geofenceList =
            listOf(
              getGeofence(
                gpsFinal.latitude,
                gpsFinal.longitude,
                EVENT_BASED_GEOFENCE_RADIUS_METERS,
                TriggerKind.EXIT
              )
            )

          addGeofences(geofenceList, TriggerKind.EXIT)
        })
      }
    })
  }

  /**
   * Removes all geofences through startMonitoring, then cancels the broadcast PendingIntent if one
   * exists. FLAG_NO_CREATE makes getBroadcast return null when none exists, and the safe call then
   * skips the cancel.
   */
  override fun unregisterGeofences(context: Context) {
    SdkLogger.debug(TAG, "stopMonitoring", "Stopping geofence monitoring")
    startMonitoring()

    PendingIntent.getBroadcast(
      context,
      GEOFENCE_REQUEST_CODE,
      Intent(
        context,
        GeofenceReceiver::class.java
      ),
      PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
    )?.cancel()
  }

  /**
   * Submits the request at once or, while another operation is in flight, only records ADD in
   * state. A queued ADD keeps neither geofenceList nor trigger; onComplete replays it by calling
   * handleTransitionEvent with EXIT, which reads a fresh location.
   */
  private fun addGeofences(geofenceList: List<Geofence>, trigger: TriggerKind) {
    if (geofencesRegistered) {
      state = GeofenceOperation.ADD
    } else {
      val sharedPref = GallevoSharedPreferences.getInstance(context)
      // Records when an add was submitted. A removal or any failed operation resets this timestamp
      // to -1.
      sharedPref.setLastGeofenceAdditionTimestamp(SdkClock.getCurrentTime())

      geofencesRegistered = true
      pendingState = GeofenceOperation.ADD
      SdkLogger.debug(TAG, "addGeofences", "Adding list of Geofences")
      val geofencingRequest =
        GeofencingRequest.Builder()
          .addGeofences(geofenceList)
          .setInitialTrigger(trigger.value)
          .build()
      geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
        .addOnCompleteListener(this)
    }
  }

  /**
   * Removes every geofence registered with this PendingIntent, or queues REMOVE if an operation is
   * in flight. The addition timestamp is cleared as soon as the request is submitted, not when it
   * completes.
   */
  override fun startMonitoring() {
    if (geofencesRegistered) {
      state = GeofenceOperation.REMOVE
    } else {
      SdkLogger.debug(TAG, "removeGeofences", "Removing all geofences")
      val sharedPref = GallevoSharedPreferences.getInstance(context)
      sharedPref.setLastGeofenceAdditionTimestamp(-1L)
      geofencesRegistered = true
      pendingState = GeofenceOperation.REMOVE
      geofencingClient.removeGeofences(geofencePendingIntent).addOnCompleteListener(this)
    }
  }

  /**
   * Rebuilt on each access. Its request code and GeofenceReceiver component match the lookups in
   * getPendingIntent and unregisterGeofences, so all three resolve to one PendingIntent.
   * FLAG_MUTABLE lets the location service add the event extras, and FLAG_UPDATE_CURRENT reuses an
   * existing intent.
   */
  private val geofencePendingIntent: PendingIntent
    get() {
      val intent = Intent(context, GeofenceReceiver::class.java)

      val geofencePendingIntent =
        PendingIntent.getBroadcast(context, GEOFENCE_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

      return geofencePendingIntent
    }

  /**
   * Completion callback shared by add and remove. Success and failure are only logged, except that
   * a failure also clears the addition timestamp, so a failed ADD is not left recorded as
   * submitted.
   */
  override fun onComplete(task: Task<Void>) {
    if (task.isSuccessful) {
      SdkLogger.debug(TAG, "onComplete", "Geofence %s success", pendingState.name)
    } else {
      val exception = task.exception
      if (exception is ApiException) {
        SdkLogger.debug(
          TAG, "onComplete", "Geofence %s failure due to %s",
          pendingState.name,
          GeofenceStatusCodes.getStatusCodeString(exception.statusCode)
        )

      } else {
        SdkLogger.debugWithThrowable(
          TAG, "onComplete", exception,
          "Geofence %s failed due to unknown geofence error",
          pendingState.name
        )
      }
      val sharedPref = GallevoSharedPreferences.getInstance(context)
      sharedPref.setLastGeofenceAdditionTimestamp(-1)
    }
    // The flags are cleared before the queued operation is replayed, so the replay is submitted
    // rather than queued again. state is reset afterwards, which drops the request once it has
    // been replayed.
    TaskRunner.post(context, Runnable {
      pendingState = GeofenceOperation.NONE
      geofencesRegistered = false

      if (state == GeofenceOperation.ADD) {
        val gallevoImpl = GallevoImpl2.getCurrentInstance()!!
        handleTransitionEvent(context, GeofenceTransitionType.EXIT, gallevoImpl.getVehicleManager() != null)
      } else if (state == GeofenceOperation.REMOVE) {
        startMonitoring()
      }
      state = GeofenceOperation.NONE
    })
  }

  /**
   * Follows the same permission and location path as stopMonitoring, but the caller chooses the
   * trigger and the radius. With useSpeedBasedRadius the radius comes from minutesToClampedMillis
   * on the raw speed; otherwise it is the default radius. For example, ENTRY with false gives a
   * 200 m geofence that triggers on ENTRY.
   */
  override fun handleTransitionEvent(
    context: Context,
    transitionType: GeofenceTransitionType,
    useSpeedBasedRadius: Boolean
  ) {
    if (!PermissionUtils.hasLocationPermission(context)) {
      GallevoImpl2.getCurrentInstance()!!.getSettingsManager().onPermissionChanged(context)
      SdkLogger.debug(
        TAG, "addGeofence",
        "Location permission not granted, not adding geofences"
      )
      return
    }

    val fusedLocationProviderClient =
      LocationServices.getFusedLocationProviderClient(this.context)

    fusedLocationProviderClient.lastLocation.addOnCompleteListener(object : OnCompleteListener<Location?> {
      override fun onComplete(task: Task<Location?>) {
        val location: Location? = if (task.isSuccessful) {
          task.result
        } else {
          null
        }

        TaskRunner.post(this@GeofenceManager.context, Runnable {
          val gpsFinal: GPS? =
            if (location == null) {
              SdkLogger.debug(
                "GeofenceManager\$addGeofence\$\$inlined\$withLastKnownGps\$1\$1",
                "run",
                "Last known location is null, fetching from data store"
              )
              getLastSavedGps(
                GallevoImpl2.getCurrentInstance()!!.getDataSink()
              )
            } else {
              SdkUtils.locationToSmoothedGps(location)
            }
          if (gpsFinal == null) {
            SdkLogger.debug(
              "GeofenceManager\$addGeofence\$\$inlined\$withLastKnownGps\$1\$1",
              "run",
              "The last known gps is null, skipping geofence addition"
            )
            return@Runnable
          } else {
            val radius = if (useSpeedBasedRadius) {
              minutesToClampedMillis(gpsFinal.rawSpeed)
            } else {
              DEFAULT_GEOFENCE_RADIUS_METERS
            }

            // The mapping is one to one, so the geofence's transition type and the request's
            // initial trigger always match the requested transition.
            val trigger =
              when (transitionType) {
                GeofenceTransitionType.EXIT -> {
                  TriggerKind.EXIT
                }
                GeofenceTransitionType.ENTRY -> {
                  TriggerKind.ENTRY
                }
                GeofenceTransitionType.DWELL -> {
                  TriggerKind.DWELL
                }
              }
            val geofenceList =
              listOf(
                getGeofence(
                  gpsFinal.latitude,
                  gpsFinal.longitude,
                  radius,
                  trigger
                )
              )

            addGeofences(geofenceList, trigger)
          }
        })
      }
    })
  }

  /**
   * Stores the fix as a GeofenceBreach with the matching trigger kind and the receive time, then
   * marks a breach as pending in the data sink. When GallevoImpl2.getInstance returns null,
   * nothing is stored.
   */
  override fun handleTransition(
    context: Context,
    gps: GPS,
    transitionType: GeofenceTransitionType
  ) {
    val ipPassthrough = GallevoImpl2.getInstance(context)
    if (ipPassthrough == null) {
      SdkLogger.debug(
        TAG, "saveGpsAsGeofenceBreach",
        "GallevoImpl is null, skipping saving geofence breach in dataStore"
      )
      return
    }
    val dataSink = ipPassthrough.getDataSink()

    val triggerType = when (transitionType) {
      GeofenceTransitionType.EXIT -> {
        TriggerKind.EXIT
      }
      GeofenceTransitionType.ENTRY -> {
        TriggerKind.ENTRY
      }
      GeofenceTransitionType.DWELL -> {
        TriggerKind.DWELL
      }
    }
    val geofenceBreach = GeofenceBreach.fromGps(gps, triggerType)
    geofenceBreach.receivedAtTimestamp = SdkClock.getCurrentTime()
    dataSink.save(geofenceBreach)
    dataSink.setGeofenceBreachPending(true)
  }

  /**
   * Saves the fix itself and sets the same pending-breach flag as handleTransition. It is also
   * skipped when no instance is available.
   */
  override fun handleGpsUpdate(context: Context, gps: GPS) {
    val ipPassthrough = GallevoImpl2.getInstance(context)
    if (ipPassthrough == null) {
      SdkLogger.debug(
        TAG, "saveGeofenceBreachLocation",
        "GallevoImpl is null, skipping geofence breach location save in dataStore"
      )
      return
    }
    val dataSink = ipPassthrough.getDataSink()
    dataSink.save(gps)
    dataSink.setGeofenceBreachPending(true)
  }

  /**
   * Returns null when geofencePendingIntent has never been built or was cancelled by
   * unregisterGeofences.
   */
  override fun getPendingIntent(context: Context): PendingIntent? {
    val intent = Intent(context, GeofenceReceiver::class.java)

    // Only looks up an existing pending intent, never creates one.
    val geofencePendingIntent = PendingIntent.getBroadcast(context, GEOFENCE_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)

    return geofencePendingIntent
  }

  /**
   * Every geofence uses the same request ID, so adding one replaces the geofence already
   * registered under that ID instead of adding a second. NEVER_EXPIRE keeps it in place until
   * startMonitoring removes it.
   */
  private fun getGeofence(
    latitude: Double,
    longitude: Double,
    radius: Int,
    triggerKind: TriggerKind
  ): Geofence {
    SdkLogger.debug(
      TAG, "getGeofence",
      "Creating geofence at latitude: %f, longitude: %f with radius: %d and transition type: %s",
      latitude, longitude, radius, triggerKind.name
    )
    return Geofence.Builder()
      .setCircularRegion(
        latitude,
        longitude,
        radius.toFloat()
      )
      .setTransitionTypes(triggerKind.value)
      .setRequestId(GEOFENCE_REQUEST_ID)
      .setExpirationDuration(Geofence.NEVER_EXPIRE)
      .build()
  }

  companion object {
    private const val TAG = "GeofenceManager"
    /**
     * Shared by every getBroadcast call here so that they all resolve to one PendingIntent.
     */
    private const val GEOFENCE_REQUEST_CODE = 101
    private const val GEOFENCE_REQUEST_ID = "com.gallevo.sdk.geofence"
    /**
     * Both radii are 200 metres, so a geofence from stopMonitoring is the same size as one from
     * handleTransitionEvent without a speed-based radius.
     */
    private const val DEFAULT_GEOFENCE_RADIUS_METERS = 200
    private const val EVENT_BASED_GEOFENCE_RADIUS_METERS = 200
  }
}
