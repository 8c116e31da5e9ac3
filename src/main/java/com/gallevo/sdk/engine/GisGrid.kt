/*
 * Describes a one-degree grid cell whose railway data is requested from the "gis" endpoint, with
 * no extra request headers and an empty JSON object as the default blob.
 */
package com.gallevo.sdk.engine

import com.gallevo.sdk.data.BaseGrid
import com.gallevo.sdk.data.GPS
import okhttp3.Headers
import java.nio.charset.StandardCharsets
import java.util.Locale

internal open class GisGrid : BaseGrid {

    companion object {
    }

    constructor(gps: GPS) : super(gps)

    constructor(
        latitude: Long,
        longitude: Long,
        expirationTimestamp: Long,
        blobData: ByteArray?
    ) : super(latitude, longitude, expirationTimestamp, blobData)

    private val urlFormat =
        "/v4/transit_detection?node_type=railway&bbox=%d,%d,%d,%d&response_type=cartesian"
    private val GRID_SIZE = 1 // One degree grid size

    override fun getDefaultBlob(): ByteArray {
        return "{}".toByteArray(StandardCharsets.UTF_8)
    }

    override fun getRequestHeaders(): Headers? {
        return null
    }

    override fun getRequestPath(): String {
        // Builds the bbox as longitude, latitude, then both plus one. For example, latitudeIndex
        // 37 and longitudeIndex -122 give bbox=-122,37,-121,38. Locale.US keeps the digits in
        // ASCII form.
        return String.format(
            Locale.US,
            urlFormat,
            longitudeIndex,
            latitudeIndex,
            longitudeIndex + GRID_SIZE,
            latitudeIndex + GRID_SIZE
        )
    }

    override fun getGisEndpoint(): String? {
        return "gis"
    }

    override fun toString(): String {
        return "GisGrid{" +
            "gridLat=" + latitudeIndex +
            ", gridLong=" + longitudeIndex +
            '}'
    }
}
