/*
 * Collects SDK debug data and sends it to the backend in three parts that run at the same time:
 * each entry of the sdk directory under filesDir, zipped first; the shared_prefs files with the
 * SDK prefix; and the databases with the SDK prefix. startUpload sends a service command, runs the
 * three uploads as async children of one launch in UploadScope, and combines their Boolean results
 * in a fixed order. When that launch completes, whatever the outcome, reportResult posts a success
 * or an error to the optional callback and sends a second service command. Each upload method
 * checks its inputs first and stops sending after its first failed file.
 */
package com.gallevo.sdk.utilities

import android.content.Context
import android.os.Handler
import com.gallevo.sdk.GallevoConfiguration
import com.gallevo.sdk.GallevoErrorCode
import com.gallevo.sdk.GallevoNotificationContainer
import com.gallevo.sdk.GallevoOperationCallback
import com.gallevo.sdk.GallevoOperationResult
import com.gallevo.sdk.services.ServiceController
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * This class allows the client SDK to upload files (used for debugging) such as the sdk
 * directory's logs, the SDK's shared preferences and its databases to the backend.
 */
internal open class FileUploaderTask(
    context: Context,
    private val configuration: GallevoConfiguration,
    private val notificationContainer: GallevoNotificationContainer,
    private val operationCallback: GallevoOperationCallback?
) {

  /**
   * Callback results are posted through this handler, not delivered on the IO thread that finished
   * the upload.
   */
  private val handler: Handler = PublicApiUtility.createMainHandler()
  /**
   * The application context is held so that the running coroutine does not keep the caller's
   * context, such as an Activity, referenced.
   */
  private val appContext = context.applicationContext
  /**
   * The handler is registered under CoroutineExceptionHandler's key, so the scope uses it for
   * exceptions that escape the launched coroutine.
   */
  private val scope = UploadScope(LoggingExceptionHandler(CoroutineExceptionHandler))

  companion object {
    private const val TAG = "FileUploaderTask"
    private val charsetName = StandardCharsets.UTF_8.name()
  }

  fun startUpload() {
    var result = false
    // Sent before any work starts; reportResult sends a second command once the launch has
    // completed.
    ServiceController.sendServiceCommand(appContext, 1, notificationContainer)

    // The three uploads are children of this launch. The launch, and so invokeOnCompletion,
    // finishes only after all of them have ended, even when an early failure returns without
    // awaiting the rest.
    scope.launch {
      // Without a network no upload is started and the result stays false.
      if (!SdkUtils.isNetworkConnected(appContext)) {
        result = false
        return@launch
      }
      // All three start at once on the IO dispatcher but are awaited in a fixed order, so a failed
      // shared-preferences upload decides the result even if the others succeed.
      val uploadSharedPrefs = async { uploadSharedPreferences(appContext, configuration) }
      val uploadLogFiles = async { uploadLogs(appContext, configuration) }
      val uploadCentralDataStore = async { uploadCentralDatastore(appContext, configuration) }
      if (!uploadSharedPrefs.await()) {
        result = false
        return@launch
      }
      if (!uploadLogFiles.await()) {
        result = false
        return@launch
      }
      // The result becomes true only here, when shared preferences and logs succeeded and the
      // database upload also returns true. If any child throws, the launch fails, the exception
      // goes to the scope's handler, and false is reported.
      result = uploadCentralDataStore.await()
    }.invokeOnCompletion {
      // Report the status to user through the callback for upload call.
      reportResult(result)
    }
  }

  /**
   * Zips each entry of the sdk directory and uploads it to the backend.
   *
   * @param context application context
   * @param configuration SDK's configuration
   * @return true if log files were successfully uploaded, false otherwise
   */
  open fun uploadLogs(context: Context?, configuration: GallevoConfiguration?): Boolean {
    // A missing context, configuration or sdkKey fails this part before any file is touched.
    if (context == null || configuration == null) return false
    if (URLEncoder.encode(configuration.driverId, StandardCharsets.UTF_8.name()) == null) return false
    if (configuration.sdkKey == null) return false

    var allFilesUploaded = true
    SdkLogger.debug(TAG, "uploadLogAsZip", "Uploading Logs File")
    SdkUtils.reportDetectorEvents()
    val rootDirectory = File(context.filesDir, "com.gallevo.sdk")
    // listFiles is a snapshot taken before zipping, so the zips created below in the same
    // directory are not picked up by this loop. A missing or unreadable directory counts as
    // success.
    val files = rootDirectory.listFiles() ?: return true

    for (file in files) {
      val zipFileName = file.name + ".zip"
      try {
        val filePath = rootDirectory.path
        val fileName = file.name
        // Each entry is zipped next to itself, e.g. "logs" becomes "com.gallevo.sdk/logs.zip",
        // and that zip is deleted after the attempt.
        val zipFile = File("$filePath", zipFileName)
        val fileOutputStream = FileOutputStream(zipFile)
        val zipStream = ZipOutputStream(fileOutputStream)

        // Add log file to a zipfile
        addToZip(filePath, fileName, zipStream)

        // Closing writes the end of the zip, which has to be done before the file is read for
        // upload.
        zipStream.flush()
        zipStream.close()

        // With driverId "a b" and entry "logs", the path is "/v1/upload_file/a+b/logs.zip",
        // because URLEncoder turns spaces into plus signs.
        val apiPath =
            String.format(
                Locale.US,
                "/v1/upload_file/%s/%s",
                URLEncoder.encode(configuration.driverId, charsetName),
                zipFileName)
        val uploadFile = File("${rootDirectory.path}", zipFileName)
        // After the first failure the && skips the upload. Later entries are still zipped and
        // deleted but not sent, and the method returns false.
        if (allFilesUploaded &&
            HttpHelper.uploadFile(
                context,
                uploadFile,
                apiPath,
                configuration.sdkKey,
                configuration.driverId,
                configuration.region)) {
          allFilesUploaded = true
        } else {
          allFilesUploaded = false
        }
        uploadFile.delete()
      } catch (e: Exception) {
        SdkLogger.debug(TAG, "uploadLogAsZip", "Error uploading log files: " + e.message)
        allFilesUploaded = false
      }
    }
    if (allFilesUploaded) {
      SdkLogger.debug(TAG, "uploadLogAsZip", "Uploaded Log Files successfully")
    }
    return allFilesUploaded
  }

  /**
   * Uploads the SDK's sharedPreferences files to the backend.
   *
   * @param context application context
   * @param configuration SDK's configuration
   * @return true if sharedPreferences files were successfully uploaded, false otherwise
   */
  open fun uploadSharedPreferences(
      context: Context?,
      configuration: GallevoConfiguration?
  ): Boolean {
    if (context == null || configuration == null) return false
    if (URLEncoder.encode(configuration.driverId, charsetName) == null) return false
    if (configuration.sdkKey == null) return false

    var allFilesUploaded = true
    SdkLogger.debug(TAG, "uploadSharedPreferences", "Uploading sharedPreferences File")

    // Compute path for shared_prefs
    val rootDir =
        context.filesDir.parent
            ?: run {
              SdkLogger.debug(
                  TAG,
                  "uploadSharedPreferences",
                  "Path of the parent directory of shared_prefs is null, returning true",
              )
              return true
            }

    // For a filesDir of "/data/data/app/files" the parent gives "/data/data/app/shared_prefs". If
    // that is not a directory, nothing is sent and the result is true.
    val sharedPrefsDir = File("$rootDir/shared_prefs")
    if (sharedPrefsDir.isDirectory) {
      val files = sharedPrefsDir.listFiles() ?: return true
      for (file in files) {
        val fileName = file.name
        // Only preference files whose names start with the SDK prefix are sent, unzipped, as they
        // are on disk.
        if (fileName.startsWith("com.gallevo.sdk._prefs")) {
          val apiPath =
              String.format(
                  Locale.US,
                  "/v1/upload_file/%s/%s",
                  URLEncoder.encode(configuration.driverId, charsetName),
                  file.name)
          // Same short-circuit as in uploadLogs: after one failed file the remaining ones are
          // skipped and the result is false.
          if (allFilesUploaded &&
              HttpHelper.uploadFile(
                  context,
                  file,
                  apiPath,
                  configuration.sdkKey,
                  configuration.driverId,
                  configuration.region)) {
            allFilesUploaded = true
          } else {
            allFilesUploaded = false
          }
        }
      }
    }
    if (allFilesUploaded) {
      SdkLogger.debug(
          TAG, "uploadSharedPreferences", "Uploaded sharedPreferences File successfully")
    }
    return allFilesUploaded
  }

  /**
   * Called from startUpload's completion handler on whichever thread completed the launch. The
   * callback itself runs through handler, and the error message is the same whatever made the
   * upload fail.
   */
  fun reportResult(result: Boolean) {
    operationCallback?.let {
      val operationResult =
          if (result) {
            GallevoOperationResult.createSuccess()
          } else {
            GallevoOperationResult.createError(
                GallevoErrorCode.GALLEVO_DEBUG_UPLOAD_ERROR,
                "Cannot upload GallevoData on device as network connectivity is unavailable or is flaky. Gallevo  requires network connectivity. Try again after connecting the device to a reliable network.",
            )
          }
      handler.post { it.onCompletion(operationResult) }
    }
    // Sent whether or not a callback was given.
    ServiceController.sendServiceCommand(appContext, 2, notificationContainer)
  }

  /**
   * Uploads, one by one and without zipping, each database whose name starts with the SDK prefix,
   * turning each name into its full path with getDatabasePath. An empty database list gives true.
   */
  open fun uploadCentralDatastore(
      context: Context?,
      configuration: GallevoConfiguration?
  ): Boolean {
    if (context == null || configuration == null) return false
    if (URLEncoder.encode(configuration.driverId, charsetName) == null) return false
    if (configuration.sdkKey == null) return false

    var allFilesUploaded = true
    SdkLogger.debug(
        TAG, "uploadCentralDatastore", "Uploading CentralDatastore File")

    for (fileName in context.databaseList()) {
      if (fileName.startsWith("com.gallevo.sdk.db.")) {
        val file = context.getDatabasePath(fileName)
        val apiPath =
            String.format(
                Locale.US,
                "/v1/upload_file/%s/%s",
                URLEncoder.encode(configuration.driverId, charsetName),
                fileName)
        // After one failed upload the && skips the remaining databases, so the result stays false.
        if (allFilesUploaded &&
            HttpHelper.uploadFile(
                context,
                file,
                apiPath,
                configuration.sdkKey,
                configuration.driverId,
                configuration.region)) {
          allFilesUploaded = true
        } else {
          allFilesUploaded = false
        }
      }
    }
    if (allFilesUploaded) {
      SdkLogger.debug(
          TAG,
          "uploadCentralDatastore",
          "Uploaded CentralDatastore File successfully")
    }
    return allFilesUploaded
  }

  /**
   * Writes a file, or every file under a directory recursively, into zipStream. Each entry is
   * named by its full path: filePath "/x/com.gallevo.sdk" and name "logs" holding "a.txt" give the
   * entry "/x/com.gallevo.sdk/logs/a.txt". Directories add no entry of their own, so an empty
   * directory leaves nothing in the zip.
   */
  @Throws(IOException::class)
  private fun addToZip(filePath: String, fileName: String, zipStream: ZipOutputStream) {
    val file = File(filePath, fileName)

    if (file.isDirectory) {
      // list returns null when the directory cannot be read. An empty directory gives an empty
      // array, and the loop below does nothing.
      val dirFiles = file.list()
      if (dirFiles == null) {
        SdkLogger.debug(TAG, "addDirectoryToZip", file.name + " is empty, returning.")
        return
      }
      for (insideFileName in dirFiles) {
        addToZip(filePath + File.separator + fileName, insideFileName, zipStream)
      }
    } else {
      val buf = ByteArray(1024)
      // putNextEntry closes any previous entry, so entries follow one another without an explicit
      // closeEntry. The use block closes only the input stream, not zipStream.
      FileInputStream(file).use { fileInputStream ->
        zipStream.putNextEntry(ZipEntry(filePath + File.separator + file.name))

        // Copies in 1024-byte chunks until read returns -1 at the end of the file.
        var len = fileInputStream.read(buf)
        while (len > 0) {
          zipStream.write(buf, 0, len)
          len = fileInputStream.read(buf)
        }
      }
    }
  }
}
