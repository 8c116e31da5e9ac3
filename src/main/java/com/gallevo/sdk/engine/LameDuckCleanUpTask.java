package com.gallevo.sdk.engine;

import android.content.Context;

import androidx.work.Constraints;

import com.amazonaws.auth.BasicAWSCredentials;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.services.PreferentialJobScheduler;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.DataTypeRegistry;
import com.gallevo.sdk.utilities.PublicApiUtility;
import com.gallevo.sdk.utilities.LogFileManager;
import com.gallevo.sdk.utilities.ManifestMetadata;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import kotlinx.coroutines.Job;

/**
 * Cleans up data left behind by drivers that are no longer active.
 */
public class LameDuckCleanUpTask {
  private static final String TAG = "LameDuckCleanUpTask";

  public static final Constraints constraints =
      PreferentialJobScheduler.JobType.LAME_DUCK_WATERMARK.getConstraints();

  /**
   * Data types known to the registry. Any other type is skipped in the watermark check.
   */
  private static final EnumSet<DataType> uploadTypes = EnumSet.copyOf(DataTypeRegistry.getDataTypes());

  /**
   * Uploads pending data of each lame-duck driver and deletes its database and folder once
   * everything has been uploaded or upload is disabled.
   */
  public static GallevoWorker.WorkOutcome runCleanUpTask(final Context context,
                                              String[] driverIdLameDuckArray,
                                              final Job parentJob) {
    // Null is treated as a failure. An empty array falls through to SUCCESS.
    if (driverIdLameDuckArray == null) {
      SdkLogger.debug(TAG, "runCleanUpTask",
          "Couldn't fetch the driver id for lame duck task.");
      return GallevoWorker.WorkOutcome.FAILURE;
    }
    // Drivers are processed in order. An early return leaves the remaining ones for a later run.
    for(String driverId: driverIdLameDuckArray) {

      SdkLogger.debug(TAG, "runJob", "lameDuckCleanUpTask running");

      GallevoSharedPreferences pref = GallevoSharedPreferences.getInstance(context);

      // if the driverId is currently active, fail
      if (pref.getDriverId().equals(driverId)) {
        return GallevoWorker.WorkOutcome.FAILURE;
      }

      // construct dataStore and driver
      DataStore dataStore = DataStore.open(context, driverId);
      SdkKey sdkKey = SdkHelpers.parseSdkKey(pref.getSdkConfig().sdkKey);

      // Looks for at most one Driver record in the range 0..now. That record carries the ids
      // needed for upload.
      ArrayList<Driver> drivers = dataStore.query(//
          Driver.class, 0, SdkClock.getCurrentTime(), 1);

      SqsUploader sqsUploader = null;
      if (drivers.isEmpty()) {
        // We cant upload anything, since we have no driver point.
        SdkLogger.debug(TAG, "getUploader",
            "No driver point; skipping upload and cleaning db for: " + driverId);
      } else {
        // There is at least one driver point, use it to construct an SqsUploader.
        // Use it to upload data.
        final Driver driver = drivers.get(0);
        BasicAWSCredentials awsCredentials =
            new BasicAWSCredentials(sdkKey.awsAccessKey, sdkKey.awsSecretKey);
        sqsUploader = SqsUploader.createInstance(driver.applicationId, driverId,
            driver.userId, sdkKey, awsCredentials);
      }

      // If the upload does not succeed, the method returns before deleting, so the data is kept
      // and the run is retried.
      if (sqsUploader != null) {
        UploadJob uploadJob = new UploadJob(context, driverId, dataStore, sqsUploader);
        if (uploadJob.runJob(parentJob) != GallevoWorker.WorkOutcome.SUCCESS) {
          return GallevoWorker.WorkOutcome.RETRY;
        }
      }

      SdkConfig sdkConfig = pref.getSdkConfig();

      boolean canDeleteDataFiles = true;

      // Check if all watermarks have caught up
      if (sdkConfig.upload != null && sdkConfig.upload.enabledTypesUploadConfig != null) {
        // check if all data has been uploaded
        ClientSnapshot clientSnapshot = dataStore.getClientSnapshot();

        // current time for checking data after watermark
        long checkTo = SdkClock.getCurrentTime();

        // Construct a trip data fetcher, and check for data upload status
        TripDataFetcher tripDataFetcher = new TripDataFetcher(dataStore, sdkConfig);
        // Checks each enabled type for items newer than its watermark. Stops at the first one
        // found.
        for (DataTypeUploadConfig dc : sdkConfig.upload.enabledTypesUploadConfig) {
          DataType type = dc.dataType;
          // Checked before each type, so cancellation returns RETRY without deleting anything.
          if (parentJob.isCancelled()) {
            return GallevoWorker.WorkOutcome.RETRY;
          }
          if (!uploadTypes.contains(type) || type == DataType.ClientSnapshot) {
            // no work for unknown datatypes or client snapshot
            continue;
          }
          // watermarks was set to uploaded item. so we need to check from the next item
          long checkFrom = clientSnapshot.getUploadWatermark(type) + 1;
          List<?> data =
              tripDataFetcher.fetchData(type, checkFrom, checkTo, 1);
          if (!data.isEmpty()) {
            // A single item not yet uploaded is enough to keep the data.
            canDeleteDataFiles = false;
            break;
          }
        }
      }
      // Delete when all data has been uploaded, or when upload is disabled.
      if (canDeleteDataFiles || ManifestMetadata.isUploadDisabled(context)) {
        // Delete the database. This is a terminal state, once done it is done
        String dbName = dataStore.getDatabaseName();
        // The database is closed before it is deleted, so the file is not still open.
        dataStore.close();

        SdkLogger.debug(TAG, "runJob", "Deleting DB: " + dbName);
        if (!context.deleteDatabase(DataStore.databaseNameFor(driverId))) {
          new RuntimeException(
              "Could not delete lame-duck DB: " + dbName + " driverId: " + driverId);
        }
        File sdkDir = LogFileManager.getSdkDir(context, driverId);
        // The driver's SDK folder is removed after the database. Failure is only logged and does
        // not change the outcome.
        if (sdkDir.exists()) {
          // if not able to delete the entire directory, log it.
          if (!PublicApiUtility.deleteRecursively(sdkDir)) {
            SdkLogger.error(TAG, "runJob", "Unable to delete Driver Folder " + driverId);
          }
        }
      }
    }
    return GallevoWorker.WorkOutcome.SUCCESS;
  }
}
