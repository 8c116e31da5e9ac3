/*
 * Enumerates sixteen usage kinds with consecutive codes 0 through 15 in declaration order, so each
 * code equals its ordinal; getValue exposes the code.
 */
package com.gallevo.sdk.engine;

public enum UsageKind implements IntValued {
    NetworkUsage(0),

    GpsUsage(1),

    RecognizedActivityUsage(2),

    CPU(3),

    Geofence(4),

    InDetectionState(5),

    DistanceFromPreviousTrip(6),

    GeofenceRemoval(7),

    SignificantLocationIgnore(8),

    JobScheduler(9),

    TripStateMachineTransition(10),

    DriveResume(11),

    StorageUsage(12),

    PlayApiClient(13),

    PublicApiInstrumentation(14),

    CollisionCallbackLatency(15);

    public final int value;

    UsageKind(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
