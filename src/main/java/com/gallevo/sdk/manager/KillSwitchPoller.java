/*
 * Runs a periodic authentication check and tears the SDK down in three cases: a deprovisioned
 * user, a motorcycle driver whose returned config disables that feature, or an invalid SDK key
 * lasting over 20 hours. On a valid response it stores the result, clears log sinks and reconciles
 * the SDK_HEALTH job with the new health timeout. The failure-start timestamp in preferences, with
 * -1 meaning none, is the state carried between runs.
 */
package com.gallevo.sdk.manager;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoVehicleType;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.engine.SdkConfig;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.services.PreferentialJobScheduler;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.AuthStatusCode;
import com.gallevo.sdk.utilities.AuthenticateResponse;
import com.gallevo.sdk.utilities.LogLevel2;
import com.gallevo.sdk.utilities.PublicApiUtility;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import kotlinx.coroutines.Job;

public class KillSwitchPoller {

  private Context context;

  public KillSwitchPoller(Context ctx) {
    context = ctx;
  }

  public GallevoWorker.WorkOutcome checkApplication(Job job) {
    SdkLogger.debug("KillSwitchPoller", "checkApplication", "killSwitchPollerTask running",
        new Object[0]);
    GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(context);
    GallevoConfiguration gallevoConfiguration = preferences.getGallevoConfiguration();
    String androidId = PublicApiUtility.getAndroidId(context);
    GallevoWorker.WorkOutcome result;
    // A cancelled job reports FAILURE without authenticating; every other path, including teardown
    // and error statuses, reports SUCCESS.
    if (job.isCancelled()) {
      result = GallevoWorker.WorkOutcome.FAILURE;
    } else {
      AuthenticateResponse response =
          PublicApiUtility.authenticateSdk(context, gallevoConfiguration, androidId);
      AuthStatusCode status = response.authStatus;
      if (status == AuthStatusCode.INVALID_SDK_KEY) {
        long firstFailureTimestamp = preferences.getFirstAuthenticationFailureTimestamp();
        // The first rejection only records the time. 20 * 3600 * 1000 is 72,000,000 ms; with a
        // first failure at 0, another at 75,000,000 tears down, while one at 70,000,000 keeps
        // waiting.
        if (firstFailureTimestamp == -1) {
          preferences.setFirstAuthenticationFailureTimestamp(SdkClock.getCurrentTime());
        } else if (SdkClock.getCurrentTime() - firstFailureTimestamp > 20 * 3600 * 1000) {
          SdkLogger.debug("KillSwitchPoller", "checkApplication",
              "Tearing down SDK because of consecutive unauthorized attempt.", new Object[0]);
          GallevoImpl2.teardown(context, null);
        }
      } else if (status == AuthStatusCode.USER_DEPROVISIONED) {
        SdkLogger.debug("KillSwitchPoller", "checkApplication",
            "Tearing down SDK because the user is deprovisioned.", new Object[0]);
        GallevoImpl2.teardown(context, null);
      } else if (status != AuthStatusCode.OK) {
        SdkLogger.debug("KillSwitchPoller", "checkApplication",
            status + " error checking application validity", new Object[0]);
      } else if (!SdkHelpers.isMotorcycleFeatureEnabled(SdkHelpers.parseSdkConfig(response.sdkConfig))
          && gallevoConfiguration.getDriverAttributes()
              .getVehicleType() == GallevoVehicleType.MOTORCYCLE) {
        SdkLogger.debug("KillSwitchPoller", "checkApplication",
            "Tearing down SDK because the motorcycle feature is disabled", new Object[0]);
        GallevoImpl2.teardown(context, null);
      } else {
        SdkLogger.debug("KillSwitchPoller", "checkApplication", "Application is still valid.",
            new Object[0]);
        // A valid response resets the invalid-key window.
        preferences.setFirstAuthenticationFailureTimestamp(-1);
        // The stored config is read before onAuthenticationResult so its health timeout can be
        // compared with the new one.
        SdkConfig oldSdkConfig = GallevoSharedPreferences.getInstance(context).getSdkConfig();
        SdkConfig newSdkConfig = SdkHelpers.parseSdkConfig(response.sdkConfig);
        SdkUtils.checkWorkerThread();
        GallevoSharedPreferences.getInstance(context).onAuthenticationResult(response);
        // Clears the sink of every log level.
        for (LogLevel2 logLevel : LogLevel2.values()) {
          logLevel.setSink(null);
        }
        Integer oldHealthTimeoutSeconds = SdkHelpers.getTimeoutSeconds(oldSdkConfig);
        Integer newHealthTimeoutSeconds = SdkHelpers.getTimeoutSeconds(newSdkConfig);
        PreferentialJobScheduler scheduler = PreferentialJobScheduler.getInstance(context);
        // Old then new timeout: set then absent cancels the job; two different values, or absent
        // then set, schedule it; equal values or both absent leave it untouched.
        if (oldHealthTimeoutSeconds != null) {
          if (newHealthTimeoutSeconds == null) {
            scheduler.cancelType(PreferentialJobScheduler.JobType.SDK_HEALTH);
          } else if (!oldHealthTimeoutSeconds.equals(newHealthTimeoutSeconds)) {
            scheduler.scheduleType(PreferentialJobScheduler.JobType.SDK_HEALTH, null, false);
          }
        } else if (newHealthTimeoutSeconds != null) {
          scheduler.scheduleType(PreferentialJobScheduler.JobType.SDK_HEALTH, null, false);
        }
      }
      result = GallevoWorker.WorkOutcome.SUCCESS;
    }
    return result;
  }
}
