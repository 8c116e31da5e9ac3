/*
 * Schedules the SDK's recurring background work with WorkManager, as two periodic requests per job
 * type. Each JobType has preferred constraints for the request tagged gallevo_<TYPE>, which
 * repeats every interval, and looser required constraints for the request tagged
 * gallevo_required_<TYPE>, which repeats every deadline (twice the interval), so the job can still
 * run when the preferred conditions are not met. scheduleType sets up both requests with delays
 * based on the stored last-run time, and rescheduleFromTag records a run and re-enqueues them.
 * cancelType and cancelAll remove the requests and mark the type in activeTypes, which makes a
 * pending reschedule do nothing until scheduleType is called again.
 */
package com.gallevo.sdk.services;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

public class PreferentialJobScheduler {

    private Context context;
    /**
     * The first Constraints are the preferred set for the interval-driven request, the second the
     * fallback set for the deadline-driven one. Example: UPLOAD prefers an unmetered network but
     * its fallback accepts any connected network; CLEANUP prefers an idle, charging device and its
     * fallback has no requirement.
     */
    public enum JobType {
        UPLOAD(
                // constraints
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build(),

                // required constraints
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
        ),
        CLEANUP(
                // constraints
                new Constraints.Builder()
                        .setRequiresDeviceIdle(true)
                        .setRequiresCharging(true)
                        .build(),
                // required constraints
                new Constraints.Builder().build()
        ),
        LAME_DUCK_WATERMARK(
                // constraints
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build(),
                // required constraints
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
        ),
        KILL_SWITCH_POLLER(
                // constraints
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build(),
                // required constraints
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
        ),
        RESET_CONNECTIONS(
                // constraints
                new Constraints.Builder()
                        .build(),
                // required constraints
                new Constraints.Builder()
                        .build()
        ),
        SDK_HEALTH(
                // constraints
                new Constraints.Builder()
                        .build(),
                // required constraints
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
        );

        final Constraints constraints;
        final Constraints requiredConstraints;

        JobType(Constraints constraints, Constraints requiredConstraints) {
            this.constraints = constraints;
            this.requiredConstraints = requiredConstraints;
        }

        /**
         * Tag and unique work name of the preferred request, for example gallevo_UPLOAD;
         * rescheduleFromTag parses it back to the type.
         */
        public String getTag() {
            return "gallevo_" + this.name();
        }

        public String getRequiredTag() {
            return "gallevo_required_" + this.name();
        }

        /**
         * Fixed intervals in seconds: 900 is 15 minutes, 3600 an hour, 86400 a day. SDK_HEALTH
         * takes its interval from the timeout in the stored SDK config and is NOT_APPLICABLE when
         * there is none, which makes schedulePeriodic reject both of its requests.
         */
        public int getIntervalSeconds(Context context) {
            switch(this) {
                case UPLOAD:
                    return 3600;
                case CLEANUP:
                    return 86400;
                case LAME_DUCK_WATERMARK:
                    return 3600;
                case KILL_SWITCH_POLLER:
                    return 86400;
                case RESET_CONNECTIONS:
                    return 900;
                case SDK_HEALTH: {
                    Integer timeoutSeconds = SdkHelpers.getTimeoutSeconds(
                            GallevoSharedPreferences.getInstance(context).getSdkConfig());
                    if (timeoutSeconds != null) {
                        return timeoutSeconds;
                    }
                    return NOT_APPLICABLE;
                }
                default:
                    return NOT_APPLICABLE;
            }
        }

        /**
         * For SDK_HEALTH without a timeout this gives -2, since NOT_APPLICABLE is doubled too.
         */
        public int getDeadlineSeconds(Context context) {
            return getIntervalSeconds(context) * 2;
        }

        /*
        * Returns a copy of the required constraints.
        * */
        public Constraints getConstraints() {
            return new Constraints(requiredConstraints);
        }
    }

    /**
     * Sentinel interval meaning the type has no schedule; schedulePeriodic refuses any period that
     * is zero or negative.
     */
    public static final int NOT_APPLICABLE = -1;

    /**
     * Types whose work was cancelled; a pending reschedule of such a type is skipped.
     */
    private EnumSet<JobType> activeTypes;
    /**
     * Resolved lazily by getWorkManager; stays null while WorkManager is not initialized.
     */
    private WorkManager workManager;
    private final GallevoSharedPreferences prefs;

    private static PreferentialJobScheduler instance = null;

    private PreferentialJobScheduler(Context context, GallevoSharedPreferences prefs) {
        activeTypes = EnumSet.noneOf(JobType.class);
        this.context = context;
        this.prefs = prefs;
    }

    /**
     * Accepts either form of tag. A tag without a gallevo_ prefix, or one naming no JobType, is
     * ignored, because valueOf throws IllegalArgumentException and jobType stays null.
     */
    void rescheduleFromTag(String tag, final Data data) {
        JobType jobType = null;
        try {
            // The "gallevo_required_" prefix must be tested first, because it also starts with
            // "gallevo_".
            if (tag.startsWith("gallevo_required_")) {
                jobType = JobType.valueOf(tag.substring("gallevo_required_".length()));
            } else if (tag.startsWith("gallevo_")) {
                jobType = JobType.valueOf(tag.substring("gallevo_".length()));
            }
        } catch (IllegalArgumentException e) {
            // Unknown job type
        }

        if (jobType == null) {
            return;
        }

        // update last run time
        switch (jobType) {
            // Each stamp is written whether or not the reschedule below happens, so the overdue
            // and delay checks that read these timestamps count from this moment.
            case SDK_HEALTH: {
                prefs.setLastSdkHealthTimestamp(SdkClock.getCurrentTime());
                break;
            }
            case UPLOAD: {
                prefs.setLastUploadJobTimestamp(SdkClock.getCurrentTime());
                break;
            }
            case CLEANUP: {
                prefs.setLastCleanupJobTimestamp(SdkClock.getCurrentTime());
                break;
            }
            case LAME_DUCK_WATERMARK: {
                prefs.setLastLameDuckWatermarkTimestamp(SdkClock.getCurrentTime());
                break;
            }
            case KILL_SWITCH_POLLER: {
                prefs.setLastKillSwitchPollerTimestamp(SdkClock.getCurrentTime());
                break;
            }
            case RESET_CONNECTIONS: {
                prefs.setLastResetConnectionsTimestamp(SdkClock.getCurrentTime());
                break;
            }
        }

        final JobType type = jobType;
        // The reschedule is posted through TaskRunner instead of being done inline, and
        // activeTypes is checked when it runs, so a cancel issued before then wins.
        TaskRunner.post(context, new Runnable() {
            @Override
            public void run() {
                // Check if work of this type was cancelled in the meantime
                if (activeTypes.contains(type)) {
                    // Work cancelled so no need to do anything
                    return;
                }

                // A missing flag counts as recurring; one-time work carries false from
                // buildInputData and is not re-enqueued. Both requests get an initial delay equal
                // to their period, so with REPLACE the cycle restarts from now: for UPLOAD the
                // preferred request next runs in 3600 s and the fallback in 7200 s.
                boolean isRecurring = data.getBoolean("is_recurring_key", true);
                if (isRecurring) {
                    schedulePeriodic(type.getTag(), type.constraints, data, type.getIntervalSeconds(context), type.getIntervalSeconds(context));
                    schedulePeriodic(type.getRequiredTag(), type.requiredConstraints, data, type.getDeadlineSeconds(context), type.getDeadlineSeconds(context));
                }
            }
        });
    }

    /**
     * Logs and returns null if WorkManager.getInstance throws IllegalStateException because
     * WorkManager is not initialized. The field stays null, so the next call tries again, and
     * every caller skips its work on null.
     */
    private WorkManager getWorkManager() {
        if(workManager == null) {
            try {
                workManager = WorkManager.getInstance(context);
            } catch(IllegalStateException e) {
                SdkLogger.error("PreferentialJobScheduler", "getWorkManager", "Work manager instance not yet initialized.");
            }
        }
        return workManager;
    }

    /**
     * Synchronized on the class so that concurrent first calls build only one instance; later
     * calls ignore their context argument.
     */
    public synchronized static PreferentialJobScheduler getInstance(Context context) {
        if(instance == null) {
            Context applicationContext = context.getApplicationContext();
            GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(applicationContext);
            instance = new PreferentialJobScheduler(applicationContext, prefs);
        }
        return instance;
    }

    public void cancelByTag(String tag) {
        if (getWorkManager() != null) {
            getWorkManager().cancelAllWorkByTag(tag);
        }
    }

    /**
     * Cancels both tags of every type and marks each type in activeTypes, but only when
     * WorkManager is available; otherwise nothing is cancelled or marked.
     */
    public void cancelAll() {
        for (JobType jobType : JobType.values()) {
            WorkManager workManager = getWorkManager();
            if (workManager != null) {
                workManager.cancelAllWorkByTag(jobType.getRequiredTag());
                workManager.cancelAllWorkByTag(jobType.getTag());
                activeTypes.add(jobType);
            }
        }
    }

    /**
     * Marking the type in activeTypes makes a reschedule already posted by rescheduleFromTag do
     * nothing; scheduleType clears the mark.
     */
    public void cancelType(JobType jobType) {
        WorkManager workManager = getWorkManager();
        if (workManager != null) {
            workManager.cancelAllWorkByTag(jobType.getRequiredTag());
            workManager.cancelAllWorkByTag(jobType.getTag());
            activeTypes.add(jobType);
        }
    }

    /**
     * The tag is also the unique work name, and REPLACE drops any pending request with that name.
     * The input data marks the work as not recurring, so rescheduleFromTag, given this data, does
     * not enqueue periodic work.
     */
    public void scheduleOneTime(String workTag, int initialDelaySeconds, Constraints constraints, Data data) {
        WorkManager workManager = getWorkManager();
        if (workManager != null) {
            SdkLogger.debug("PreferentialJobScheduler", "scheduleOneTimeWorkJob", "Scheduling one time work with tag: " + workTag);
            Data finalData = buildInputData(data, initialDelaySeconds, false);
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GallevoWorker.class)
                    .addTag(workTag)
                    .setConstraints(constraints)
                    .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)
                    .setInputData(finalData)
                    .build();
            workManager.beginUniqueWork(workTag, ExistingWorkPolicy.REPLACE, request).enqueue();
        }
    }

    /**
     * A period of zero or less is logged and dropped, for example SDK_HEALTH with no configured
     * timeout (interval -1 s, deadline -2 s). REPLACE swaps any existing periodic work of the same
     * name for the new request.
     */
    private void schedulePeriodic(String workTag, Constraints constraints, Data data, int initialDelaySeconds, long periodSeconds) {
        WorkManager workManager = getWorkManager();
        if (workManager != null) {
            if (periodSeconds <= 0) {
                SdkLogger.debug("PreferentialJobScheduler", "schedulePeriodicWork", "Invalid period of %d given for work with tag: %s", periodSeconds, workTag);
                return;
            }
            SdkLogger.debug("PreferentialJobScheduler", "schedulePeriodicWork", "Scheduling periodic work with tag: " + workTag);
            Data finalData = buildInputData(data, initialDelaySeconds, true);
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(GallevoWorker.class, periodSeconds, TimeUnit.SECONDS)
                    .addTag(workTag)
                    .setConstraints(constraints)
                    .setInputData(finalData)
                    .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)
                    .build();
            workManager.enqueueUniquePeriodicWork(workTag, ExistingPeriodicWorkPolicy.REPLACE, request);
        }
    }

    /**
     * Without isImmediate, the delay is whatever remains of the interval since the stored last
     * run, clamped to 0..interval. Example for UPLOAD (interval 3600): a last run 1000 s ago gives
     * 2600, so the preferred request starts in 2600 s and the fallback in 2600 + 3600 = 6200 s,
     * repeating every 7200 s. With no time left or isImmediate set, the delay is 0: the fallback
     * starts at once and the preferred request waits a full interval. The type is then removed
     * from activeTypes, which re-enables reschedules.
     */
    public void scheduleType(JobType jobType, Data data, boolean isImmediate) {
        int initialDelaySeconds = 0;
        if (!isImmediate) {
            long lastRunTime;
            // Determine time when last job of this type ran.
            switch (jobType) {
                case UPLOAD:
                    lastRunTime = prefs.getLastUploadJobTimestamp();
                    break;
                case CLEANUP:
                    lastRunTime = prefs.getLastCleanupJobTimestamp();
                    break;
                case LAME_DUCK_WATERMARK:
                    lastRunTime = prefs.getLastLameDuckWatermarkTimestamp();
                    break;
                case RESET_CONNECTIONS:
                    lastRunTime = prefs.getLastResetConnectionsTimestamp();
                    break;
                case KILL_SWITCH_POLLER:
                    lastRunTime = prefs.getLastAuthenticationSuccessTimestamp();
                    break;
                case SDK_HEALTH:
                    lastRunTime = prefs.getLastSdkHealthTimestamp();
                    break;
                default:
                    lastRunTime = -1;
            }

            long currentTime = SdkClock.getCurrentTime();
            // Timestamps are in milliseconds, so dividing by 1000 gives seconds to compare with
            // the interval.
            long timeSinceLastRun = (currentTime - lastRunTime) / 1000;
            initialDelaySeconds = (jobType.getIntervalSeconds(context) - (int) timeSinceLastRun);

            if (initialDelaySeconds > 0) {
                // A last-run time in the future makes the elapsed time negative and the delay
                // larger than the interval; min caps it at one interval.
                initialDelaySeconds = Math.min(jobType.getIntervalSeconds(context), initialDelaySeconds);
            } else {
                initialDelaySeconds = 0;
            }
        }

        int normalInitialDelay = initialDelaySeconds == 0
                ? jobType.getIntervalSeconds(context)
                : initialDelaySeconds;
        int requiredInitialDelay = initialDelaySeconds == 0
                ? 0
                : (initialDelaySeconds + jobType.getIntervalSeconds(context));
        schedulePeriodic(jobType.getRequiredTag(), jobType.requiredConstraints, data, requiredInitialDelay, jobType.getDeadlineSeconds(context));
        schedulePeriodic(jobType.getTag(), jobType.constraints, data, normalInitialDelay, jobType.getIntervalSeconds(context));
        activeTypes.remove(jobType);
    }

    /**
     * Copies the caller's data, then adds the scheduling time, whether the work recurs and whether
     * it starts without delay; the keys added here overwrite same-named keys from the caller.
     */
    private Data buildInputData(Data data, int initialDelaySeconds, boolean isRecurring) {
        Data.Builder dataBuilder = new Data.Builder();

        if (data != null) {
            dataBuilder.putAll(data);
        }

        // Add current timestamp of scheduling
        dataBuilder.putLong("scheduledTimestamp", SdkClock.getCurrentTime());
        dataBuilder.putBoolean("is_recurring_key", isRecurring);
        dataBuilder.putBoolean("is_immediate_work_key", initialDelaySeconds == 0);

        return dataBuilder.build();
    }
}
