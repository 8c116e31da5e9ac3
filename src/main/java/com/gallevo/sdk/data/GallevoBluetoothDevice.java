/*
 * A DataPoint records one device's connection window, its id and two class codes. equals and
 * hashCode cover the inherited timestamp plus every field here, and both call methods on deviceId,
 * so it must be non-null. The upload size estimate is zero.
 */
package com.gallevo.sdk.data;

public class GallevoBluetoothDevice extends DataPoint {

    public long connectionTimestamp;

    public long disconnectionTimestamp;

    public String deviceId;

    public int majorClass;

    public int minorClass;

    public GallevoBluetoothDevice() { }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass check compares only the inherited timestamp.
        if (!super.equals(o)) return false;

        GallevoBluetoothDevice that = (GallevoBluetoothDevice) o;

        if (connectionTimestamp != that.connectionTimestamp) return false;
        if (disconnectionTimestamp != that.disconnectionTimestamp) return false;
        if (majorClass != that.majorClass) return false;
        if (minorClass != that.minorClass) return false;
        // Throws NullPointerException when this deviceId is null. A null on the other side simply
        // gives false.
        return deviceId.equals(that.deviceId);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (int) (connectionTimestamp ^ (connectionTimestamp >>> 32));
        result = 31 * result + (int) (disconnectionTimestamp ^ (disconnectionTimestamp >>> 32));
        result = 31 * result + deviceId.hashCode();
        result = 31 * result + majorClass;
        result = 31 * result + minorClass;
        return result;
    }

    @Override
    public String toString() {
        // The inherited timestamp is not included in this text.
        return "GallevoBluetoothDevice{" +
                "connectionTimestamp=" + connectionTimestamp +
                ", disconnectionTimestamp=" + disconnectionTimestamp +
                ", deviceId='" + deviceId + '\'' +
                ", majorClass=" + majorClass +
                ", minorClass=" + minorClass +
                '}';
    }

    /**
     * The inherited timestamp is not set here and stays 0 until assigned.
     */
    public GallevoBluetoothDevice(long connectionTimestamp,
                          long disconnectionTimestamp,
                          String deviceId,
                          int majorClass, int minorClass) {
        this.connectionTimestamp = connectionTimestamp;
        this.disconnectionTimestamp = disconnectionTimestamp;
        this.deviceId = deviceId;
        this.majorClass = majorClass;
        this.minorClass = minorClass;
    }

    @Override
    public int uploadSizeBytes() {
        // Adds nothing to an upload's estimated byte count.
        return 0;
    }
}
