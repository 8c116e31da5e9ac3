/*
 * Holds immutable device-side options, three boolean flags and a list of trip start detectors, and
 * converts them to and from a Thrifty protocol. Instances are made only by the nested builder,
 * whose defaults set every flag to false and the list to null. The nested adapter reads fields
 * into a builder and then builds, and it writes each non-null field under its numeric id. Field
 * ids 1 to 4 are what tie reading and writing together, so renumbering one side alone breaks round
 * trips.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DeviceBasedSdkConfig implements Struct {
    /**
     * Shared adapter instance that write delegates to.
     */
    public static final Adapter<DeviceBasedSdkConfig, DeviceBasedSdkConfigBuilder> ADAPTER = new DeviceBasedSdkConfigAdapter();

    public final Boolean increaseAlarmFrequencyAndroid;

    public final Boolean useWakeLockAndroid;

    public final Boolean useExactAlarmsAndroid;

    /**
     * Null when the list was never set or was absent on the wire; otherwise a read-only view.
     */
    public final List<TripStartDetector> tripStartDetectorsAndroid;

    private DeviceBasedSdkConfig(DeviceBasedSdkConfigBuilder builder) {
        this.increaseAlarmFrequencyAndroid = builder.increaseAlarmFrequencyAndroid;
        this.useWakeLockAndroid = builder.useWakeLockAndroid;
        this.useExactAlarmsAndroid = builder.useExactAlarmsAndroid;
        // Wraps the builder's list in a read-only view rather than copying it, so the struct and
        // the builder refer to the same underlying list.
        this.tripStartDetectorsAndroid = builder.tripStartDetectors == null ? null : Collections.unmodifiableList(builder.tripStartDetectors);
    }

    /**
     * Two configs are equal when each of the four fields is null in both or equal by equals; list
     * equality depends on element order.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof DeviceBasedSdkConfig)) return false;
        DeviceBasedSdkConfig that = (DeviceBasedSdkConfig) other;
        return (this.increaseAlarmFrequencyAndroid == that.increaseAlarmFrequencyAndroid || (this.increaseAlarmFrequencyAndroid != null && this.increaseAlarmFrequencyAndroid.equals(that.increaseAlarmFrequencyAndroid)))
            && (this.useWakeLockAndroid == that.useWakeLockAndroid || (this.useWakeLockAndroid != null && this.useWakeLockAndroid.equals(that.useWakeLockAndroid)))
            && (this.useExactAlarmsAndroid == that.useExactAlarmsAndroid || (this.useExactAlarmsAndroid != null && this.useExactAlarmsAndroid.equals(that.useExactAlarmsAndroid)))
            && (this.tripStartDetectorsAndroid == that.tripStartDetectorsAndroid || (this.tripStartDetectorsAndroid != null && this.tripStartDetectorsAndroid.equals(that.tripStartDetectorsAndroid)));
    }

    /**
     * Mixes each field's hash into the running value by xor then multiply, with null counting as
     * zero, so configs that are equal under equals always hash the same. Field order matters:
     * swapping the values of two fields changes the result.
     */
    @Override
    public int hashCode() {
        int hashCode = 16777619;
        hashCode = (hashCode ^ (this.increaseAlarmFrequencyAndroid == null ? 0 : this.increaseAlarmFrequencyAndroid.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (this.useWakeLockAndroid == null ? 0 : this.useWakeLockAndroid.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (this.useExactAlarmsAndroid == null ? 0 : this.useExactAlarmsAndroid.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (this.tripStartDetectorsAndroid == null ? 0 : this.tripStartDetectorsAndroid.hashCode())) * -2128831035;
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceBasedSdkConfig{");
        sb.append("increase_alarm_frequency_android=").append(this.increaseAlarmFrequencyAndroid);
        sb.append(", use_wake_lock_android=").append(this.useWakeLockAndroid);
        sb.append(", use_exact_alarms_android=").append(this.useExactAlarmsAndroid);
        sb.append(", trip_start_detectors_android=").append(this.tripStartDetectorsAndroid);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public void write(Protocol p) throws IOException {
        ADAPTER.write(p, this);
    }

    static final class DeviceBasedSdkConfigAdapter implements Adapter<DeviceBasedSdkConfig, DeviceBasedSdkConfigBuilder> {
        private DeviceBasedSdkConfigAdapter() {
        }

        /**
         * Reads field headers until one with type id 0 ends the struct. A field id outside 1 to 4,
         * or a known id with a type other than the one write uses for it, is skipped, leaving the
         * builder's value for that field unchanged.
         */
        @Override
        public DeviceBasedSdkConfig read(Protocol p, DeviceBasedSdkConfigBuilder builder) throws IOException {
            p.readStructBegin();
            while (true) {
                FieldMetadata field = p.readFieldBegin();
                if (field.typeId == 0)
                    break;
                switch (field.fieldId) {
                    case 1:
                        // Type id 2 is the one write pairs with writeBool, so only boolean
                        // payloads are accepted here.
                        if (field.typeId == 2) {
                            builder.setIncreaseAlarmFrequencyAndroid(p.readBool());
                            break;
                        }
                        ProtocolUtil.skip(p, field.typeId);
                        break;
                    case 2:
                        if (field.typeId == 2) {
                            builder.setUseWakeLockAndroid(p.readBool());
                            break;
                        }
                        ProtocolUtil.skip(p, field.typeId);
                        break;
                    case 3:
                        if (field.typeId == 2) {
                            builder.setUseExactAlarmsAndroid(p.readBool());
                            break;
                        }
                        ProtocolUtil.skip(p, field.typeId);
                        break;
                    case 4:
                        // Type id 15 is the list type write uses for this field; each element is
                        // read through the detector's own adapter, and the list is presized from
                        // the declared count.
                        if (field.typeId == 15) {
                            int _listSize0 = p.readListBegin().size;
                            List<TripStartDetector> list0 = new ArrayList<TripStartDetector>(_listSize0);
                            for (int _i0 = 0; _i0 < _listSize0; _i0++) {
                                TripStartDetector _listItem0;
                                _listItem0 = TripStartDetector.ADAPTER.read(p);
                                list0.add(_listItem0);
                            }
                            p.readListEnd();
                            builder.setTripStartDetectors(list0);
                        } else {
                            ProtocolUtil.skip(p, field.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(p, field.typeId);
                        break;
                }
                // Closes each field, whether it was read or skipped, before the next header is
                // read.
                p.readFieldEnd();
            }
            p.readStructEnd();
            return builder.build();
        }

        /**
         * Uses a fresh builder, so fields absent from the input come out false for the flags and
         * null for the list.
         */
        @Override
        public DeviceBasedSdkConfig read(Protocol p) throws IOException {
            return read(p, new DeviceBasedSdkConfigBuilder());
        }

        /**
         * Writes fields in id order, omits any that is null, and always ends with a stop marker. A
         * builder-made struct has non-null flags unless a setter was given null, so the flags are
         * normally written.
         */
        @Override
        public void write(Protocol p, DeviceBasedSdkConfig struct) throws IOException {
            p.writeStructBegin("DeviceBasedSdkConfig");
            if (struct.increaseAlarmFrequencyAndroid != null) {
                p.writeFieldBegin("increase_alarm_frequency_android", 1, (byte) 2);
                p.writeBool(struct.increaseAlarmFrequencyAndroid);
                p.writeFieldEnd();
            }
            if (struct.useWakeLockAndroid != null) {
                p.writeFieldBegin("use_wake_lock_android", 2, (byte) 2);
                p.writeBool(struct.useWakeLockAndroid);
                p.writeFieldEnd();
            }
            if (struct.useExactAlarmsAndroid != null) {
                p.writeFieldBegin("use_exact_alarms_android", 3, (byte) 2);
                p.writeBool(struct.useExactAlarmsAndroid);
                p.writeFieldEnd();
            }
            if (struct.tripStartDetectorsAndroid != null) {
                p.writeFieldBegin("trip_start_detectors_android", 4, (byte) 15);
                // Element type 12 matches the struct values written per element, and the size is
                // taken from the list so a reader can presize.
                p.writeListBegin((byte) 12, struct.tripStartDetectorsAndroid.size());
                for (TripStartDetector _iter3 : struct.tripStartDetectorsAndroid) {
                    TripStartDetector.ADAPTER.write(p, _iter3);
                }
                p.writeListEnd();
                p.writeFieldEnd();
            }
            p.writeFieldStop();
            p.writeStructEnd();
        }
    }

    public static final class DeviceBasedSdkConfigBuilder implements StructBuilder<DeviceBasedSdkConfig> {
        /**
         * These defaults apply both to fresh builders and after reset, so a read that finds no
         * field 1 yields false, not null.
         */
        private Boolean increaseAlarmFrequencyAndroid = Boolean.valueOf(false);

        private Boolean useWakeLockAndroid = Boolean.valueOf(false);

        private Boolean useExactAlarmsAndroid = Boolean.valueOf(false);

        private List<TripStartDetector> tripStartDetectors;

        /**
         * Restores the same defaults as the field initializers, so a builder can be reused for
         * another read.
         */
        @Override
        public void reset() {
            this.increaseAlarmFrequencyAndroid = Boolean.valueOf(false);
            this.useWakeLockAndroid = Boolean.valueOf(false);
            this.useExactAlarmsAndroid = Boolean.valueOf(false);
            this.tripStartDetectors = null;
        }

        public DeviceBasedSdkConfigBuilder setIncreaseAlarmFrequencyAndroid(Boolean increaseAlarmFrequencyAndroid) {
            this.increaseAlarmFrequencyAndroid = increaseAlarmFrequencyAndroid;
            return this;
        }

        public DeviceBasedSdkConfigBuilder setUseExactAlarmsAndroid(Boolean useExactAlarmsAndroid) {
            this.useExactAlarmsAndroid = useExactAlarmsAndroid;
            return this;
        }

        public DeviceBasedSdkConfigBuilder setUseWakeLockAndroid(Boolean useWakeLockAndroid) {
            this.useWakeLockAndroid = useWakeLockAndroid;
            return this;
        }

        /**
         * Stores the reference as given; build wraps it without copying.
         */
        public DeviceBasedSdkConfigBuilder setTripStartDetectors(List<TripStartDetector> tripStartDetectors) {
            this.tripStartDetectors = tripStartDetectors;
            return this;
        }

        @Override
        public DeviceBasedSdkConfig build() {
            return new DeviceBasedSdkConfig(this);
        }
    }
}
