/*
 * Catches up on background jobs that have gone too long without a recorded run. runPendingJobs
 * walks every PreferentialJobScheduler.JobType and asks shouldRunJob whether that type is due,
 * judged by its last-run timestamp in GallevoSharedPreferences. It hands each due type to the
 * Scheduler as a JobCallback. When the scheduler calls back with a Job, the callback runs that
 * type's task and stores the current time as its last run only on a SUCCESS outcome, which the
 * next check then reads.
 */
package com.gallevo.sdk.services;

import android.content.Context;

import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.engine.CleanUpTask;
import com.gallevo.sdk.engine.DataStore;
import com.gallevo.sdk.engine.LameDuckCleanUpTask;
import com.gallevo.sdk.engine.ResetConnectionsTask;
import com.gallevo.sdk.engine.UploadJob;
import com.gallevo.sdk.engine.ValueCallback2;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.manager.KillSwitchPoller;
import com.gallevo.sdk.manager.Scheduler;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.Job;

// Only run a job if
// 1. It has never been run ever
// 2. It has not run for longer than twice its deadline
public class LongPendingJobTask {
    /**
     * Stored as the application context, which outlives any activity passed in.
     */
    private Context context;
    public LongPendingJobTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public void runPendingJobs() {
        SdkLogger.debug("LongPendingJobTask", "run", "Running long pending jobs");

        GallevoImpl2 gallevo = GallevoImpl2.getInstance(context);
        // Without an SDK instance there are no preferences or stores to consult, so nothing is
        // run.
        if(gallevo == null) return;
        GallevoSharedPreferences preferences = gallevo.getPreferences();
        Scheduler scheduler = gallevo.getDriveSessionManager();
        DataStore dataStore = gallevo.getDataSink();

        // The driver's trip ids are used twice: LAME_DUCK_WATERMARK is due only when the list is
        // non-empty, and the same list goes to every callback, where the lame-duck cleanup
        // receives it as its active trips.
        List<String> lastUploadedTrip = gallevo.getTripIds(preferences.getDriverId());

        for (PreferentialJobScheduler.JobType jobType : PreferentialJobScheduler.JobType.values()) {
            if (shouldRunJob(jobType, lastUploadedTrip, preferences, dataStore)) {
                // launch is called once per due type; the task itself runs in JobCallback.onValue
                // when the scheduler supplies a Job.
                scheduler.launch(new JobCallback(context, jobType, dataStore, lastUploadedTrip, preferences));
            }
        }
    }

    /**
     * Most cases compare a stored timestamp with the type's deadline through isOverdue;
     * LAME_DUCK_WATERMARK and the not-overdue branch of UPLOAD use their own tests.
     */
    private boolean shouldRunJob(
            PreferentialJobScheduler.JobType jobType,
            List<String> allTripIds,
            GallevoSharedPreferences preferences,
            DataStore dataStore
    ) {
        switch (jobType) {
            case SDK_HEALTH: {
                // SDK_HEALTH has no interval when the SDK config gives no timeout; isOverdue would
                // then compare against a negative threshold and nearly always report it overdue,
                // so it is excluded up front.
                if (jobType.getIntervalSeconds(context) == PreferentialJobScheduler.NOT_APPLICABLE) {
                    return false;
                }
                return isOverdue(
                        preferences.getLastSdkHealthTimestamp(),
                        PreferentialJobScheduler.JobType.SDK_HEALTH
                );
            }
            case RESET_CONNECTIONS: {
                return isOverdue(
                        preferences.getLastResetConnectionsTimestamp(),
                        PreferentialJobScheduler.JobType.RESET_CONNECTIONS
                );
            }
            case KILL_SWITCH_POLLER: {
                return isOverdue(
                        preferences.getLastAuthenticationSuccessTimestamp(),
                        PreferentialJobScheduler.JobType.KILL_SWITCH_POLLER
                );
            }
            case LAME_DUCK_WATERMARK: {
                // A stored timestamp below 1 means the lame-duck job has never succeeded; once it
                // has, this check never makes it due again, however long ago that was.
                boolean firstRun = preferences.getLastLameDuckWatermarkTimestamp() < 1;
                boolean hasActiveTrips = allTripIds != null && allTripIds.size() > 0;
                return firstRun && hasActiveTrips;
            }
            case CLEANUP: {
                return isOverdue(
                        preferences.getLastCleanupJobTimestamp(),
                        PreferentialJobScheduler.JobType.CLEANUP
                );
            }
            case UPLOAD: {
                boolean lastRunOverdue = isOverdue(
                        preferences.getLastUploadJobTimestamp(),
                        PreferentialJobScheduler.JobType.UPLOAD
                );
                // Even when the last upload is recent, a trip newer than the client snapshot's
                // trip watermark still makes the upload due.
                if (!lastRunOverdue) {
                    // lastRun is not due
                    // check if any pending trips are available to be uploaded
                    ArrayList<Trip> pendingTrips = dataStore.query(
                            Trip.class,
                            0L,
                            SdkClock.getCurrentTime(),
                            1,
                            DataStore.SortOrder.DESC
                    );
                    // With no stored trip there is nothing to upload. Example: a watermark of 5000
                    // and a newest trip timestamp of 7000 give true, while equal values give
                    // false.
                    if (pendingTrips.size() < 1) {
                        return false;
                    } else {
                        return dataStore.getClientSnapshot().tripWatermark < pendingTrips.get(0).timestamp;
                    }
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Overdue means the elapsed time exceeds twice the deadline, that is four times the interval,
     * in milliseconds. Example for UPLOAD: interval 3600 s and deadline 7200 s give a threshold of
     * 14,400,000 ms, so a job last run 3 hours ago is not overdue and one last run 5 hours ago is.
     */
    private boolean isOverdue(long lastRunTimestamp, PreferentialJobScheduler.JobType jobType) {
        long currentTime = SdkClock.getCurrentTime();
        long last_run_threshold = jobType.getDeadlineSeconds(context) * 2 * 1000;
        return (currentTime - lastRunTimestamp) > last_run_threshold;
    }

    /**
     * Carries everything one due type needs, so the task can run without going back to
     * GallevoImpl2; tags holds the trip id list from runPendingJobs.
     */
    private class JobCallback implements ValueCallback2 {
        private PreferentialJobScheduler.JobType jobType;
        private DataStore dataStore;
        private List<String> tags;
        private GallevoSharedPreferences prefs;
        private Context context;

        JobCallback(
                Context context,
                PreferentialJobScheduler.JobType jobType,
                DataStore dataStore,
                List<String> tags,
                GallevoSharedPreferences prefs
        ) {
            this.context = context;
            this.jobType = jobType;
            this.dataStore = dataStore;
            this.tags = tags;
            this.prefs = prefs;
        }

        /**
         * The scheduler's value is cast to a kotlinx Job and handed to the task. A failed run
         * records nothing, so the type stays overdue and is chosen again on the next
         * runPendingJobs.
         */
        @Override
        public void onValue(Object job) {
            switch (jobType) {
                case UPLOAD: {
                    GallevoWorker.WorkOutcome outcome = new UploadJob(context).runJob((Job) job);
                    if (outcome == GallevoWorker.WorkOutcome.SUCCESS) {
                        prefs.setLastUploadJobTimestamp(SdkClock.getCurrentTime());
                    }
                    break;
                }
                case CLEANUP: {
                    GallevoWorker.WorkOutcome outcome = new CleanUpTask(context, dataStore).runCleanUp((Job) job);
                    if (outcome == GallevoWorker.WorkOutcome.SUCCESS) {
                        prefs.setLastCleanupJobTimestamp(SdkClock.getCurrentTime());
                    }
                    break;
                }
                case LAME_DUCK_WATERMARK: {
                    String[] activeTrips = new String[tags.size()];
                    activeTrips = tags.toArray(activeTrips);
                    GallevoWorker.WorkOutcome outcome = LameDuckCleanUpTask.runCleanUpTask(context, activeTrips, (Job) job);
                    if (outcome == GallevoWorker.WorkOutcome.SUCCESS) {
                        prefs.setLastLameDuckWatermarkTimestamp(SdkClock.getCurrentTime());
                    }
                    break;
                }
                case KILL_SWITCH_POLLER: {
                    // run kill switch poller
                    GallevoWorker.WorkOutcome outcome = new KillSwitchPoller(context).checkApplication((Job) job);
                    if (outcome == GallevoWorker.WorkOutcome.SUCCESS) {
                        prefs.setLastKillSwitchPollerTimestamp(SdkClock.getCurrentTime());
                    }
                    break;
                }
                case RESET_CONNECTIONS: {
                    // run reset connection
                    GallevoWorker.WorkOutcome outcome = new ResetConnectionsTask(context).runJob((Job) job);
                    if (outcome == GallevoWorker.WorkOutcome.SUCCESS) {
                        prefs.setLastResetConnectionsTimestamp(SdkClock.getCurrentTime());
                    }
                    break;
                }
                case SDK_HEALTH: {
                    // run health check
                    GallevoWorker.WorkOutcome outcome = new SdkHealthTask(context, dataStore).runJob((Job) job);
                    if (outcome == GallevoWorker.WorkOutcome.SUCCESS) {
                        prefs.setLastSdkHealthTimestamp(SdkClock.getCurrentTime());
                    }
                    break;
                }
            }
        }
    }
}
