package com.gallevo.sdk;

/**
 * Enumeration for results for various operations on vehicle storage like addition and removal.
 */
public enum GallevoVehicleTaggingOperationResult {

    /**
     * Represents a success result for the operation.
     */
    SUCCESS("Vehicle tagging operation is successful."),

    /**
     * Represents a failure because Gallevo Sdk was not set up
     */
    SDK_NOT_SETUP("Vehicle tagging API was called before setup."),

    /**
     * Represents a failure because of lack of permission - Manifest.permission.BLUETOOTH.
     */
    BLUETOOTH_PERMISSION_REVOKED("Cannot associate a vehicle without BLUETOOTH permission."),

    /**
     * Represents a failure because either {@link GallevoVehicleInfo#vehicleId}
     * or {@link GallevoVehicleInfo#bluetoothAddress} is invalid.
     */
    INVALID_GALLEVO_VEHICLE_INFO("GallevoVehicleInfo is invalid because of one of " +
            "the following:\n" +
            "1. GallevoVehicleInfo is null.\n" +
            "2. vehicleId is either invalid " +
                "(Validated using Gallevo.isValidInputParameter(String)) or longer than " +
                "64 characters.\n" +
            "3. bluetoothAddress is invalid (Validated using " +
                "BluetoothAdapter.checkBluetoothAddress(String)."),

    /**
     *  Represents a failure because either {@link GallevoVehicleInfo#vehicleId}
     *  or {@link GallevoVehicleInfo#bluetoothAddress} conflicts with an associated vehicle.
     */
    ASSOCIATED_VEHICLE_CONFLICT("Either vehicleId or bluetoothAddress conflicts " +
            "with an associated vehicle."),

    /**
     * Represents a failure because Gallevo Sdk allows for a maximum of two associated vehicles.
     */
    ASSOCIATED_VEHICLES_LIMIT_EXCEEDED("Cannot associate more than two vehicles."),

    /**
     * Represents a failure because {@link GallevoVehicleInfo#vehicleId}
     * is invalid.
     */
    INVALID_VEHICLE_ID("vehicleId is invalid " +
            "(Validated using Gallevo.isValidInputParameter(String)) or is longer than " +
            "64 characters."),

    /**
     * Represents a failure because the vehicle to dissociate is not associated.
     */
    VEHICLE_NOT_ASSOCIATED("Cannot dissociate a vehicle which is not associated.");


    /**
     * Each constant carries a fixed, human-readable message that is returned unchanged by
     * getMessage.
     */
    private final String message;

    GallevoVehicleTaggingOperationResult(String message) {
        this.message = message;
    }

    /**
     * Human readable message for the operation result.
     *
     * @return String containing human readable information for the operation result.
     */
    public String getMessage() {
        return message;
    }
}
