/*
 * Tracks one trip through detection states by holding a single state object and replacing it when
 * sensor input, a timeout, a manual-drive request or a broadcast calls for a new state. Each input
 * method asks the current state for its next DetectionState and passes that to switchUserState.
 * switchUserState builds the successor, runs exit and enter on the pair, and broadcasts the
 * transition through LocalBroadcaster. start must run first: until it sets started, most inputs
 * are logged and dropped. endTrip and teardown finish a run and unregister the broadcast receiver.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.manager.Scheduler;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.manager.TripProcessor;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

/**
 * Drives trip detection by swapping TripStateMachine2 objects in response to sensor input; public entry
 * points are synchronized on this instance.
 */
public class TripStateMachine {
    /**
     * The current state object; it is null until start and is replaced only by start or
     * switchUserState.
     */
    TripStateMachine2 userState;
    TransitionHandler transitionHandler;
    GallevoDriveDetectionMode detectionMode;
    public TripProcessor eventBus;
    /**
     * Set by start and cleared by endTrip and teardown. Most input methods check it, but endTrip,
     * teardown and transitionTo do not.
     */
    private boolean started = false;
    private TripManager stateManager;
    private TimeoutConfig timeoutConfig;
    /**
     * Saved by start and passed to each MaybeInDriveState that createState builds.
     */
    private ActivityTransition startInfo;
    private Context context;
    /**
     * Registered in the constructor and set to null by endTrip and teardown.
     */
    ScreenReceiver stateReceiver;

    /**
     * Registers the broadcast receiver right away, so the machine listens from construction,
     * though the receiver ignores broadcasts until start has run.
     */
    public TripStateMachine(GallevoDriveDetectionMode detectionMode,
                            TripManager stateManager,
                            Scheduler scheduler,
                            TripProcessor eventBus,
                            Context ctx) {
        this.stateManager = stateManager;
        transitionHandler = new TransitionHandler(this);
        this.detectionMode = detectionMode;
        this.eventBus = eventBus;
        this.context = ctx;
        timeoutConfig = new TimeoutConfig();
        registerReceiver(ctx);
    }

    public synchronized boolean processTimeout(){
        if (!started) {
            SdkLogger.debug(
                "TripStateMachine", "processTripTimeout",
                "TripStateMachine not started. Could not process the timed out trip.");
            return false;
        }
        // If the current state offers no successor on timeout, or the same state, nothing changes;
        // the result is then true only if the machine was already at END.
        switchUserState(userState.endTripOnTimeout(), null);
        return (userState.state.state == DetectionState.END);
    }

    public synchronized void endTrip() {
        // Switches first, while stateReceiver is still set, then unregisters it and clears started
        // so later inputs are ignored.
        switchUserState(DetectionState.END, null);
        stateReceiver.unregister(LocalBroadcaster.getInstance(context));
        stateReceiver = null;
        started = false;
    }

    public synchronized void stopManualDrive() {
        if (!started) {
            SdkLogger.debug(
                "TripStateMachine", "stopManualDrive", "TripStateMachine not started");
            return;
        }
        switchUserState(userState.nextStateOnStopManualDrive(), null);
    }

    public synchronized void teardown() {
        switchUserState(DetectionState.TEARDOWN, null);
        stateReceiver.unregister(LocalBroadcaster.getInstance(context));
        stateReceiver = null;
        started = false;
    }

    private void registerReceiver(Context ctx) {
        // The anonymous receiver calls the outer transitionTo, which takes this instance's lock,
        // so a broadcast cannot interleave with another synchronized entry point.
        this.stateReceiver = new ScreenReceiver() {
            @Override
            public void onIntentReceived(Context context, Intent intent) {
                if (!started) {
                    return;
                }
                transitionTo(DetectionState.END);
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction("com.gallevo.sdk.HIGH_ACCURACY_UNAVAILABLE");
        stateReceiver.register(LocalBroadcaster.getInstance(ctx), f);
    }

    private void switchUserState(DetectionState state, String code) {
        // Does nothing for a null target, when there is no current state, or when the target
        // equals the current state, so repeating a state never re-runs exit or enter.
        if (state == null) {
            return;
        }
        TripStateMachine2 currentUserState = userState;
        if (currentUserState == null || currentUserState.state.state == null ||
                currentUserState.state.state == state) {
            return;
        }
        SdkLogger.debug("TripStateMachine", "switchUserState",
                "TripStateMachine2 changing from " + currentUserState.state.state.name() + " to "
                        + state.name());
        // The successor is created before the old state exits, so exit receives the new state's
        // holder and enter receives the old one.
        userState = createState(state, code);
        currentUserState.exit(userState.state, stateManager);

        userState.enter(currentUserState.state, stateManager, transitionHandler);
        // Sends the names of both states inside a Parcelable TripStateTransition, using the same
        // string as the action and the extra key.
        DetectionState fromState = currentUserState.state.state;
        DetectionState toState = userState.state.state;
        TripStateTransition stateTransition = new TripStateTransition(fromState, toState);
        Intent stateTransitionIntent = new Intent();
        stateTransitionIntent.setAction(
                "trip_state_machine_transition_event");
        stateTransitionIntent.putExtra(
                "trip_state_machine_transition_event",
                stateTransition);
        LocalBroadcaster.getInstance(context).sendBroadcast(stateTransitionIntent);
    }

    public synchronized void start(DetectionState startState, String tripId,
            ActivityTransition activityTransition) {
        // The initial state holder records why the trip was started
        TripStateMachine2.StateHolder newState = new TripStateMachine2.StateHolder();
        newState.state = DetectionState.START;
        // Records the start reason's integer code in the event log that the first state sees as
        // its predecessor.
        newState.eventLog.putInt("kTripStartReason", activityTransition.getStartReason().value);

        SdkLogger.debug(
                "TripStateMachine", "start", "TripStateMachine2 starting with %s", startState.name());
        // startInfo must be stored before createState runs, because a MaybeInDriveState successor
        // takes it.
        this.startInfo = activityTransition;
        this.userState = createState(startState, tripId);
        userState.enter(newState, stateManager, transitionHandler);
        this.started = true;
    }

    public synchronized void processRecognizedActivity(RecognizedActivity activity) {
        if (!started) {
            SdkLogger.debug(
                    "TripStateMachine", "processRecognizedActivity", "TripStateMachine not started");
            return;
        }
        // Drops activities more than 120 seconds old by SdkClock. With now at 1,000,000 ms and
        // generatedAt at 870,000 ms, the gap of 130,000 exceeds 120,000, so the update is ignored.
        if (SdkClock.getCurrentTime() - activity.generatedAtTimestamp > 120 * 1000) {
            return;
        }
        switchUserState(userState.nextStateOnActivity(activity), null);
    }

    public synchronized void processGPS(GPS location) {
        if (!started) {
            SdkLogger.debug("TripStateMachine", "processGPS", "TripStateMachine not started");
            return;
        }
        switchUserState(userState.nextStateOnGps(location), null);
    }

    public synchronized void processMotion(Motion motion) {
        if (!started) {
            SdkLogger.debug("TripStateMachine", "processMotion", "TripStateMachine not started");
            return;
        }
        switchUserState(userState.nextStateOnMotion(motion), null);
    }

    public synchronized void setDetectionMode(GallevoDriveDetectionMode mode) {
        // If the mode is unchanged or the machine is not started, nothing happens and the mode is
        // not stored.
        if (mode == detectionMode || !started) {
            return;
        }
        this.detectionMode = mode;
        // The successor is chosen from the detection mode held in the current state's callbacks.
        switchUserState( userState.nextStateForMode(userState.callbacks.detectionMode), null);
    }

    public synchronized void startManualDrive(String driveId) {
        if (!started) {
            SdkLogger.debug(
                    "TripStateMachine", "startManualDrive", "TripStateMachine not started");
            return;
        }
        // driveId goes both to the current state's decision and to createState, so a
        // ManualDriveState successor receives it.
        switchUserState( userState.nextStateOnMessage(driveId), driveId);
    }

    /**
     * Synchronized, like the other entry points.
     */
    public synchronized void transitionTo(DetectionState state) {
        switchUserState(state, null);
    }

    /** Rearms the timeout: without further input the machine processes it getTimeout() seconds from now. */
    public void refresh() {
        transitionHandler.update(getTimeout());
    }

    /**
     * Fixed at 300 seconds; refresh passes it to transitionHandler.update.
     */
    public int getTimeout() {
        final int DEFAULT_TIMEOUT = 300;

        return DEFAULT_TIMEOUT;
    }

    private TripStateMachine2 createState(DetectionState state, String driveId) {
        // Dispatches on the enum ordinal, so reordering or inserting DetectionState constants
        // changes which class each state gets. Ordinal 0 and any ordinal above 9 return null.
        switch (state.ordinal()) {
            case 1:
                return new PartialTripState(this);
            case 2:
                return new MaybeInDriveState(this, context, startInfo, stateManager);
            case 3:
                return new ReadyForDriveState(this);
            case 4:
                return new InDriveState(this, transitionHandler);
            case 5:
                return new DriveEndingState(this);
            case 6:
                return new WalkingDriveEndDetector(this);
            case 7:
                return new ManualDriveState(driveId, this, stateManager);
            case 8:
                return new EndState(this);
            case 9:
                return new TeardownState(this);
            default:
                new IllegalStateException("Cannot transition to state: " + state.name());
                return null;
        }
    }
}
