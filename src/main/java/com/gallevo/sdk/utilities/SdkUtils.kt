/*
 * Gathers the helpers the SDK engine calls from many places: storage under a private SDK
 * directory, network and wifi checks, HTTP header setup, and the SDK key authentication handshake,
 * plus the trip processing that turns stored records into uploads and public results. The main
 * trip path runs from the data store through getTripTrail and buildTripSummary, which fits events,
 * trail points and speed limit data into one shared byte budget. From the summary,
 * populateDriveInfo maps the trip to public drive types, and scoreTrip feeds its events to the
 * native scorer and saves a TripInsight. The only shared state is the application context in
 * appContext, which postDelayedWithTag sets and getCachedUserId reads, so the cached user id stays
 * null until a tagged post has happened. Authentication runs requestSdkAuth before
 * authenticateSdk: the first does the network exchange, with one retry that clears the cached
 * public key, and the second turns the status and error body into an auth status.
 */
package com.gallevo.sdk.utilities

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.DeadSystemException
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.telephony.TelephonyManager
import android.util.Base64
import com.gallevo.sdk.DriveInfo
import com.gallevo.sdk.LocationPoint
import com.gallevo.sdk.LocationPointWithTimestamp
import com.gallevo.sdk.PhonePosition
import com.gallevo.sdk.GallevoDriveType
import com.gallevo.sdk.GallevoDriverAttributes
import com.gallevo.sdk.GallevoEvent
import com.gallevo.sdk.GallevoEventSeverity
import com.gallevo.sdk.GallevoEventType
import com.gallevo.sdk.GallevoInsurancePeriod
import com.gallevo.sdk.GallevoRegion
import com.gallevo.sdk.GallevoTagInfo
import com.gallevo.sdk.GallevoTurnDirection
import com.gallevo.sdk.GallevoUserMode
import com.gallevo.sdk.GallevoVehicleType
import com.gallevo.sdk.cdetectorlib.CEventData
import com.gallevo.sdk.cdetectorlib.CEventDataList
import com.gallevo.sdk.cdetectorlib.CEventList
import com.gallevo.sdk.cdetectorlib.CLoggerConfig
import com.gallevo.sdk.cdetectorlib.CTripFeatures
import com.gallevo.sdk.cdetectorlib.CTripInfo
import com.gallevo.sdk.cdetectorlib.CTripScorer
import com.gallevo.sdk.cdetectorlib.Level

import com.gallevo.sdk.cdetectorlib.SdkHelpers
import com.gallevo.sdk.cdetectorlib.SdkHelpers.TurnDirection
import com.gallevo.sdk.cdetectorlib.VehicleType
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI
import com.gallevo.sdk.cpp.EventAdapter
import com.gallevo.sdk.data.DetectorInfo
import com.gallevo.sdk.data.Event
import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.data.HighFreqGps
import com.gallevo.sdk.data.SpeedLimitDataPoint
import com.gallevo.sdk.data.SpeedLimitQueryPoint
import com.gallevo.sdk.data.TagInfo
import com.gallevo.sdk.data.Trip
import com.gallevo.sdk.data.TripInsight
import com.gallevo.sdk.data.TripSummary
import com.gallevo.sdk.data.TripTrail
import com.gallevo.sdk.data.GallevoBluetoothDevice
import com.gallevo.sdk.engine.BluetoothDeviceManager
import com.gallevo.sdk.engine.CollisionStage
import com.gallevo.sdk.engine.ConfigLoader
import com.gallevo.sdk.engine.DataStore
import com.gallevo.sdk.engine.DriveEventType
import com.gallevo.sdk.engine.ErrorCode
import com.gallevo.sdk.engine.EventManager
import com.gallevo.sdk.engine.MountType
import com.gallevo.sdk.engine.Resolvability
import com.gallevo.sdk.engine.TaskRunner
import com.gallevo.sdk.engine.TransportMode2
import com.gallevo.sdk.engine.TripDetectionConfig
import com.gallevo.sdk.engine.TripPeriod
import com.gallevo.sdk.engine.TripStopReason
import com.gallevo.sdk.engine.GallevoImpl2
import com.gallevo.sdk.engine.GallevoSharedPreferences
import com.gallevo.sdk.manager.CollisionEventHandler
import com.gallevo.sdk.manager.TripEventLogger
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.io.Writer
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import java.util.Locale
import javax.crypto.Cipher
import javax.net.ssl.HttpsURLConnection
import okhttp3.Headers
import okhttp3.Request
import org.cryptonode.jncryptor.AES256JNCryptor
import org.cryptonode.jncryptor.CryptorException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Application context, kept for looking up the cached user id.
private var appContext: Context? = null

@Suppress("LargeClass")
object SdkUtils {

    /**
     * Byte budget shared by a trip summary's events, trail points and speed limit data in
     * buildTripSummary. They are charged in that order, so events get first claim on the space.
     */
    private const val MAX_TOTAL_UPLOAD_SIZE_BYTES = 196608
    /**
     * Factor applied to mph values read from speeding event data, giving the meters-per-second
     * figures set on the public speeding info; 60 mph becomes about 26.82.
     */
    private const val MPH_TO_MPS = 0.4469444444444444

    /**
     * Creates the SDK directory on demand, then overwrites the named file with the bytes. The
     * result of mkdirs is not checked, so a directory that cannot be created surfaces as the
     * IOException from opening the file.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeSdkFile(context: Context, fileName: String, content: ByteArray) {
        val sdkDirectory = getSdkDirectory(context)
        if (!sdkDirectory.exists()) {
            sdkDirectory.mkdirs()
        }

        val file = File(sdkDirectory, fileName)
        writeFile(file, content, false)
    }

    /**
     * Returns the stored trail points in the window, padded with one accurate raw fix on each side
     * so the trail reaches the real start and end. Fixes are searched only outside the stored
     * trail: before its first point and after its last. With no stored trail, both searches use
     * the same full window, so the result is the earliest and latest accurate fix, and a single
     * accurate fix appears twice.
     */
    @JvmStatic
    fun getTripTrail(dataStore: DataStore, startTimestamp: Long, endTimestamp: Long): MutableList<TripTrail> {
        val lastTripTrails = dataStore.query(TripTrail::class.java, startTimestamp, endTimestamp, -1)

        val smoothedGpsBeforeTripStart: List<GPS>
        val smoothedGpsAfterTripEnd: List<GPS>

        if (lastTripTrails.isEmpty()) {
            smoothedGpsBeforeTripStart = dataStore.queryGps(startTimestamp, endTimestamp, -1, 65).toList()
            smoothedGpsAfterTripEnd = smoothedGpsBeforeTripStart
        } else {
            // The -1 and +1 keep the trail's own first and last timestamps out of the boundary
            // search.
            smoothedGpsBeforeTripStart = dataStore.queryGps(startTimestamp, lastTripTrails[0].timestamp - 1, -1, 65).toList()
            smoothedGpsAfterTripEnd = dataStore.queryGps(lastTripTrails[lastTripTrails.size - 1].timestamp + 1, endTimestamp, -1, 65).toList()
        }

        var firstPointBeforeTripStart: GPS? = null
        // Scans forward, so the earliest fix with accuracy 30 or better wins; a fix at 31 is
        // skipped even when it is the only one.
        for (i in smoothedGpsBeforeTripStart.indices) {
            if (smoothedGpsBeforeTripStart[i].horizontalAccuracy <= 30) {
                firstPointBeforeTripStart = smoothedGpsBeforeTripStart[i]
                break
            }
        }

        var firstPointAfterTripEnd: GPS? = null
        // Scans backward, so despite its name this picks the latest accurate fix after the trail,
        // the one closest to the trip end.
        for (i in smoothedGpsAfterTripEnd.size - 1 downTo 0) {
            if (smoothedGpsAfterTripEnd[i].horizontalAccuracy <= 30) {
                firstPointAfterTripEnd = smoothedGpsAfterTripEnd[i]
                break
            }
        }

        if (firstPointBeforeTripStart != null) {
            // Inserting at index 0 changes the list returned by the query. The list stays in time
            // order because the boundary fixes lie outside the trail's time span.
            lastTripTrails.add(0, TripTrail.getTripTrailPoint(firstPointBeforeTripStart))
        }

        if (firstPointAfterTripEnd != null) {
            lastTripTrails.add(TripTrail.getTripTrailPoint(firstPointAfterTripEnd))
        }

        lastTripTrails.isEmpty()

        return lastTripTrails
    }

    /**
     * Returns a MessageFilterHandler bound to the given looper; callers receive it typed as a
     * plain Handler.
     */
    @JvmStatic
    fun createHandler(looper: Looper): Handler {
        return MessageFilterHandler(looper)
    }

    /**
     * Returns the stored driver id only when appContext has been set by postDelayedWithTag and the
     * SDK was set up internally. Before the first tagged post, or after an external setup, it
     * returns null.
     */
    @JvmStatic
    fun getCachedUserId(): String? {
        var userId: String? = null
        if (appContext != null && GallevoSharedPreferences.getInstance(appContext!!).isSdkSetupInternally()) {
            userId = GallevoSharedPreferences.getInstance(appContext!!).getDriverId()
        }
        return userId
    }

    /**
     * Uses the application context's connectivity service; null active network info counts as not
     * connected.
     */
    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Reports true when the wifi-state permission is missing, so callers cannot tell that case
     * from wifi being on. On Android N and later, a DeadSystemException, matched by exact class,
     * yields false and any other exception propagates. Older versions make the same call without a
     * catch.
     */
    @JvmStatic
    fun isWifiOn(context: Context): Boolean {
        if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    return wifiManager.isWifiEnabled
                } catch (e: Exception) {
                    if (e.javaClass == DeadSystemException::class.java) {
                        // The system server is gone, so report wifi as off.
                        return false
                    } else {
                        throw e
                    }
                }

            } else {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                return wifiManager.isWifiEnabled
            }
        }
        return true
    }

    /**
     * Reads the whole file from the SDK directory as text and parses it as one JSON object. A
     * missing file returns null without logging. Other read errors, and text that is not a JSON
     * object, are logged and also return null, so a null result never tells the caller which case
     * happened.
     */
    @JvmStatic
    fun readJsonFromSdkFile(context: Context, fileName: String): JSONObject? {
        val sdkDirectory = getSdkDirectory(context)
        val file = File(sdkDirectory, fileName)
        var content = ""
        try {
            content = FileInputStream(file).use { readStreamAsString(it) }

        } catch (e: FileNotFoundException) {
            return null
        } catch (e: IOException) {
            SdkLogger.debug("SdkMetricUtil", "readFromFile", "Exception occurred when reading the file: " + e.message)
            return null
        }

        try {
            return JSONObject(content)
        } catch (e: JSONException) {
            SdkLogger.debug("SdkMetricUtil", "readFromFile", "Couldn't create JSON object: " + e.message)
            return null
        }

    }

    /**
     * Compares the calling thread's looper with the expected one by equality. Passing null matches
     * only a thread that has no looper, and a match returns at once.
     */
    @JvmStatic
    fun assertOnLooper(expectedLooper: Looper?) {
        if (Thread.currentThread() == null) return
        val looper = Looper.myLooper()
        if (looper == expectedLooper) return

        val message = String.format(
            "Running on unexpected looper thread: %s when expecting %s",
            looper?.thread?.name ?: "null", expectedLooper?.thread?.name ?: "null"
        )
        AssertionError(message)
    }

    /**
     * Uses the looper returned by TaskRunner.getLooper as the expected one.
     */
    @JvmStatic
    fun assertOnMainLooper() {
        if (Thread.currentThread() == null) return
        assertOnLooper(TaskRunner.getLooper())
    }

    /**
     * Returns at once when the caller's looper differs from the given one. A null argument matches
     * only callers that have no looper.
     */
    @JvmStatic
    fun assertNotOnLooper(notExpectedLooper: Looper?) {
        val looper = Looper.myLooper()
        if (looper != notExpectedLooper) return

        val message = String.format(
            "Running on unexpected looper thread: %s when expecting %s",
            looper?.thread?.name ?: "null", notExpectedLooper?.thread?.name ?: "null"
        )
        AssertionError(message)
    }

    /**
     * Great-circle distance in meters on a sphere of radius 6,371 km, using the haversine formula
     * with inputs in degrees; a is the squared half-chord and c the central angle in radians.
     * Example: from (0, 0) to (1, 0) the latitude step is 0.01745 rad, c equals that, and the
     * result is about 111,195 m. Swapping the two points gives the same result.
     */
    @JvmStatic
    fun haversineDistance(l1Latitude: Double, l1Longitude: Double, l2Latitude: Double, l2Longitude: Double): Double {
        val EARTH_RADIUS = 6371e3             // unit: m
        val dLat = Math.toRadians(l2Latitude - l1Latitude)
        val dLon = Math.toRadians(l2Longitude - l1Longitude)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.sin(dLon / 2) * Math.sin(dLon / 2) *
            Math.cos(Math.toRadians(l1Latitude)) * Math.cos(Math.toRadians(l2Latitude))
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return EARTH_RADIUS * c
    }

    /**
     * Decodes the whole stream as UTF-8, the default charset of Kotlin's reader(), and closes the
     * stream even when reading throws.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readStreamAsString(inputStream: InputStream): String {
        return inputStream.use { it.reader().readText() }
    }

    /**
     * Reads to the end of the stream into one array and closes the stream, so the whole content is
     * held in memory.
     */
    @JvmStatic
    fun readStreamBytes(inputStream: InputStream): ByteArray {
        return inputStream.use { it.readBytes() }
    }

    /**
     * With append false the file is truncated first. The flush pushes out the bytes before close,
     * and use closes the stream on both success and failure.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeFile(file: File, content: ByteArray, append: Boolean) {
        FileOutputStream(file, append).use {
            it.write(content)
            it.flush()
        }
    }

    /**
     * Wraps the writer in a buffer for the callback and closes it afterwards. Closing it also
     * closes the writer passed in, so callers must not reuse that writer.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeWithCallback(writer: Writer, writerCallback: StreamWritable) {
        BufferedWriter(writer).use {
            writerCallback.writeTo(it)
            it.flush()
        }
    }

    /**
     * Flushes logs once per level, and only for levels that have listeners; off a worker thread
     * nothing is flushed. A new LogFileManager is made for each flush.
     */
    @JvmStatic
    fun reportDetectorEvents() {
        for (logLevel in LogLevel2.values()) {
            if (SdkHelpers.isOnWorkerThread() &&
                logLevel.listeners.size > 0) {
                LogFileManager().flushLogs(logLevel)
            }
        }
    }

    /**
     * Get file size in bytes (SecurityExceptions are not handled)
     * Returns: File size in bytes
     */
    @JvmStatic
    fun getFileSize(file: File): Long {
        if (!file.exists()) {
            throw IllegalArgumentException("$file does not exist")
        }

        if (!file.isDirectory) {
            return file.length()
        }

        // Traverse through files in the directory and sub directories
        var length: Long = 0
        // listFiles returns null for an unreadable directory or an I/O error, and such a directory
        // counts as zero bytes.
        val files = file.listFiles() ?: return length

        for (f in files) {
            // Recursion covers subdirectories. A child deleted between listing and sizing makes
            // the existence check throw for the whole call.
            length += getFileSize(f)

            // If directory size exceeds Long.MAX_VALUE, return Long.MAX_VALUE
            if (length < 0) {
                return java.lang.Long.MAX_VALUE
            }
        }

        return length
    }

    /**
     * Gets whether the current active network is unmetered.
     */
    @JvmStatic
    fun isUnmeteredNetwork(context: Context): Boolean {
        // Negates the platform's metered flag for the active network. Unlike isNetworkConnected,
        // it does not check that a network is present.
        val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return !connectivityManager.isActiveNetworkMetered
    }

    /**
     * Saves the application context the first time so that later getCachedUserId calls can reach
     * preferences. It then posts the runnable with arg1 set to the user id's hash, or 0 when no id
     * is cached. Two ids with equal hash codes get the same tag.
     */
    @JvmStatic
    fun postDelayedWithTag(context: Context, action: Runnable, delayMillis: Long, handler: Handler) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
        val userId: String? = getCachedUserId()
        val message = Message.obtain(handler, action).apply {
            arg1 = userId?.hashCode() ?: 0
        }
        handler.sendMessageDelayed(message, delayMillis)
    }

    /**
     * Runs the request with one retry allowed and folds the HTTP result into an AuthResult. A 200
     * carries the response body as sdkConfig, 401 and 403 mean an invalid key, and a 400 is read
     * as a JSON error. Every other status, including the 404 that requestSdkAuth returns for its
     * own failures, reports NETWORK_NOT_AVAILABLE.
     */
    @JvmStatic
    fun authenticateSdk(context: Context, sdkKey: String, userId: String, installationId: String, serviceLevel: GallevoDriverAttributes.ServiceLevel, region: GallevoRegion): AuthResult {
        val httpResult = requestSdkAuth(context, sdkKey, userId, installationId, serviceLevel, region, true)
        val authResult = AuthResult()
        when (httpResult.statusCode) {
            HttpURLConnection.HTTP_OK -> {
                authResult.authStatus = AuthStatusCode.OK
                authResult.sdkConfig = httpResult.body
            }

            HttpURLConnection.HTTP_BAD_REQUEST -> {
                // A 400 response must carry an error body. The same bytes are decoded twice, once
                // for the log and once for parsing.
                SdkLogger.debug("SDKApiClient","parseGallevoHttpResponse","Bad request, error: %s", String(httpResult.errorBody!!, StandardCharsets.UTF_8))

                val jsonError = String(httpResult.errorBody!!, StandardCharsets.UTF_8)
                var resolvability: Resolvability? = null
                var errorCode: ErrorCode? = null

                try {
                    val jsonObject = JSONObject(jsonError)
                    val errorObject = jsonObject.getJSONObject("error")
                    // The body must hold an error object with integer type and code fields and a
                    // string message field. A missing key throws JSONException and ends in the
                    // catch below with NETWORK_NOT_AVAILABLE.
                    resolvability = when (errorObject.getInt("type")) {
                        0 -> Resolvability.Unresolvable
                        1 -> Resolvability.Resolvable
                        else -> null
                    }
                    errorCode = when (errorObject.getInt("code")) {
                        100 -> ErrorCode.UserDeprovisioned
                        101 -> ErrorCode.RegionUnsupported
                        else -> null
                    }
                    SdkLogger.debug("SDKApiClient", "parseErrorBytes", errorObject.getString("message"))

                    // Only an unresolvable error with a known code gets a specific status.
                    // Example: type 0 with code 101 gives REGION_UNSUPPORTED, while type 1 with
                    // code 101, or type 0 with code 102, gives NETWORK_NOT_AVAILABLE.
                    when (resolvability) {
                        Resolvability.Unresolvable -> when (errorCode) {
                            ErrorCode.RegionUnsupported -> authResult.authStatus = AuthStatusCode.REGION_UNSUPPORTED
                            ErrorCode.UserDeprovisioned -> authResult.authStatus = AuthStatusCode.USER_DEPROVISIONED
                            else -> authResult.authStatus = AuthStatusCode.NETWORK_NOT_AVAILABLE
                        }
                        else -> authResult.authStatus = AuthStatusCode.NETWORK_NOT_AVAILABLE
                    }
                } catch (e: JSONException) {
                    SdkLogger.debug("SDKApiClient", "parseErrorBytes",
                        "Unable to create json with error bytes: %s: " + e.message)
                    authResult.authStatus = AuthStatusCode.NETWORK_NOT_AVAILABLE
                }
            }
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> authResult.authStatus = AuthStatusCode.INVALID_SDK_KEY
            else -> authResult.authStatus = AuthStatusCode.NETWORK_NOT_AVAILABLE
        }

        return authResult
    }

    /**
     * Performs the auth exchange in one of three modes, chosen by the manifest proxy URL. No proxy
     * means a direct GET with the ids as query parameters, and an empty proxy string means an
     * immediate 404 result. Any other value starts an encrypted token flow through the proxy.
     * There a random token is encrypted with the server's RSA public key, sent as the only query
     * parameter, and then used as the password to decrypt the response. retryOnFailure allows
     * exactly one recursive retry.
     */
    private fun requestSdkAuth(context: Context, sdkKey: String, userId: String, installationId: String, serviceLevel: GallevoDriverAttributes.ServiceLevel, region: GallevoRegion, retryOnFailure: Boolean): HttpResult {
        val proxyUrl = ManifestMetadata.getProxyUrl(context)
        var url = ""
        if (proxyUrl == null) {
            try{
                // URL encoding keeps ids that contain reserved characters such as an ampersand
                // from breaking the query; a space becomes a plus sign.
                val encodedUserId = URLEncoder.encode(userId, StandardCharsets.UTF_8.name())
                val encodedInstallationId = URLEncoder.encode(installationId, StandardCharsets.UTF_8.name())
                url = String.format(
                    "/v6/authenticate_sdk?user_id=%s&installation_id=%s&service_level=%s",
                    encodedUserId, encodedInstallationId, serviceLevel.toString())
            } catch (e: UnsupportedEncodingException) {
                SdkLogger.debugWithThrowable("SDKApiClient","getHttpResponse", e, "Error encoding sdk auth url params")
            }
            SdkLogger.debug("SDKApiClient","getHttpResponse","Network call to url %s with region %s", url, region)
            return HttpHelper.getWithUserId("auth", context, url, sdkKey, userId, region)
        }else if (proxyUrl.isEmpty()) {
            SdkLogger.debug("SDKApiClient","getHttpResponse","SdkAuth proxy url is empty in AndroidManifest - HTTP_NOT_FOUND")
            return HttpResult(HttpURLConnection.HTTP_NOT_FOUND, null, null)
        }

        // Generate SDK authentication token to be passed as url query param and used for decryption
        val charPool = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        // The token is 12 characters drawn by SecureRandom from the 62 letters and digits in
        // charPool, followed by the current SdkClock time in decimal digits.
        val randomStringLength = 12
        val randomStringBuilder = StringBuilder()
        val random = SecureRandom()
        var rndIndex: Int
        for (i in randomStringLength downTo 1) {
            rndIndex = random.nextInt(charPool.length)
            randomStringBuilder.append(charPool[rndIndex])
        }
        randomStringBuilder.append(SdkClock.getCurrentTime().toString())
        val token = randomStringBuilder.toString()

        // The public key is cached in preferences, and only a missing key triggers a fetch from
        // the proxy. A failed or unparsable fetch leaves the key null, which ends the flow with a
        // 404 below.
        val etsp = GallevoSharedPreferences.getInstance(context)
        var publicKey: String?
        publicKey = etsp.getPublicKeyForEncryption()
        // Check if public key is previously stored and evaluate if a new request is needed
        if (publicKey == null) {
            val result = HttpHelper.getWithUserId("auth", context, "$proxyUrl/v6/key_management/public_key", sdkKey, userId, region)
            val body = result.body
            if (result.statusCode == HttpURLConnection.HTTP_OK && body != null) {
                try{
                    val publicKeyJson = JSONObject(String(body, StandardCharsets.UTF_8))
                    publicKey = publicKeyJson.getString("public_key")
                    etsp.setPublicKeyForEncryption(publicKey)
                } catch (e: JSONException) {
                    SdkLogger.debug("SDKApiClient", "getPublicKey", "Error parsing publicKey response")
                }
            }
        }

        // The key is Base64 text of an X.509 encoded public key. The ciphertext is Base64 encoded
        // URL-safe and without line breaks so it fits in a query parameter. Any exception here,
        // such as from a malformed key, yields null.
        val encryptedToken = if (publicKey != null) {
                try {
                val unencrypted = token.toByteArray(StandardCharsets.UTF_8)
                val spec = X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))
                val kf = KeyFactory.getInstance("RSA")
                val pubKey = kf.generatePublic(spec)
                val cipher = Cipher.getInstance("RSA")
                cipher.init(Cipher.ENCRYPT_MODE, pubKey)
                val encrypted = cipher.doFinal(unencrypted)
                Base64.encodeToString(encrypted, Base64.NO_WRAP or Base64.URL_SAFE)
                } catch (e: Exception) {
                val message = e.message
                SdkLogger.debug("SDKApiClient", "getToken", "Exception in generation sdk_auth token: $message")
                null
                }
        } else {
            null
        }
        // A null token, whether from a missing key or failed encryption, is reported as HTTP 404,
        // which authenticateSdk maps to NETWORK_NOT_AVAILABLE.
        if (encryptedToken == null) {
            SdkLogger.debug("SDKApiClient", "getHttpResponse", "Token for SdkAuth is null - HTTP_NOT_FOUND")
            return HttpResult(HttpURLConnection.HTTP_NOT_FOUND, null, null)
        }

        try {
            val encodedToken = URLEncoder.encode(encryptedToken, StandardCharsets.UTF_8.name())
            url = String.format("$proxyUrl/v6/authenticate_sdk?token=%s", encodedToken)
        } catch (e: UnsupportedEncodingException) {
            SdkLogger.debugWithThrowable("SDKApiClient","getHttpResponse", e, "Error encoding proxy sdk auth url params")
        }
        SdkLogger.debug("SDKApiClient","getHttpResponse","Network call to url %s", url)

        val result = HttpHelper.getWithUserId("auth", context, url, sdkKey, userId, region)
        // Only a 200 with a body is decrypted, and the decrypted bytes replace result.body in
        // place. The password must be the unencrypted token string built above, the same one that
        // was encrypted.
        if (result.statusCode == HttpURLConnection.HTTP_OK && result.body != null) {
            result.body?.let { bytes ->
                // Decrypt the response with the token as password
                val cryptor = AES256JNCryptor(1000)
                try {
                    result.body = cryptor.decryptData(bytes, token.toCharArray())
                } catch (e: CryptorException) {
                    val message = e.message
                    SdkLogger.debug("SDKApiClient","getHttpResponse","Exception decrypting sdk auth response: $message")
                    // A decryption failure clears the cached public key and reruns the whole flow
                    // once with retries off, so the retry fetches a fresh key. A second failure
                    // becomes a 404 result.
                    if (retryOnFailure) {
                        SdkLogger.debug("SDKApiClient","getHttpResponse","Retrying sdk authentication")
                        // Delete existing public key stored and evaluate retry
                        GallevoSharedPreferences.getInstance(context).setPublicKeyForEncryption(null)
                        return requestSdkAuth(context, sdkKey, userId, installationId, serviceLevel, region, false)
                    } else {
                        SdkLogger.debug("SDKApiClient","getHttpResponse","Decryption failed - HTTP_NOT_FOUND")
                        return HttpResult(HttpURLConnection.HTTP_NOT_FOUND, null, null)
                    }
                }
            }
        } else if (result.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (retryOnFailure) {
                SdkLogger.debug("SDKApiClient","getHttpResponse","SdkConfig auth unauthorized. Retrying")
                // Delete existing public key stored and evaluate retry
                GallevoSharedPreferences.getInstance(context).setPublicKeyForEncryption(null)
                return requestSdkAuth(context, sdkKey, userId, installationId, serviceLevel, region, false)
            }
        }
        return result
    }

    /**
     * Builds versionName_versionCode, for example 2.4.0_57, using the long version code on Pie and
     * later. An unknown package gives an empty string.
     */
    private fun getVersionName(context: Context, packageName: String): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            val versionCode = if (PermissionUtils.isPieOrAbove()) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
            packageInfo.versionName+"_"+versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * Adds the auth and device headers to an OkHttp request builder. addHeader appends, so calling
     * this twice on one builder sends each header twice. The country code is empty when no
     * telephony service is present.
     */
    @JvmStatic
    fun addCommonHeaders(context: Context, builder: Request.Builder, sdkKey: String, userId: String) {
        val versionNumber = PublicApiUtility.getSdkVersion()
        val deviceType = Build.MANUFACTURER + "-" + Build.MODEL
        val osVersion = Build.VERSION.SDK_INT.toString()
        val countryCode = SdkUtils.getCountryCode(context)
        val appBundleId = context.packageName
        val appVersion = getVersionName(context, appBundleId)

        builder.addHeader("Authorization", "SDKKEY $sdkKey")
        builder.addHeader("X-User-Id", userId)
        builder.addHeader("X-Build-Number", versionNumber)
        builder.addHeader("X-Device-Type", deviceType)
        builder.addHeader("X-Device-Os-Version", osVersion)
        builder.addHeader("X-Country-Code", countryCode)
        builder.addHeader("X-App-Bundle-Id", appBundleId)
        builder.addHeader("X-App-Version", appVersion)
    }

    /**
     * Sets the same headers as addCommonHeaders on an HttpsURLConnection. The user id comes from
     * the caller's headers when present, and otherwise from the stored configuration, which must
     * then exist.
     */
    @JvmStatic
    fun setRequestHeaders(context: Context, connection: HttpsURLConnection, sdkKey: String, headers: Headers?) {
        connection.setRequestProperty("Authorization", "SDKKEY $sdkKey")
        val versionNumber = PublicApiUtility.getSdkVersion()
        connection.setRequestProperty("X-Build-Number", versionNumber)
        val deviceType = Build.MANUFACTURER + "-" + Build.MODEL
        connection.setRequestProperty("X-Device-Type", deviceType)
        val osVersion = Build.VERSION.SDK_INT
        connection.setRequestProperty("X-Device-Os-Version", osVersion.toString())
        val countryCode = SdkUtils.getCountryCode(context)
        connection.setRequestProperty("X-Country-Code", countryCode)
        val appBundleId = context.packageName
        connection.setRequestProperty("X-App-Bundle-Id", context.packageName)
        val appVersion = SdkUtils.getVersionName(context,appBundleId)
        connection.setRequestProperty("X-App-Version", appVersion)

        // Caller headers are applied after the defaults, and setRequestProperty replaces values,
        // so a caller header overrides a default header of the same name.
        if (headers != null) {
            for (i in 0 until headers.size) {
                connection.setRequestProperty(headers.name(i), headers.value(i))
            }
        }

        if (headers == null || headers.get("X-User-Id") == null) {
            connection.setRequestProperty("X-User-Id", GallevoSharedPreferences.getInstance(context).getGallevoConfiguration()!!.getDriverId())
        }
    }

    /**
     * Takes the driver id from the stored configuration, which must be present.
     */
    @JvmStatic
    fun addAuthHeaders(context: Context, builder: Request.Builder, sdkKey: String) {
        val userId = GallevoSharedPreferences.getInstance(context).getGallevoConfiguration()!!.driverId
        addCommonHeaders(context, builder, sdkKey, userId)
    }

    /**
     * Collects the stored records for one trip and fits them into the MAX_TOTAL_UPLOAD_SIZE_BYTES
     * budget in a fixed order: events first, then trail points with the space that is left, then
     * speed limit data only if it still fits. isTrimmed is set whenever something is dropped.
     * Tags, the trip insight and the speed limit record are looked up at exactly the trip start
     * timestamp. Events are queried up to the later of the trip end and the trip end decision
     * time.
     */
    @JvmStatic
    fun buildTripSummary(trip: Trip, dataStore: DataStore): TripSummary {
        val tripSummary = TripSummary()
        tripSummary.timestamp = trip.timestamp
        tripSummary.trip = trip
        tripSummary.tripSummaryVersion = trip.version
        // The query runs past timestampEnd when the decision came later, so near-accident events
        // logged after the trip end can still be kept below.
        tripSummary.events = dataStore.queryEvents(trip.timestamp, Math.max(trip.timestampEnd, trip.tripEndDecisionTimestamp), -1, false)
        tripSummary.tripTrail = getTripTrail(dataStore, trip.timestamp, trip.timestampEnd)
        val tripInsightList = dataStore.query(TripInsight::class.java, trip.timestamp, trip.timestamp, 1)
        tripSummary.tripInsight = if (tripInsightList.isEmpty()) null else tripInsightList[0]

        val speedLimitList = dataStore.query(SpeedLimitDataPoint::class.java, trip.timestamp, trip.timestamp, 1)
        tripSummary.speedLimitData = if (speedLimitList.isEmpty()) null else speedLimitList[0].speedLimitData

        val detectorInfoList = dataStore.query(DetectorInfo::class.java, trip.timestamp, trip.timestampEnd, -1)
        // The HashSet removes duplicate detector records before the split, so the prod and
        // non-prod lists come out in set order rather than query order.
        val prodDetectorInfos = HashSet(detectorInfoList)
        val prodDetectors = mutableListOf<DetectorInfo>()
        val nonProdDetectors = mutableListOf<DetectorInfo>()
        for (detectorInfo in prodDetectorInfos) {
            if (detectorInfo.isProd) {
                prodDetectors.add(detectorInfo)
            } else {
                nonProdDetectors.add(detectorInfo)
            }
        }
        tripSummary.prodDetectors = prodDetectors
        tripSummary.nonProdDetectors = nonProdDetectors

        var totalUploadSizeBytes = 0
        run {
            val events = tripSummary.events ?: return@run
            val trimmedEvents = mutableListOf<Event>()
            for (i in events.indices) {
                val event = events[i]
                // An event is kept when its index is below the event cap or it is an accident, and
                // also when it starts no later than the trip end or is a near accident. Example:
                // with a cap of 50, the event at index 60 passes only if it is an accident.
                if (i < tripSummary.maxNumEventsToUpload || event.eventType == DriveEventType.Accident) {
                    if (event.timestamp <= trip.timestampEnd || event.eventType == DriveEventType.NearAccident) {
                        val isCollision = event.eventType == DriveEventType.Accident
                        var processedUploadSizeBytes: Int
                        // Accidents are charged by uploadSizeBytesForAccident and other events by
                        // uploadSizeBytes. The first event that would push the running total over
                        // the budget ends the loop, so every later event is dropped as well,
                        // accidents included.
                        if (isCollision) {
                            processedUploadSizeBytes = totalUploadSizeBytes + event.uploadSizeBytesForAccident()
                            if (processedUploadSizeBytes > MAX_TOTAL_UPLOAD_SIZE_BYTES) {
                                tripSummary.isTrimmed = true
                                break
                            }
                        } else {
                            processedUploadSizeBytes = totalUploadSizeBytes + event.uploadSizeBytes()
                            if (processedUploadSizeBytes > MAX_TOTAL_UPLOAD_SIZE_BYTES) {
                                tripSummary.isTrimmed = true
                                break
                            }
                        }
                        trimmedEvents.add(event)
                        totalUploadSizeBytes = processedUploadSizeBytes
                    }
                }
            }
            tripSummary.events = trimmedEvents
        }

        run {
            val tripTrail = tripSummary.tripTrail
            if (tripTrail.isNullOrEmpty()) return@run
            val processedTripTrail = mutableListOf<TripTrail>()

            // Trail points get only the space that events left, and the first point's size stands
            // for every point. Example: if events used 180,000 bytes, 16,608 remain, and at 48
            // bytes per point that allows 346 points before the maxNumTripTrailsToUpload cap is
            // applied.
            val spaceRemaining = MAX_TOTAL_UPLOAD_SIZE_BYTES - totalUploadSizeBytes
            val maxNumPoints = spaceRemaining / tripTrail[0].uploadSizeBytes()

            // When not even one point fits, maxNumPoints is 0 or less, the loop is skipped, and
            // the summary ends up with an empty trail.
            if (maxNumPoints > 0) {
                val numPoints = if (maxNumPoints < tripSummary.maxNumTripTrailsToUpload) {
                    maxNumPoints
                } else {
                    tripSummary.maxNumTripTrailsToUpload
                }

                // Worked example: 1000 points with a cap of 400 gives 600 to remove, so about three
                // of every five points are dropped, spread evenly; with 300 to remove, about one
                // point in every 3.3 is dropped.
                val maxTripTrailToRemove = tripTrail.size - numPoints
                // numToSkip works only as a flag here, and it is 0 exactly when nothing needs
                // removing. numPoints is at least 1, so maxTripTrailToRemove + 1 never exceeds the
                // trail size.
                val numToSkip = if (maxTripTrailToRemove > 0) tripTrail.size / (maxTripTrailToRemove + 1) else 0

                var totalRemovedPoints = 0
                // A point is dropped when the scaled index floor(i*(R+1)/N) steps up between i and
                // i+1, where R points are to be removed from N. Example: with N = 10 and R = 4,
                // indices 1, 3, 5 and 7 are dropped, the count reaches 4, and indices 0, 2, 4, 6,
                // 8 and 9 are kept, 6 points. The Long multiplication avoids Int overflow on long
                // trails.
                for (i in tripTrail.indices) {
                    val trailPoint = tripTrail[i]
                    // Ensure the start and end points of the trip do not get removed,
                    // and remove evenly spaced points while still over the maximum allowed
                    if (i == 0 || i == tripTrail.size - 1 || totalRemovedPoints >= maxTripTrailToRemove || numToSkip == 0 ||
                        ((i + 1).toLong() * (maxTripTrailToRemove + 1)) / tripTrail.size == (i.toLong() * (maxTripTrailToRemove + 1)) / tripTrail.size) {
                        processedTripTrail.add(trailPoint)
                        // Kept points are charged to the same running total, so the speed limit
                        // check below sees the space left after both events and trail.
                        totalUploadSizeBytes += trailPoint.uploadSizeBytes()
                    } else {
                        totalRemovedPoints++
                    }
                }

                if (totalRemovedPoints > 0) {
                    tripSummary.isTrimmed = true
                }
            }

            tripSummary.tripTrail = processedTripTrail
        }

        run {
            val speedLimitData = tripSummary.speedLimitData ?: return@run
            // The speed limit data is dropped whole, never cut, when its size is at least the
            // remaining byte count. Example: with 5,000 bytes remaining, data of size 5,000 is
            // dropped and data of size 4,999 is kept.
            if (speedLimitData.size >= (MAX_TOTAL_UPLOAD_SIZE_BYTES - totalUploadSizeBytes)) {
                tripSummary.isTrimmed = true
                tripSummary.speedLimitData = null
            }
        }

        tripSummary.tags = dataStore.query(TagInfo::class.java, trip.timestamp, trip.timestamp, -1)
        return tripSummary
    }

    /**
     * Builds one speed limit query for each consecutive pair of marked trail points.
     * High-frequency fixes with accuracy 65 or better are run through GpsStreamFilter to get
     * smoothed positions and an estimated speed. Each pair's two timestamps are looked up among
     * those fixes, and the fix midway between them supplies speed and position, while the bearing
     * comes from the pair itself. Pairs whose timestamps are not found are counted and logged.
     */
    @JvmStatic
    fun computeSpeedLimitQueryPoints(dataStore: DataStore, startTimestamp: Long, endTimestamp: Long,
                                     tripTrail: List<TripTrail>): List<SpeedLimitQueryPoint> {
        val speedLimitTrail = ArrayList<TripTrail>()
        for (trailPoint in tripTrail) {
            if (trailPoint.isSpeedLimitPoint) {
                speedLimitTrail.add(trailPoint)
            }
        }

        val highFreqGpsList = dataStore.query(HighFreqGps::class.java, startTimestamp, endTimestamp, -1)
        val accurateGps = ArrayList<HighFreqGps>()
        for (gps in highFreqGpsList) {
            if (gps.horizontalAccuracy <= 65) {
                accurateGps.add(gps)
            }
        }

        val estimatedGps: List<HighFreqGps>
        if (accurateGps.isEmpty()) {
            SdkLogger.debug("GPSUtility", "getHighFreqGPSWithEstimatedSpeed", "No GPS points for estimated speed calculation")
            estimatedGps = Collections.emptyList()
        } else {
            val smoothedPoints = ArrayList<LocationSnapshot>()
            // The filter reports its smoothed output to the listener, which fills smoothedPoints,
            // so results are read from that list rather than from addPoint.
            val smoother = GpsStreamFilter(CollectingListener(smoothedPoints))
            val lastGps = accurateGps[accurateGps.size - 1]
            for (gps in accurateGps) {
                smoother.addPoint(gps)
            }
            smoother.addPointNineTimes(lastGps)

            val gpsWithEstimatedSpeed = ArrayList<HighFreqGps>()
            for (i in smoothedPoints.indices) {
                val smoothed = smoothedPoints[i]
                val gps = GPS.Builder(smoothed.gps).setEstimatedSpeed(smoothed.distance)
                    .setSmoothedLatitude(smoothed.latitude)
                    .setSmoothedLongitude(smoothed.longitude).build()
                val highFreqGps = HighFreqGps.Builder(gps).build() as HighFreqGps
                // The last point is flushed twice; keep only one copy of it
                if (lastGps.timestamp != highFreqGps.timestamp || !gpsWithEstimatedSpeed.contains(highFreqGps)) {
                    gpsWithEstimatedSpeed.add(highFreqGps)
                }
            }
            estimatedGps = gpsWithEstimatedSpeed
        }

        // Collections.binarySearch needs these timestamps sorted ascending. That holds only if the
        // data store returns fixes in time order and the filter keeps that order.
        val gpsTimestamps = ArrayList<Long>()
        for (i in estimatedGps.indices) {
            gpsTimestamps.add(estimatedGps[i].timestamp)
        }

        val queryPoints = ArrayList<SpeedLimitQueryPoint>()
        var unmatchedPoints = 0
        for (i in 1 until speedLimitTrail.size) {
            val previous = speedLimitTrail[i - 1]
            val current = speedLimitTrail[i]
            val previousIndex = Collections.binarySearch(gpsTimestamps, previous.timestamp)
            val currentIndex = Collections.binarySearch(gpsTimestamps, current.timestamp)
            // binarySearch returns a negative value when there is no exact match, so both trail
            // timestamps must equal a fix timestamp. Example: indices 10 and 15 give midIndex 12.
            if (previousIndex > -1 && currentIndex > -1) {
                val midIndex = (previousIndex + currentIndex) / 2
                if (midIndex < estimatedGps.size) {
                    val gps = estimatedGps[midIndex]
                    val queryPoint = SpeedLimitQueryPoint()
                    // The query carries the earlier trail point's timestamp, not the timestamp of
                    // the midpoint fix.
                    queryPoint.timestamp = previous.timestamp
                    queryPoint.speed = gps.estimatedSpeed
                    queryPoint.latitude = gps.smoothedLatitude
                    queryPoint.longitude = gps.smoothedLongitude

                    // Initial bearing from the previous to the current point, in degrees [0, 360)
                    val lat1 = Math.toRadians(previous.latitude)
                    val lat2 = Math.toRadians(current.latitude)
                    val dLon = Math.toRadians(current.longitude - previous.longitude)
                    // Adding 360 and then taking the remainder maps atan2's range of -180 to 180
                    // onto 0 to 360 before truncation. Example: due west along the equator atan2
                    // gives -90, stored as 270, and due east gives 90.
                    queryPoint.bearing = ((Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                        Math.cos(lat1) * Math.sin(lat2)
                            - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon))) + 360.0) % 360.0).toInt()
                    queryPoints.add(queryPoint)
                }
            } else {
                unmatchedPoints++
            }
        }

        if (unmatchedPoints > 0) {
            val message = "Speed limit marked pts in Trip Trail don't match GPS timestamp: $unmatchedPoints"
            SdkLogger.debug("SpeedLimitQueryPointGenerator", "computeSpeedLimitQueryPoints", message)
            RuntimeException(message)
        }
        return queryPoints
    }

    /**
     * Does no smoothing: the raw position is copied into the smoothed fields and the raw speed
     * into the estimated speed, so the result can pass through code that reads either.
     */
    @JvmStatic
    fun locationToSmoothedGps(location: Location): GPS {
        val gps = locationToGps(location)
        return GPS.Builder(gps).setSmoothedLatitude(gps.latitude).setSmoothedLongitude(gps.longitude)
            .setEstimatedSpeed(gps.rawSpeed).build()
    }

    /**
     * Deletes plain files directly inside the directory whose names start with the prefix;
     * subdirectories are neither deleted nor searched. A null or empty prefix does nothing, so the
     * call cannot empty the whole directory. A failed delete is only logged.
     */
    @JvmStatic
    fun deleteFileWithPrefix(directory: File, prefix: String?) {
        if (!prefix.isNullOrEmpty() && directory.isDirectory) {
            val files = directory.listFiles() ?: return
            for (file in files) {
                if (file.isFile) {
                    if (file.name.startsWith(prefix) && !file.delete()) {
                        SdkLogger.debug("FileIOUtil", "deleteFileWithPrefix", "Deletion failed for file: " + file.name)
                    }
                }
            }
        }
    }

    /**
     * Scores a trip only once: an existing TripInsight at the trip timestamp makes it return at
     * once. It picks the prod event detectors whose public event type is enabled. It hands each
     * detector's events to the native CTripScorer, together with trip distance, non-idle time,
     * turn counts and vehicle type. The resulting TripInsight is saved with a flush.
     */
    @JvmStatic
    fun scoreTrip(context: Context, trip: Trip, dataStore: DataStore) {
        if (!dataStore.query(TripInsight::class.java, trip.timestamp, trip.timestamp, 1).isEmpty()) {
            return
        }
        val events = dataStore.queryEvents(trip.timestamp, trip.timestampEnd, -1, true)
        val eventDetectorConfigs = ConfigLoader.getEventDetectors(
            context, GallevoSharedPreferences.getInstance(context.applicationContext).getSdkConfig())
        val enabledEventDetectors = mutableListOf<String>()
        for (config in eventDetectorConfigs) {
            var isEventFlagEnabled = false
            // Ordinals of DriveEventType mapped to the public event types
            when (config.eventType.ordinal) {
                1 -> isEventFlagEnabled =
                    EventManager.getEventFlags(context)[GallevoEventType.AGGRESSIVE_ACCELERATION]!!
                2 -> isEventFlagEnabled =
                    EventManager.getEventFlags(context)[GallevoEventType.HARD_BRAKE]!!
                7 -> isEventFlagEnabled =
                    EventManager.getEventFlags(context)[GallevoEventType.PHONE_HANDLING]!!
                9 -> isEventFlagEnabled =
                    EventManager.getEventFlags(context)[GallevoEventType.SPEEDING]!!
                12 -> isEventFlagEnabled =
                    EventManager.getEventFlags(context)[GallevoEventType.COLLISION]!!
                17 -> isEventFlagEnabled =
                    EventManager.getEventFlags(context)[GallevoEventType.PHONE_SCREEN_INTERACTION]!!
                // Hard turn scoring also needs non-negative left and right turn counts; a negative
                // count disables it.
                18 -> isEventFlagEnabled =
                    if (EventManager.getEventFlags(context)[GallevoEventType.HARD_TURN]!!) {
                        (trip.numLeftTurns >= 0 && trip.numRightTurns >= 0)
                    } else {
                        false
                    }
                19 -> isEventFlagEnabled =
                    EventManager.getEventFlags(context)[GallevoEventType.STOP_SIGN_VIOLATION]!!
                else -> {}
            }
            // isProd is compared with true, so a null value counts as not prod.
            if (isEventFlagEnabled && config.isProd == true) {
                enabledEventDetectors.add(config.eventDetectorId)
            }
        }
        // A detector with no matching events still gets an entry, with an empty list.
        val eventDataList = CEventDataList()
        for (eventDetectorId in enabledEventDetectors) {
            val eventData = CEventData()
            eventData.setEventDetectorId(eventDetectorId)
            val eventList = CEventList()
            for (event in events) {
                if (eventDetectorId == event.eventDetectorId) {
                    // Events for which CollisionEventHandler.isFirstCallback is true are left out
                    // of scoring, the same filter that populateDriveInfo applies to public events.
                    if (CollisionEventHandler.isFirstCallback(event)) {
                        continue
                    }
                    eventList.appendEvent(EventAdapter(event))
                }
            }
            eventData.setEvents(eventList)
            eventDataList.appendData(eventData)
            val message = "Added ${eventData.events.size} events for detector_id: ${eventData.eventDetectorId} to eventDataList."
            SdkLogger.debug("GallevoScorer", "calculateTripScore", message)
        }

        val tripInfo = CTripInfo()
        tripInfo.setCountryCode(trip.countryCode)
        tripInfo.setDistance(trip.distance)
        tripInfo.setNonIdleTimeMillis(trip.nonIdleTimeMillis)
        // The turn counts are narrowed to Short, so counts above 32,767 wrap around.
        tripInfo.setNumTotalLeftTurns(trip.numLeftTurns.toShort())
        tripInfo.setNumTotalRightTurns(trip.numRightTurns.toShort())

        val tripVehicle = trip.vehicleType
        // Vehicle ordinal 2 is scored as a motorcycle, and null or any other ordinal as a car.
        // getTripType uses the same ordinal test.
        val tripVehicleType = if (tripVehicle == null) {
            VehicleType.CAR
        } else if (tripVehicle.ordinal != 2) {
            VehicleType.CAR
        } else {
            VehicleType.MOTORCYCLE
        }
        tripInfo.setVehicleType(tripVehicleType)

        // The scorer's log output goes to JLoggerSink at info level.
        val scorerConfig = CTripScorer.Config().apply {
            setLoggerConfig(CLoggerConfig(com.gallevo.sdk.cdetectorlib.LogLevel2.LOGLEVEL_INFO, JLoggerSink.instance))
        }
        val tripScore = CTripScorer(scorerConfig).score(tripInfo, eventDataList)
        val tripInsight = TripInsight(
            tripScore.rapidAccelerationScore,
            EventUtils.toRatingLevel(tripScore.rapidAccelerationRating),
            tripScore.hardBrakeScore,
            EventUtils.toRatingLevel(tripScore.hardBrakeRating),
            tripScore.hardTurnScore,
            EventUtils.toRatingLevel(tripScore.hardTurnRating),
            tripScore.phoneUseScore,
            EventUtils.toRatingLevel(tripScore.phoneUseRating),
            tripScore.overspeedingScore,
            EventUtils.toRatingLevel(tripScore.overspeedingRating),
            tripScore.gallevoScore,
            trip.timestamp
        )
        SdkLogger.debug("GallevoScorer", "calculateTripScore", "Created %s", tripInsight.toString())
        // The insight is keyed by the trip start timestamp. The early return above and
        // buildTripSummary both look it up by that key.
        dataStore.save(tripInsight)
        dataStore.flush(true)
    }

    /**
     * Returns the value of the first tag with the vehicle id key at the trip start timestamp, or
     * an empty string. saveVehicleTagDebugData treats the empty string as no vehicle.
     */
    @JvmStatic
    fun getVehicleId(dataStore: DataStore, trip: Trip): String {
        val tags = dataStore.query(TagInfo::class.java, trip.timestamp, trip.timestamp, -1)
        for (tag in tags) {
            if (tag.key == "com.gallevo.sdk.vehicleId") {
                return tag.value
            }
        }
        return ""
    }

    /**
     * Fills a missing tripTypeV2 with Drive on the trip itself, so the call changes its argument.
     * A drive becomes HighSpeedVehicle only for auto-started trips that pass either speed
     * threshold. Otherwise, for a dedicated vehicle type, it becomes Motorcycle when the vehicle
     * ordinal is 2, and Drive for any other vehicle type. Every other case returns the stored
     * type. Example: an auto-started drive with average 30 and max 60 is HighSpeedVehicle because
     * the max passes 58.11.
     */
    @JvmStatic
    fun getTripType(trip: Trip): TransportMode2? {
        if (trip.tripTypeV2 == null) {
            trip.tripTypeV2 = TransportMode2.Drive
        }

        if (trip.tripTypeV2 == TransportMode2.Drive) {
            if (trip.isAutoStart &&
                (trip.averageSpeed >= 42.0 || trip.maxSpeed >= 58.11)) {
                // The values above are: 94MPH average speed and 130MPH max speed.
                // HighSpeedVehicle does not apply to manual trips.
                return TransportMode2.HighSpeedVehicle
            } else if (trip.isDedicatedVehicleType) {
                val vehicleType = trip.vehicleType
                return if (vehicleType != null && vehicleType.ordinal == 2) {
                    TransportMode2.Motorcycle
                } else {
                    TransportMode2.Drive
                }
            }
        }
        return trip.tripTypeV2
    }

    /**
     * Fills a public DriveInfo from the trip stored at the timestamp and returns whether it did.
     * It goes through buildTripSummary, so the waypoints and events it exposes are the
     * budget-trimmed ones. Times, ids, type, user mode, phone position, insurance period and tags
     * are always set. Distance, speeds, waypoints, events, ratings and score are set only when the
     * drive type is not INVALID. A null data store or a missing trip is logged and returns false.
     */
    @JvmStatic
    fun populateDriveInfo(dataStore: DataStore?, tripTimestamp : Long, driveInfo : DriveInfo): Boolean {
        if (dataStore != null) {
            val trip = dataStore.get(Trip::class.java, tripTimestamp)
            if (trip!=null) {
                val tripSummary = buildTripSummary(trip, dataStore)
                // This trip shadows the lookup result; buildTripSummary stores the same object, so
                // both names refer to one trip.
                val trip = tripSummary.trip

                driveInfo.driveId = trip.timestamp.toString()
                driveInfo.startTimeMillis = trip.timestamp
                driveInfo.endTimeMillis = trip.timestampEnd

                if (trip.tripEndReason == "MaxTripTime") {
                    driveInfo.warnings.add(DriveInfo.Warning.UnexpectedTripDuration)
                }

                driveInfo.trackingId = emptyToNull(trip.trackingId)
                driveInfo.sessionId = emptyToNull(trip.sessionId)
                driveInfo.driveType = PublicApiUtility.getDriveType(trip)
                val tripType = trip.tripTypeV2

                // A vehicle type is given only for DRIVE. It follows tripTypeV2 directly rather
                // than getTripType, so only a stored Motorcycle type gives MOTORCYCLE.
                driveInfo.vehicleType = if (PublicApiUtility.getDriveType(trip) != GallevoDriveType.DRIVE) {
                    null
                } else when (tripType) {
                    TransportMode2.Motorcycle -> GallevoVehicleType.MOTORCYCLE
                    else -> GallevoVehicleType.CAR
                }

                // Only the Driver and Passenger types produce a user mode; every other type leaves
                // it null.
                driveInfo.userMode = when (trip.tripTypeV2) {
                    TransportMode2.Driver -> GallevoUserMode.DRIVER
                    TransportMode2.Passenger -> GallevoUserMode.PASSENGER
                    else -> null
                }

                val phonePosition = trip.phonePosition
                // Only Mount maps to MOUNT; Unknown and any other mount type give UNKNOWN.
                driveInfo.phonePosition = when (phonePosition) {
                    MountType.Unknown -> PhonePosition.UNKNOWN
                    MountType.Mount -> PhonePosition.MOUNT
                    else -> PhonePosition.UNKNOWN
                }

                driveInfo.insurancePeriod = toInsurancePeriod(trip.insurancePeriod)

                if (driveInfo.driveType != GallevoDriveType.INVALID) {
                    driveInfo.distanceMeters = trip.distance
                    driveInfo.averageSpeed = trip.averageSpeed
                    driveInfo.maxSpeed = trip.maxSpeed

                    val tripTrail = tripSummary.tripTrail
                    val events = tripSummary.events
                    // Waypoints merge the trail points with the start and end of each prod event,
                    // then are sorted with WaypointComparator. Events that are not prod add no
                    // waypoints.
                    val waypoints = ArrayList<LocationPointWithTimestamp>()
                    for (trip in tripTrail) {
                        waypoints.add(LocationPointWithTimestamp(LocationPoint(trip.latitude, trip.longitude), trip.timestamp))
                    }
                    for (event in events) {
                        if (event.prod) {
                            waypoints.add(LocationPointWithTimestamp(LocationPoint(event.latitudeStart, event.longitudeStart), event.timestamp))
                            waypoints.add(LocationPointWithTimestamp(LocationPoint(event.latitudeEnd, event.longitudeEnd), event.timestampEnd))
                        }
                    }
                    Collections.sort<LocationPointWithTimestamp>(waypoints, WaypointComparator())
                    driveInfo.waypoints = waypoints

                    for (event in tripSummary.events) {
                        // Only PROD detectors should be exposed in the public API
                        if (event.prod && !CollisionEventHandler.isFirstCallback(event)) {
                            var eventType: GallevoEventType? = null
                            // Ordinals of DriveEventType mapped to the public event types
                            when (event.eventType.ordinal) {
                                1 -> eventType = GallevoEventType.AGGRESSIVE_ACCELERATION
                                2 -> eventType = GallevoEventType.HARD_BRAKE
                                7 -> eventType = GallevoEventType.PHONE_HANDLING
                                9 -> eventType = GallevoEventType.SPEEDING
                                12 -> eventType = GallevoEventType.COLLISION
                                17 -> eventType = GallevoEventType.PHONE_SCREEN_INTERACTION
                                18 -> eventType = GallevoEventType.HARD_TURN
                                19 -> eventType = GallevoEventType.STOP_SIGN_VIOLATION
                                else -> eventType = null
                            }

                            if (eventType == null) {
                                continue
                            }

                            val gallevoEvent = GallevoEvent()
                            gallevoEvent.eventType = eventType
                            gallevoEvent.startTimestampMillis = event.timestamp
                            gallevoEvent.endTimestampMillis = event.timestampEnd
                            gallevoEvent.startLocation = LocationPoint(event.latitudeStart, event.longitudeStart)
                            gallevoEvent.endLocation = LocationPoint(event.latitudeEnd, event.longitudeEnd)
                            var severity: GallevoEventSeverity
                            // Severity comes from the native Level for ordinal 1 and from the
                            // event data JSON for ordinal 2. All other event types report
                            // NOT_AVAILABLE.
                            when (event.eventType.ordinal) {
                                1 -> {
                                    val level = Level.fromValue(event.severity)
                                    // Level ordinals 0, 1 and 2 map to NOT_AVAILABLE, LOW and
                                    // HIGH; any other ordinal falls back to NOT_AVAILABLE.
                                    severity = when (level.ordinal) {
                                        0 -> GallevoEventSeverity.NOT_AVAILABLE
                                        1 -> GallevoEventSeverity.LOW
                                        2 -> GallevoEventSeverity.HIGH
                                        else -> {
                                            IllegalStateException("Unknown severity: " + level.name)
                                            GallevoEventSeverity.NOT_AVAILABLE
                                        }
                                    }
                                }
                                2 -> {
                                    try {
                                        val eventdata = JSONObject(event.data)
                                        // The magnitude is compared by absolute value, so its sign
                                        // does not matter. Example: -5.1 gives HIGH and exactly
                                        // 4.4 gives LOW. A missing key or unparsable data gives
                                        // NOT_AVAILABLE.
                                        if (eventdata.has("magnitude_mps2")) {
                                            if (Math.abs(eventdata.getDouble("magnitude_mps2")) > 4.4) {
                                                severity = GallevoEventSeverity.HIGH
                                            } else {
                                                severity = GallevoEventSeverity.LOW
                                            }
                                        } else {
                                            severity = GallevoEventSeverity.NOT_AVAILABLE
                                        }
                                    } catch (e: JSONException) {
                                        SdkLogger.debug("PublicAPIUtility", "getSeverity", "Error parsing event.data %s", e.toString())
                                        severity = GallevoEventSeverity.NOT_AVAILABLE
                                    }
                                }
                                else -> severity = GallevoEventSeverity.NOT_AVAILABLE
                            }
                            gallevoEvent.severity = severity

                            if (eventType == GallevoEventType.SPEEDING) {
                                try {
                                    val eventData = JSONObject(event.data)
                                    gallevoEvent.speedingInfo = GallevoEvent.SpeedingInfo()
                                    gallevoEvent.speedingInfo.apply {
                                        // Each missing key leaves -1.0. The speeding info is
                                        // attached before parsing, so a JSONException part way
                                        // through leaves it with only the fields set before the
                                        // error.
                                        speedLimit = if (eventData.has("speed_limit_mph")) {
                                            eventData.getDouble("speed_limit_mph") * MPH_TO_MPS
                                        } else {
                                            -1.0
                                        }
                                        maxSpeed = if (eventData.has("max_user_speed_mph")) {
                                            eventData.getDouble("max_user_speed_mph") * MPH_TO_MPS
                                        } else {
                                            -1.0
                                        }
                                        avgSpeed = if (eventData.has("user_speed_mph")) {
                                            MPH_TO_MPS * eventData.getDouble("user_speed_mph")
                                        } else {
                                            -1.0
                                        }
                                    }
                                } catch (e: JSONException) {
                                    SdkLogger.debug("PublicAPIUtility", "getGallevoEvent",
                                        "Error parsing speeding event.data %s", e.toString())
                                }
                            } else if (eventType == GallevoEventType.HARD_TURN) {
                                var turnDirection: TurnDirection
                                try {
                                    val eventdata = JSONObject(event.data)
                                    // The turn type is read under the key the native library
                                    // defines and converted by its string parser. Only direction
                                    // ordinals 0 and 1 set a direction; any other value leaves it
                                    // unset.
                                    val jsonTurnType = cdetectorlibJNI.CHardTurnEvent_turnTypeFromString(
                                        eventdata.get(cdetectorlibJNI.CHardTurnEvent_turnTypeKey())
                                            .toString())
                                    turnDirection =
                                        TurnDirection.fromValue(jsonTurnType)
                                    when (turnDirection.ordinal) {
                                        0 -> gallevoEvent.turnDirection =
                                            GallevoTurnDirection.LEFT
                                        1 -> gallevoEvent.turnDirection =
                                            GallevoTurnDirection.RIGHT
                                    }
                                } catch (e: JSONException) {
                                    SdkLogger.debug("PublicAPIUtility", "getGallevoEvent",
                                        "Error parsing hard turn event.data %s", e.toString())
                                }
                            }
                            // The event is added whenever it got a public type, even when its data
                            // failed to parse.
                            driveInfo.events.add(gallevoEvent)
                        }
                    }

                    val tripInsight = tripSummary.tripInsight
                    if (tripInsight != null) {
                        driveInfo.eventRatings.aggressiveAccelerationRating =
                            EventUtils.toStarRating(tripInsight.rapidAccelerationRating)
                        driveInfo.eventRatings.hardBrakeRating =
                            EventUtils.toStarRating(tripInsight.hardBrakeRating)
                        driveInfo.eventRatings.hardTurnRating =
                            EventUtils.toStarRating(tripInsight.hardTurnRating)
                        driveInfo.eventRatings.speedingRating =
                            EventUtils.toStarRating(tripInsight.overSpeedingRating)
                        driveInfo.eventRatings.phoneHandlingRating =
                            EventUtils.toStarRating(tripInsight.phoneUseRating)
                    }
                    // The score is stored as a fraction and exposed as a rounded percentage: 0.874
                    // becomes 87 and 0.875 becomes 88. A missing insight or a negative score gives
                    // -1.
                    val score = if (tripInsight != null && tripInsight.gallevoScore >= 0.0) {
                        Math.round(tripInsight.gallevoScore * 100.0).toInt()
                    } else {
                        -1
                    }
                    driveInfo.score.gallevoScore = score
                }
                // Tags are copied for every drive, INVALID ones included.
                val zdTags = ArrayList<GallevoTagInfo>()
                val tagList: List<TagInfo> = tripSummary.tags
                for (tagInfo in tagList) {
                    zdTags.add(
                        GallevoTagInfo(
                            tagInfo.key,
                            tagInfo.value
                        )
                    )
                }
                driveInfo.tags = zdTags
                return true
            } else {
                SdkLogger.debug("GallevoIntent", "populateDriveInfo", "No trip in DB with trip timestamp: %d", tripTimestamp)
            }
        } else {
            SdkLogger.debug("GallevoIntent", "populateDriveInfo", "DataStore is null")
        }
        return false
    }

    /**
     * Only the exact empty string becomes null; a string of spaces is returned unchanged.
     */
    @JvmStatic
    fun emptyToNull(s: String?): String? {
        return if ("" == s) null else s
    }

    /**
     * Adds one connection interval under the device id in the shared JSON object. The first
     * interval for a device creates its entry with a connectionTimeline array and the major and
     * minor class. Later intervals are only appended to that array, so the class values from the
     * first call stay.
     */
    private fun addConnectionTimeline(connectionTimelineJson: JSONObject, deviceId: String,
                                      connectionTime: Long, disconnectionTime: Long,
                                      majorClass: Int, minorClass: Int) {
        if (connectionTimelineJson.has(deviceId)) {
            val deviceTimelineJson = connectionTimelineJson.getJSONObject(deviceId)
            val timeline = deviceTimelineJson.getJSONArray("connectionTimeline")
            val timeframeJson = JSONObject().apply {
                put("connectionTimestamp", connectionTime)
                put("disconnectionTimestamp", disconnectionTime)
            }
            timeline.put(timeframeJson)
            // The array is changed in place, so putting it and the device object back stores the
            // same objects again.
            deviceTimelineJson.put("connectionTimeline", timeline)
            connectionTimelineJson.put(deviceId, deviceTimelineJson)
        } else {
            val deviceTimelineJson = JSONObject()
            val timeline = JSONArray()
            val timeframeJson = JSONObject().apply {
                put("connectionTimestamp", connectionTime)
                put("disconnectionTimestamp", disconnectionTime)
            }
            timeline.put(timeframeJson)
            deviceTimelineJson.put("connectionTimeline", timeline)
            deviceTimelineJson.put("minorClass", minorClass)
            deviceTimelineJson.put("majorClass", majorClass)
            connectionTimelineJson.put(deviceId, deviceTimelineJson)
        }
    }

    /**
     * An intent with any other action gives UNKNOWN. A missing extra passes -1 to
     * CollisionStage.fromCode.
     */
    @JvmStatic
    fun getAccidentCallback(i: Intent): CollisionStage {
        if ("com.gallevo.sdk.accident" != i.action) {
            return CollisionStage.UNKNOWN
        }
        return CollisionStage.fromCode(i.getIntExtra("accident_callback_key", -1))
    }

    /**
     * Only auto-started trips get the trip detection config. Manual trips, a missing SDK instance
     * or a missing SDK config give null.
     */
    @JvmStatic
    fun getTripStartInfo(trip: Trip, context: Context): TripDetectionConfig? {
        var startInfo: TripDetectionConfig? = null

        val gallevoImpl = GallevoImpl2.getInstance(context)
        if (gallevoImpl != null && trip.isAutoStart) {
            startInfo = gallevoImpl.getPreferences().getSdkConfig()?.tripDetection
        }

        return startInfo
    }

    /**
     * Both bounds are inclusive and apply to the estimated speed, not the raw one; an estimated
     * speed of 2.0 or 150.0 does not count.
     */
    @JvmStatic
    fun isMovingAtSpeed(gps: GPS): Boolean {
        val speed = gps.estimatedSpeed
        return speed <= 100.0 && speed >= 2.2351999282836914
    }

    /** Throws unless called on one of the SDK's worker threads (the task runner or the scheduler). */
    @JvmStatic
    fun checkWorkerThread() {
        check(SdkHelpers.isOnWorkerThread()) { "Not on an SDK worker thread" }
    }

    /** A fix is valid when its accuracy is 65 m or better. */
    @JvmStatic
    fun isValidGps(gps: GPS): Boolean = gps.horizontalAccuracy <= 65

    /**
     * Rebuilds a GPS from a smoother output. The raw fields come from the wrapped fix and the
     * smoothed position from the snapshot. The snapshot's distance value goes into estimated
     * speed, as in computeSpeedLimitQueryPoints.
     */
    @JvmStatic
    fun toGps(smoothed: LocationSnapshot): GPS {
        val gps = smoothed.gps
        return GPS.Builder().setTimestamp(gps.timestamp).setReceivedAtTimestamp(gps.receivedAtTimestamp)
            .setAltitude(gps.altitude).setLatitude(gps.latitude).setLongitude(gps.longitude).setCourse(gps.course)
            .setHorizontalAccuracy(gps.horizontalAccuracy).setRawSpeed(gps.rawSpeed)
            .setEstimatedSpeed(smoothed.distance)
            .setSmoothedLatitude(smoothed.latitude).setSmoothedLongitude(smoothed.longitude).build()
    }

    /**
     * Stores the current time as a debug timestamp when the trip has a prod accident from any
     * detector except mock_collision, or, failing that, a high-confidence near accident. The
     * near-accident query runs only when no accident qualified. The trip is saved in every case.
     */
    @JvmStatic
    fun setAccidentDebugTimestamp(preference: GallevoSharedPreferences, dataStore: DataStore,
                                          trip: Trip) {
        var isDebugTimestampRequired = false
        for (event in dataStore.queryEventsOfType(trip.timestamp, trip.timestampEnd, DriveEventType.Accident, -1)) {
            if (!event.prod) continue
            if (event.eventDetectorId == "mock_collision") continue
            isDebugTimestampRequired = true
            break
        }
        if (!isDebugTimestampRequired) {
            for (event in dataStore.queryEventsOfType(trip.timestamp, trip.timestampEnd, DriveEventType.NearAccident, -1)) {
                if (EventUtils.isHighConfidenceNearAccident(event)) {
                    isDebugTimestampRequired = true
                    break
                }
            }
        }
        if (isDebugTimestampRequired) {
            val debugTimestamp = SdkClock.getCurrentTime()
            SdkLogger.debug("TripUtil", "setDebugTimestampOnAccident", "Set debug timestamp on accident : %d", debugTimestamp)
            preference.setDebugTimestamp(debugTimestamp)
        }

        dataStore.save(trip)
    }

    /**
     * A mount fraction of 0.8 or more counts as mounted; 0.79 gives Unknown, and there is no other
     * outcome.
     */
    @JvmStatic
    fun getPhonePosition(trip: Trip): MountType {
        return if (trip.mountFraction >= 0.8) {
            MountType.Mount
        } else {
            MountType.Unknown
        }
    }

    /**
     * Logs the vehicle id tag as BluetoothData debug data with subtype VehicleTagInfo; a trip with
     * no vehicle id tag logs nothing.
     */
    @JvmStatic
    fun saveVehicleTagDebugData(context: Context, sharedPreference: GallevoSharedPreferences, dataStore: DataStore, trip: Trip) {
        val vehicleId = getVehicleId(dataStore, trip)
        if (vehicleId.isEmpty()) {
            return
        }

        val vehicleTagDebugData = JSONObject()
        try {
            vehicleTagDebugData.put("vehicleId", vehicleId)
        } catch (e: JSONException) {
            SdkLogger.debugWithThrowable("TripUtil", "saveTagInfoToDebugData", e, "JsonException in TagInfo debug data")
        }

        saveToDebugData(sharedPreference, trip.timestamp, trip.timestampEnd, "BluetoothData",
            "VehicleTagInfo", vehicleTagDebugData.toString(), context)
    }

    /**
     * An empty JSON object is skipped, so a trip with no Bluetooth records produces no debug
     * event.
     */
    @JvmStatic
    fun saveBluetoothDebugData(context: Context, sharedPreference: GallevoSharedPreferences, trip: Trip, bluetoothDebugData: JSONObject) {
        if (bluetoothDebugData.length() == 0) return

        saveToDebugData(sharedPreference, trip.timestamp, trip.timestampEnd, "BluetoothData",
            "BluetoothActiveDurationsInfo", bluetoothDebugData.toString(), context)
    }

    /**
     * Builds the per-device connection timeline for the trip. Stored device records in the trip
     * window come first, then devices the preferences list as still connected, which get -1 as
     * disconnection time. Their classes are -1 when the Bluetooth permission is missing or the
     * device cannot be found. A JSONException stops the loops, but the entries added so far are
     * still returned.
     */
    @JvmStatic
    fun buildBluetoothDebugInfo(context: Context, sharedPreference: GallevoSharedPreferences, dataStore: DataStore, trip: Trip): JSONObject {
        val trips = dataStore.query(GallevoBluetoothDevice::class.java, trip.timestamp, trip.timestampEnd, -1)
        val connectionTimelineJson = JSONObject()

        try {
            // Devices stored for the span of the trip
            for (bluetoothDevice in trips) {
                SdkUtils.addConnectionTimeline(connectionTimelineJson, bluetoothDevice.deviceId,
                    bluetoothDevice.connectionTimestamp, bluetoothDevice.disconnectionTimestamp,
                    bluetoothDevice.majorClass, bluetoothDevice.minorClass)
            }

            // Devices that are still connected, so they have no disconnection time yet
            val bluetoothActiveDurations = sharedPreference.getActiveBluetoothDevices()
            // Each key of the preferences JSON is a device id, and its value is read as that
            // device's connection time.
            for (deviceId in bluetoothActiveDurations.keys()) {
                val connectionTime = bluetoothActiveDurations.getLong(deviceId)
                val disconnectionTime = -1L

                var device: BluetoothDevice? = null
                if (PermissionUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
                    device = BluetoothDeviceManager.findBluetoothDevice(sharedPreference, deviceId)
                }
                val bluetoothClass = device?.bluetoothClass
                val minorClass = bluetoothClass?.deviceClass ?: -1
                val majorClass = bluetoothClass?.majorDeviceClass ?: -1

                SdkUtils.addConnectionTimeline(connectionTimelineJson, deviceId, connectionTime, disconnectionTime,
                    minorClass, majorClass)
            }
        } catch (e: JSONException) {
            SdkLogger.debugWithThrowable("TripUtil", "populateBluetoothActiveDurationsInfo", e, "JsonException in BluetoothDeviceInfo debug data")
        }

        return connectionTimelineJson
    }

    @JvmStatic
    fun getCountryCode(context: Context): String {
        var countryCode: String = ""
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        if (manager != null) {
            countryCode = manager.networkCountryIso
            if (countryCode.isEmpty()) {
                countryCode = manager.simCountryIso
            }
            countryCode = countryCode.lowercase(Locale.US)
        }
        return countryCode
    }

    /**
     * Matches exact, case-sensitive names; any other string, such as manualstop, gives null.
     */
    @JvmStatic
    fun getTripEndReason(tripEndReason: String): TripStopReason? {
        var stopReason: TripStopReason? = null

        when (tripEndReason) {
            "PartialTrip" -> stopReason = TripStopReason.PartialTrip
            "Teardown" -> stopReason = TripStopReason.Teardown
            "FalseDetection" -> stopReason = TripStopReason.FalseDetection
            "LowDisplacement" -> stopReason = TripStopReason.LowDisplacement
            "WalkingDetector" -> stopReason = TripStopReason.WalkingDetector
            "DriveTimeout" -> stopReason = TripStopReason.DriveTimeout
            "ManualStop" -> stopReason = TripStopReason.ManualStop
            "InvalidTrip" -> stopReason = TripStopReason.InvalidTrip
            "MaxTripTime" -> stopReason = TripStopReason.MaxTripTime
            "AutoOff" -> stopReason = TripStopReason.AutoOff
            "WalkingActivity" -> stopReason = TripStopReason.WalkingActivity
            "ManualStart" -> stopReason = TripStopReason.ManualStart
        }

        return stopReason
    }

    /**
     * Sums haversine distances between consecutive points of getTripTrail, boundary fixes
     * included. With fewer than two points the range is empty and the result is 0. Example: three
     * points 100 m and 150 m apart give 250 m.
     */
    @JvmStatic
    fun computeTripDistance(dataStore: DataStore, trip: Trip): Double {
        var distance = 0.0

        val tripTrail = SdkUtils.getTripTrail(dataStore, trip.timestamp, trip.timestampEnd)

        // Sum of the distances between consecutive trip trail points
        for (i in 1..tripTrail.size-1) {
            distance += SdkUtils.haversineDistance(
                tripTrail[i - 1].latitude,
                tripTrail[i - 1].longitude,
                tripTrail[i].latitude,
                tripTrail[i].longitude
            )
        }
        return distance
    }

    /**
     * Ordinals 1 to 3 map to Period1 to Period3; ordinal 0, higher ordinals and null all give
     * null.
     */
    @JvmStatic
    fun toInsurancePeriod(tripPeriod: TripPeriod?): GallevoInsurancePeriod? {
        return when (tripPeriod?.ordinal) {
            null -> null
            1 -> GallevoInsurancePeriod.Period1
            2 -> GallevoInsurancePeriod.Period2
            3 -> GallevoInsurancePeriod.Period3
            else -> null
        }
    }

    /**
     * Logs one TripFeatures debug event for each feature name. Each value must be the text of a
     * JSON object. A value that is not is logged by saveToDebugData and only that feature is
     * skipped.
     */
    @JvmStatic
    fun saveTripFeatures(
        tripFeatures: CTripFeatures,
        preference: GallevoSharedPreferences,
        trip: Trip,
        context: Context
    ) {
        val featureNames = tripFeatures.names
        for (i in 0 until featureNames.size) {
            saveToDebugData(
                preference, trip.timestamp, trip.timestampEnd, "TripFeatures",
                featureNames.getString(i),
                tripFeatures.getFeatureValue(featureNames.getString(i)),
                context
            )
        }
    }

    /**
     * Logs the trip end decision time and start reason as one AdditionalInfo event; if building
     * the JSON fails, nothing is logged.
     */
    @JvmStatic
    fun saveAdditionalInfo(preference: GallevoSharedPreferences, trip: Trip, context: Context) {
        val additionalInfoJson = JSONObject()
        try {
            additionalInfoJson.put("tripEndDecisionTimestamp", trip.tripEndDecisionTimestamp)
            additionalInfoJson.put("tripStartReason", trip.tripStartReason.value)
        } catch (e: JSONException) {
            SdkLogger.debug("TripUtil", "saveAdditionalInfoToDebugData", "JsonException in AdditionalInfo debug data: " + e.message)
            return
        }

        saveToDebugData(preference, trip.timestamp, trip.timestampEnd, "TripFeatures",
            "AdditionalInfo", additionalInfoJson.toString(), context)
    }

    /**
     * Adds the trip times and subtype to the base metadata, parses debugData into a JSON object,
     * and passes both to the trip manager's logEvent under eventType. It needs a live SDK instance
     * from getInstance. A parse error in debugData is logged and the event is dropped.
     */
    private fun saveToDebugData(preference: GallevoSharedPreferences, tripTimestamp: Long, tripendTimestamp: Long,
                                eventType: String, subType: String, debugData: String, context: Context) {
        try {
            val metaData = TripEventLogger.buildBaseEvent(preference, tripTimestamp, tripendTimestamp)
            metaData.put("tripTimestamp", tripTimestamp)
            metaData.put("tripTimestampEnd", tripendTimestamp)
            metaData.put("subType", subType)
            val eventData = JSONObject(debugData)
            val gallevoImpl = GallevoImpl2.getInstance(context)
            gallevoImpl!!.getTripManager().logEvent(eventType, metaData, eventData)

        } catch (e: JSONException) {
            SdkLogger.debug("TripUtil", "saveToDebugData", "JsonException in $eventType debug data: " + e.message)
        }
    }

    /**
     * Walks events newest first, so the first PhoneTap found is the latest one. It returns one
     * millisecond past that event's end; for example, a tap ending at 5,000 gives 5,001. With no
     * tap it returns the trip start.
     */
    @JvmStatic
    fun getLastPhoneTapEnd(dataStore: DataStore, tripstartTime: Long, currentTime: Long): Long {
        var phoneTapTimestamp = tripstartTime

        val iter = dataStore.query(Event::class.java, tripstartTime, currentTime, -1,
            DataStore.SortOrder.DESC).iterator()
        while (iter.hasNext()) {
            val event = iter.next() as Event
            if (event.eventType == DriveEventType.PhoneTap) {
                phoneTapTimestamp = event.timestampEnd + 1
                break
            }
        }
        return phoneTapTimestamp
    }

    /**
     * Needs a live SDK instance. A missing config, feature config or flag counts as disabled.
     */
    @JvmStatic
    fun isFeatureEnabled(context: Context): Boolean {
        val gallevoImpl = GallevoImpl2.getInstance(context)
        val featureEnabled = gallevoImpl!!.getPreferences().getSdkConfig()?.featureConfig?.featureEnabled
        return featureEnabled == true
    }

    /**
     * Moves a file from the app's files directory into the SDK directory, overwriting any file of
     * that name there. The legacy file is deleted only after the new one is written, so a failed
     * read or write leaves it in place. The SDK directory is not created here, so it must already
     * exist or the write fails and is caught.
     */
    @JvmStatic
    fun migrateLegacyFile(context: Context, fileName: String) {
        val legacyFile = context.getFileStreamPath(fileName)
        if (legacyFile == null || !legacyFile.exists()) {
            return
        }

        val sdkFile = File(getSdkDirectory(context), fileName)
        try {
            val legacyFileContent = readStreamAsString(FileInputStream(legacyFile))
            writeFile(sdkFile, legacyFileContent.toByteArray(StandardCharsets.UTF_8), false)
            val success = legacyFile.delete()
            if (!success) {
                RuntimeException("Unable to delete current file")
            }
        } catch (e: IOException) {
            RuntimeException("Cannot read current file")
        }
    }

    /**
     * Converts the fix's elapsed-realtime nanos to milliseconds and then to wall-clock time with
     * SdkClock, rather than using the fix's own time field. Altitude, bearing and accuracy are
     * truncated to Int, so accuracy 12.9 becomes 12. Optional fields the fix lacks keep the
     * builder's defaults.
     */
    @JvmStatic
    fun locationToGps(location: Location): GPS {
        val timestamp = SdkClock.toWallClock(location.elapsedRealtimeNanos / 1000000L)
        val builder = GPS.Builder().setTimestamp(timestamp).setAltitude(location.altitude.toInt())
            .setLatitude(location.latitude).setLongitude(location.longitude)
        if (location.hasBearing()) {
            builder.setCourse(location.bearing.toInt())
        }
        if (location.hasAccuracy()) {
            builder.setHorizontalAccuracy(location.accuracy.toInt())
        }
        if (location.hasSpeed()) {
            builder.setRawSpeed(location.speed.toDouble())
        }
        return builder.build()
    }

    /**
     * Only names the directory inside the app's private files directory; writeSdkFile creates it
     * when needed.
     */
    @JvmStatic
    fun getSdkDirectory(context: Context): File {
        return File(context.filesDir, "com.gallevo.sdk")
    }
}
