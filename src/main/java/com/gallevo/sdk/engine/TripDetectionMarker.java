package com.gallevo.sdk.engine;

/**
 * Marker interface without members.
 */
public interface TripDetectionMarker {}
