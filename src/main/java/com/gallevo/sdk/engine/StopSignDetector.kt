/*
 * Runs stop-sign detection on high-frequency GPS once the stop-sign data for the area has loaded.
 * Before a TripProcessor exists, each point goes into a buffer; afterwards it goes to the
 * processor. Each point's one-degree cell is fetched once through StopSignsGrid. A successful
 * fetch makes processGridBlob start the processor on first use, decrypt the cell's data, pass it
 * in and replay the buffered points. A missing blob, or a disabled detector, ends detection
 * through onTimer, after which enabled stays false and every later point is ignored.
 */
package com.gallevo.sdk.engine

import android.content.Context
import android.util.Base64
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI
import com.gallevo.sdk.data.BaseGrid
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.data.HighFreqGps
import com.gallevo.sdk.data.Motion
import com.gallevo.sdk.data.StopSignsGrid
import com.gallevo.sdk.manager.Scheduler
import com.gallevo.sdk.manager.TripProcessor
import com.gallevo.sdk.utilities.DataPointBuffer
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import org.cryptonode.jncryptor.AES256JNCryptor
import org.cryptonode.jncryptor.CryptorException
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.floor

internal class StopSignDetector(
    private val context: Context,
    private val driverId: String,
    private val scheduler: Scheduler,
    dataStore: DataStore,
    startTime: Long,
    detecting: Boolean
) : DetectionStateBase(dataStore, startTime, detecting) {

    /**
     * Null until the first grid with data is processed, and null again after onTimer.
     */
    private var tripDetector: TripProcessor? = null

    private val highFreqGpsBuffer = DataPointBuffer<HighFreqGps>(
        40 * 3,
        HighFreqGps::class.java
    )

    /**
     * Cells already requested or loaded. A cell is removed when its fetch fails, so a later point
     * in that cell retries the fetch; onTimer clears them all.
     */
    private val pendingGrids = ArrayList<StopSignsGrid>()
    private var enabled = true

    override fun onGps(gps: GPS) {
    }

    override fun onHighFreqGps(highFreqGps: HighFreqGps) {
        if (!enabled) return

        if (tripDetector != null) {
            tripDetector?.onHighFreqGps(highFreqGps)
        } else {
            highFreqGpsBuffer.add(highFreqGps)
        }

        // Matches on floored coordinates; for example, a point at 37.7, -122.4 is checked against
        // indices 37 and -123.
        val isAlreadyAdded = pendingGrids.any {
            it.latitudeIndex == floor(highFreqGps.latitude).toLong() &&
                it.longitudeIndex == floor(highFreqGps.longitude).toLong()
        }
        if (!isAlreadyAdded) {
            val grid = StopSignsGrid(highFreqGps, driverId)
            // The grid is recorded before loading starts, so further points in the same cell do
            // not request it again while the fetch is still running.
            pendingGrids.add(grid)
            val sdkKey =
                GallevoSharedPreferences.getInstance(context).getGallevoConfiguration()!!.sdkKey
            grid.loadGridData(
                context, dataSink.gridStore, scheduler, sdkKey,
                object : BaseGrid.GridCallback {
                    override fun onComplete(fetched: Boolean) {
                        if (fetched) {
                            processGridBlob(grid)
                        } else {
                            pendingGrids.remove(grid)
                        }
                    }
                }
            )
        }
    }

    /**
     * Stops the detector with a drive timeout reason and drops pending grids.
     *
     * @param currentTimestamp Current time in milliseconds
     */
    override fun onTimer(currentTimestamp: Long) {
        if (tripDetector != null) {
            tripDetector?.endTrip(currentTimestamp, null, TripStopReason.DriveTimeout)
        }

        tripDetector?.tripStatus

        tripDetector = null
        // With enabled false, a grid callback that arrives later goes to processGridBlob's else
        // branch, which calls onTimer again with no processor left to end.
        enabled = false
        pendingGrids.clear()
    }

    override fun onMotion(point: Motion) {
    }

    private fun processGridBlob(grid: StopSignsGrid) {
        if (enabled && grid.blobData != null) {
            // Only the first loaded grid creates and starts the processor, with
            // TripStartReason.Auto and this detector's startTime; later grids only add their data.
            if (tripDetector == null) {
                val detector = TripProcessor.create(dataSink, scheduler, context)
                detector.configure(
                    cdetectorlibJNI.s7acb02f(),
                    detecting,
                    reason
                )
                detector.startTrip(
                    startTime,
                    TripStartReason.Auto,
                    null,
                    false,
                    false,
                    false
                )
                tripDetector = detector
                logEvent("onGridFetch", "Stop sign detector started")
            }
            tripDetector?.start()

            val responseString = String(grid.blobData!!)
            val responseJson = JSONObject(responseString)
            // The blob is JSON whose blobDataKey entry holds Base64 text, decrypted with
            // grid.cryptorIterations and the driver id as password. If the key is missing or
            // decryption fails, the value under the same key in the grid's default blob is used
            // instead.
            val decryptedDataString = try {
                // JSONException is thrown if blobDataKey is missing in responseJson,
                // CryptorException if decryption fails.
                val blobDataString = responseJson.getString(grid.blobDataKey)
                val jnCryptor = AES256JNCryptor(grid.cryptorIterations)
                val encryptedBlob = Base64.decode(blobDataString, Base64.DEFAULT)
                String(jnCryptor.decryptData(encryptedBlob, grid.driverId!!.toCharArray()))
            } catch (e: JSONException) {
                SdkLogger.debug(
                    "StopSignsGrid",
                    "getDecryptedBlob",
                    "Cannot find 'data' key in api response"
                )
                grid.defaultBlobJson.getString(grid.blobDataKey)
            } catch (e: CryptorException) {
                SdkLogger.debug(
                    "StopSignsGrid",
                    "getDecryptedBlob",
                    "Error in decrypting stop sign blob"
                )
                grid.defaultBlobJson.getString(grid.blobDataKey)
            }
            tripDetector?.setLongValue(decryptedDataString, decryptedDataString.length.toLong())
            logEvent("onGridFetch", "Stop sign data added for grid: $grid")
            // Replaying after the data is set lets the buffered points be checked against it. Once
            // the processor exists, new points skip the buffer, so only points gathered before the
            // first load are replayed.
            for (highFreqGPS in highFreqGpsBuffer.snapshot()) {
                tripDetector?.onHighFreqGps(highFreqGPS)
            }
        } else {
            logEvent(
                "onGridFetch",
                "stop sign violation detector not enabled or failed to fetch blob"
            )
            onTimer(SdkClock.getCurrentTime())
        }
        // The buffer is cleared on both branches, so a later grid never replays a point a second
        // time.
        highFreqGpsBuffer.clear()
    }

    private fun logEvent(methodName: String, message: String) {
        SdkLogger.debug("StopSignViolationDetector", methodName, message)
    }
}
