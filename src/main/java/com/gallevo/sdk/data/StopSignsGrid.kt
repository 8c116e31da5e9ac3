/*
 * Grid cell for stop-sign lookups, keyed by a driver id that serves both as the request token
 * header and as the password that encrypts the default blob. A grid built from a GPS point asks
 * the server for stop signs at that point's coordinates. A grid built from stored grid values
 * carries no point.
 */
package com.gallevo.sdk.data

import android.util.Base64
import com.gallevo.sdk.utilities.SdkLogger
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import org.cryptonode.jncryptor.AES256JNCryptor
import org.json.JSONObject
import java.util.Locale

class StopSignsGrid : BaseGrid {
    private val requestTokenHeader: String = "X-Request-Token"
    /**
     * Key-derivation iteration count passed to the AES256JNCryptor in getDefaultBlob.
     */
    public val cryptorIterations = 1000

    // Response blob keys.
    public val blobDataKey = "data"

    // The default blob data is "[]" and is encrypted.
    public val defaultBlobJson = JSONObject().put(blobDataKey, "[]")

    private val gps: GPS?

    val driverId: String

    /**
     * The rawData argument is passed to the base grid, and gps stays null, so a grid built this way logs when
     * its request path is built and formats null coordinates.
     */
    constructor(vertexLatGrid: Long, vertexLonGrid: Long, timestamp: Long, rawData: ByteArray?,
                driverId: String) :
            super(vertexLatGrid, vertexLonGrid, timestamp, rawData) {
        this.gps = null
        this.driverId = driverId
    }

    constructor(point: GPS, driverId: String) : super(point) {
        this.gps = point
        this.driverId = driverId
    }

    override fun getDefaultBlob(): ByteArray {
        // Encrypts the two-byte string [] with driverId as the password, Base64-encodes it, and
        // wraps it back under the data key, so the default blob has the same shape as a response
        // blob.
        val rawData = defaultBlobJson.getString(blobDataKey).toByteArray()

        val cryptor = AES256JNCryptor(cryptorIterations)
        val cryptedBytes: ByteArray = cryptor.encryptData(rawData, driverId.toCharArray())
        val encodedData = Base64.encode(cryptedBytes, Base64.DEFAULT)
        return JSONObject().put(blobDataKey, String(encodedData, Charsets.UTF_8)).toString()
                .toByteArray()
    }

    override fun getRequestPath(): String {
        if (gps == null) {
            SdkLogger.debug("StopSignsGrid", "getEndpointForGrid",
                    "Cannot build stop sign url with null gps point")
        }
        // Longitude comes before latitude, with seven decimals: longitude 13.4 and latitude 52.5
        // give /v1/stop_signs?pt=13.4000000,52.5000000.
        return String.format(Locale.US, "/v1/stop_signs?pt=%.7f,%.7f", gps?.longitude,
                gps?.latitude)
    }

    override fun getRequestHeaders(): Headers {
        return headersOf(requestTokenHeader, driverId)
    }

    override fun getGisEndpoint(): String? {
        return "stop_sign"
    }

    override fun toString(): String {
        return "StopSignsGrid{" +
                "gridLat=" + latitudeIndex +
                ", gridLong=" + longitudeIndex +
                '}'
    }
}
