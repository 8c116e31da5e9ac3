package com.gallevo.sdk.feedback;

import android.content.Context;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.engine.GallevoImpl2;

/**
 * This class enables the caller to provide additional information about a
 * drive that occurred in the past: the type of an event that happened in the
 * drive or the category of the drive.
 */

public final class GallevoFeedback {
    private GallevoFeedback() {}

    /**
     * The category reported for a past drive through addDriveCategory.
     */
    public enum DriveCategory {
        CAR,
        CAR_DRIVER,
        CAR_PASSENGER,
        TRAIN,
        BUS,
        BICYCLE,
        FOOT,
        MOTORCYCLE,
        TRANSIT,
        FLIGHT,
        INVALID,
        NOT_CAR,
        OTHER
    }

    /**
     * Reports the category of a drive.
     *
     * @param context {@link Context}
     * @param driveId drive id
     * @param driveCategory {@link DriveCategory}
     */
    public static void addDriveCategory(Context context, String driveId, DriveCategory driveCategory) {
        // Services are restarted before the feedback is recorded. Both feedback methods follow
        // this same order.
        GallevoImpl2.restartServices(context);
        // The feedback is stored through the application context. The caller's context is used
        // only for the restart.
        GallevoImpl2.addDriveCategoryFeedback(context.getApplicationContext(),
                driveId, driveCategory);
    }

    /**
     * Reports whether an event of the given type occurred in a drive.
     *
     * @param context {@link Context}
     * @param driveId drive id
     * @param timeInMillis time of the event
     * @param eventType type of the event
     * @param wasObserved whether the event occurred
     */
    public static void addEventOccurrence (Context context, String driveId, long timeInMillis,
                                           GallevoEventType eventType, boolean wasObserved) {
        GallevoImpl2.restartServices(context);
        GallevoImpl2.addEventFeedback(context.getApplicationContext(), driveId,
                timeInMillis, eventType, wasObserved);
    }
}
