/*
 * Starts upload work in two ways: it launches a listener on the given Scheduler and asks
 * PreferentialJobScheduler for an UPLOAD job with empty input data.
 */
package com.gallevo.sdk.engine;

import android.content.Context;

import androidx.work.Data;

import com.gallevo.sdk.manager.Scheduler;
import com.gallevo.sdk.services.PreferentialJobScheduler;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.SdkClock;

import kotlinx.coroutines.Job;

public class UploadScheduler {

  public static void schedule(final Context context, final Scheduler scheduler) {
    scheduler.launch(new UploadJobListener(context));
    PreferentialJobScheduler.getInstance(context).scheduleType(PreferentialJobScheduler.JobType.UPLOAD, Data.EMPTY, true);
  }

  private static class UploadJobListener implements ValueCallback2 {
    private Context context;

    UploadJobListener(final Context context) {
      this.context = context;
    }

    @Override
    public void onValue(Object job) {
      // The launched value is cast to a coroutine Job, so any other type throws ClassCastException
      // here.
      final GallevoWorker.WorkOutcome outcome = new UploadJob(context).runJob((Job)job);
      // Only a SUCCESS outcome records the current time as the last upload job time.
      if (outcome == GallevoWorker.WorkOutcome.SUCCESS) {
        GallevoSharedPreferences.getInstance(context)
            .setLastUploadJobTimestamp(SdkClock.getCurrentTime());
      }
    }
  }
}
