package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.SdkLogger;

import kotlinx.coroutines.Job;

/**
 * Runs the clean-up of the local database and of the log files.
 */
public class CleanUpTask {

    private LocalDatabaseCleanupTask primaryCleaner;
    private LogFileCleanUpTask secondaryCleaner;

    public CleanUpTask(Context mContext, DataStore db) {
        primaryCleaner = new LocalDatabaseCleanupTask(mContext, db);
        secondaryCleaner = new LogFileCleanUpTask(
            mContext, GallevoSharedPreferences.getInstance(mContext).getDriverId()
        );
    }

    /**
     * Runs the database clean-up and, unless the job was cancelled meanwhile, the log file
     * clean-up.
     *
     * @return the combined outcome of both clean-ups, or FAILURE if the job was cancelled
     */
    public GallevoWorker.WorkOutcome runCleanUp(Job cancellable) {
        SdkLogger.debug( "CleanUpTask", "runJob", "cleanUpTask running");
        GallevoWorker.WorkOutcome db_cleanup_outcome = primaryCleaner.runCleanup(cancellable);
        // If cancelled during the database step, the log step is skipped and the run is reported
        // as failed.
        if (cancellable.isCancelled()) {
            return GallevoWorker.WorkOutcome.FAILURE;
        }
        GallevoWorker.WorkOutcome log_cleanup = secondaryCleaner.cleanUp(cancellable);
        // The outcome combines both steps' results.
        return SdkHelpers.combineStatus(db_cleanup_outcome, log_cleanup);
    }


}
