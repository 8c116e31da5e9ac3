package com.gallevo.sdk;

import java.util.Objects;

/**
 * Model for holding information about the vehicle's identifier and its bluetooth address.
 */
public class GallevoVehicleInfo {

    private String vehicleId;
    private String bluetoothAddress;

    /**
     * @param vehicleId Identifier for the vehicle.
     * @param bluetoothAddress Bluetooth address of the vehicle.
     */
    public GallevoVehicleInfo(String vehicleId, String bluetoothAddress) {
        // Both fields are never null after construction, so the null branches in equals and
        // hashCode cannot be taken by instances built here.
        Objects.requireNonNull(vehicleId, "vehicleId must not be null");
        Objects.requireNonNull(bluetoothAddress, "bluetoothAddress must not be null");

        this.vehicleId = vehicleId;
        this.bluetoothAddress = bluetoothAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GallevoVehicleInfo)) return false;

        GallevoVehicleInfo that = (GallevoVehicleInfo) o;

        // Two infos are equal only when both vehicleId and bluetoothAddress match.
        if (vehicleId != null ? !vehicleId.equals(that.vehicleId) : that.vehicleId != null)
            return false;
        return bluetoothAddress != null
            ? bluetoothAddress.equals(that.bluetoothAddress)
            : that.bluetoothAddress == null;

    }

    /**
     * Get bluetooth address of the vehicle associated with the {@link #vehicleId} in {@link GallevoVehicleInfo}
     *
     * @return bluetooth address of the vehicle.
     */
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * Get vehicle id associated with the {@link #bluetoothAddress} in {@link GallevoVehicleInfo}
     *
     * @return vehicle id
     */
    public String getVehicleId() {
        return vehicleId;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination; it stays consistent with equals, which compares the
        // same two fields.
        int result = vehicleId != null ? vehicleId.hashCode() : 0;
        result = 31 * result + (bluetoothAddress != null ? bluetoothAddress.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GallevoVehicleInfo{" +
                "vehicleId='" + vehicleId + '\'' +
                ", bluetoothAddress='" + bluetoothAddress + '\'' +
                '}';
    }
}
