/*
 * Runs SDK background jobs under WorkManager. startWork posts a StartWorkRunnable to TaskRunner
 * and returns at once with a UniqueSet; each exit path of the runnable or its coroutine later
 * hands a Result to that set's add. The runnable makes sure the dispatcher context and the
 * GallevoImpl2 instance exist, may start the service, handles partial trips and runs a settings
 * check. It then launches a coroutine on the drive session manager's context, which picks one job
 * tag, dispatches it through runJob, broadcasts timing data, reschedules the tag and maps the
 * WorkOutcome to a Result. The launched Job is kept in job so that onStopped can cancel it, and
 * the same Job is passed down so tasks can check it.
 */
package com.gallevo.sdk.services

import com.gallevo.sdk.engine.GallevoImpl2
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import com.gallevo.sdk.engine.DataStore
import com.gallevo.sdk.engine.CleanUpTask
import com.gallevo.sdk.engine.LameDuckCleanUpTask
import com.gallevo.sdk.engine.LocalBroadcaster
import com.gallevo.sdk.engine.ResetConnectionsTask
import com.gallevo.sdk.engine.TaskRunner
import com.gallevo.sdk.engine.UploadJob
import com.gallevo.sdk.engine.GallevoImpl
import com.gallevo.sdk.manager.KillSwitchPoller
import com.gallevo.sdk.manager.PartialTripFixer
import com.gallevo.sdk.receiver.DriveEventDispatcher
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import com.gallevo.sdk.utilities.UniqueSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class GallevoWorker(context: Context, workerParams: WorkerParameters)
    : ListenableWorker(context, workerParams) {

    /**
     * Set only once the coroutine is launched, so an onStopped call before that point cancels
     * nothing.
     */
    private var job: Job? = null
    /**
     * Wall time when the job body begins. executionDuration is measured from it after runJob
     * returns.
     */
    private var startTime: Long = 0
    /**
     * Delay from the scheduledTimestamp input to the start, or -1 when that key is absent. A value
     * of -1 suppresses the job_event broadcast.
     */
    private var latency: Long = 0

    /**
     * Result of one task, returned by runJob and the tasks. Each constant maps one to one onto a
     * WorkManager Result at the end of the coroutine.
     */
    enum class WorkOutcome(private val value: Int) {
        SUCCESS(0), FAILURE(1), RETRY(2);

        fun isSuccess() : Boolean {
            return value == 0
        }
    }

    /**
     * Cancelling the Job lets tasks that check it, such as SdkHealthTask.runJob, return early.
     */
    override fun onStopped() {
        log("onStopped", "Cancelling job with tags: $tags")
        job?.cancel()
    }

    /**
     * The work runs on TaskRunner rather than the calling thread, and the returned set is what
     * WorkManager waits on.
     */
    override fun startWork(): ListenableFuture<Result> {
        val result = UniqueSet.of<Result>()
        TaskRunner.post(applicationContext, StartWorkRunnable(this, result))
        return result
    }

    private class StartWorkRunnable(val worker: GallevoWorker, val future: UniqueSet<Result>) :
        Runnable {
        override fun run() {
            // The application context is handed to the dispatcher only while its manager is
            // uninitialized, before GallevoImpl2 is looked up.
            if (DriveEventDispatcher.isManagerUninitializedOrNull()) {
                DriveEventDispatcher.dispatchContext(worker.applicationContext)
            }
            // Without an instance no job can run, so the work fails before any coroutine is
            // launched.
            val gallevoImpl = GallevoImpl2.getInstance(worker.applicationContext)
                ?: run {
                    future.add(ListenableWorker.Result.failure())
                    return
                }

            if (ServiceController.isActive()) {
                gallevoImpl.startService(
                    worker.applicationContext,
                    5
                )
            }
            // This step and the settings check below run on every worker start, before the
            // coroutine and whatever the tag.
            PartialTripFixer.handlePartialTripOnProcessStart(worker.applicationContext)

            gallevoImpl.getInsurancePeriod().maybeExecuteCompleteSettingsCheck(worker.applicationContext, null)

            val scope = CoroutineScope(gallevoImpl.getDriveSessionManager().getCoroutineContext())
            worker.job = scope.launch {
                worker.log("startWork", "Running Gallevo Worker")
                // The worker's own class name is also a tag, so it is filtered out to leave only
                // job tags.
                val jobTags = worker.tags.filter { it != GallevoWorker::class.java.canonicalName }
                // Exactly one tag besides the class name is required to pick a job. With zero or
                // several, the work fails.
                if (jobTags.isEmpty() || jobTags.size > 1) {
                    future.add(ListenableWorker.Result.failure())
                    return@launch
                }

                worker.startTime = SdkClock.getCurrentTime()
                val now: Long = SdkClock.getCurrentTime()
                val scheduledTS = worker.inputData.getLong("scheduledTimestamp", -1)
                // Example: a scheduledTimestamp of 1000 with now at 1250 gives a latency of 250.
                worker.latency = if (scheduledTS == -1L) -1L else (now - scheduledTS)
                val jobTag = jobTags.first()

                // coroutineContext[Job] is the launched Job itself, the same object stored in job,
                // so a cancel from onStopped is visible to the task.
                val workOutcome = worker.runJob(coroutineContext[Job], jobTag)
                val executionDuration = SdkClock.getCurrentTime() - worker.startTime
                if (worker.latency != -1L) {

                    val isImmediate = worker.inputData.getBoolean("is_immediate_work_key", false)

                    LocalBroadcaster.getInstance(worker.applicationContext).send(
                        Intent("job_event")
                            .putExtra("tag", jobTag)
                            .putExtra("latency", worker.latency)
                            .putExtra("isImmediate", isImmediate)
                            .putExtra(
                                "executionDuration",
                                executionDuration
                            )
                    )
                }
                // Rescheduling follows every dispatched job, whatever its outcome, and reuses this
                // run's input data.
                PreferentialJobScheduler.getInstance(worker.applicationContext)
                    .rescheduleFromTag(jobTag, worker.inputData)

                val result = when (workOutcome) {
                    WorkOutcome.SUCCESS -> ListenableWorker.Result.success()
                    WorkOutcome.FAILURE -> ListenableWorker.Result.failure()
                    WorkOutcome.RETRY -> ListenableWorker.Result.retry()
                }
                future.add(result)
            }
        }
    }

    /**
     * Tests the tag against job type names in a fixed order and runs the first match. Matching is
     * by substring, so a tag containing both CLEANUP and UPLOAD runs CleanUpTask. A tag that
     * matches no name is logged and gives FAILURE.
     */
    fun runJob(coroutineJob: Job?, jobTag: String) : WorkOutcome {
        log("runJob", "Running job with tag: $jobTag")
        if (jobTag.contains(PreferentialJobScheduler.JobType.CLEANUP.name)) {
            val task = CleanUpTask(applicationContext, DataStore.getInstance())
            return task.runCleanUp(coroutineJob)
        }
        if (jobTag.contains(PreferentialJobScheduler.JobType.KILL_SWITCH_POLLER.name)) {
            val task = KillSwitchPoller(applicationContext)
            return task.checkApplication(coroutineJob)
        }
        // driver_ids_bundle_key holds a comma-separated list, so "a,b" becomes the array [a, b].
        if (jobTag.contains(PreferentialJobScheduler.JobType.LAME_DUCK_WATERMARK.name)) {
            // get the driver_ids
            return LameDuckCleanUpTask.runCleanUpTask(
                applicationContext,
                if (inputData != null) TextUtils.split(inputData.getString("driver_ids_bundle_key"), ",") else null,
                coroutineJob
            )
        }
        if (jobTag.contains(PreferentialJobScheduler.JobType.RESET_CONNECTIONS.name)) {
            return ResetConnectionsTask(applicationContext).runJob(coroutineJob)
        }
        if (jobTag.contains(PreferentialJobScheduler.JobType.UPLOAD.name)) {
            return UploadJob(applicationContext).runJob(coroutineJob)
        }
        if (jobTag.contains(PreferentialJobScheduler.JobType.SDK_HEALTH.name)) {
            // SdkHealthTask.runJob takes a non-null Job, so the nullable one is asserted here.
            return SdkHealthTask(applicationContext, DataStore.getInstance()).runJob(coroutineJob!!)
        }
        log("runJob", "Failed to run job with tag: $jobTag")
        return WorkOutcome.FAILURE
    }

    private fun log(methodTag: String, msg: String) {
        SdkLogger.debug(TAG, methodTag, msg)
    }

    companion object {
        private const val TAG = "GallevoWorker"
    }
}
