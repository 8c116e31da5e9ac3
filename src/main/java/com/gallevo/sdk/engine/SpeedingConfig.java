/*
 * Holds three optional speeding settings as an immutable Thrift struct and converts them to and
 * from a Thrift Protocol. SpeedingConfigBuilder collects values, and build() copies them into a
 * new SpeedingConfig. The nested adapter reads field ids 1 to 3 into a builder and builds, and
 * writes each non-null field back under the same id and type. write(Protocol) delegates to the
 * shared ADAPTER, and equals, hashCode and toString cover the same three fields.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/** Config for speeding */
public final class SpeedingConfig implements Struct {
    /**
     * Shared adapter; its private constructor makes this field the instance that code outside the
     * class uses.
     */
    public static final Adapter<SpeedingConfig, SpeedingConfigBuilder> ADAPTER = new SpeedingConfigAdapter();

    /**
     * Wire field 1 (BOOL). It reads as false when the input omits it, because the builder starts
     * with false.
     */
    public final Boolean usePostedSpeedLimit;

    /**
     * <p>Speed limit margin in meters per second.</p>
     */
    public final Double speedMarginInMps;

    /**
     * <p>Overspeeding duration in seconds.</p>
     */
    public final Short overspeedingDurationInSeconds;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof SpeedingConfig)) return false;
        SpeedingConfig o = (SpeedingConfig) other;
        // Null-safe comparison per field. The Double field uses Double.equals, so NaN equals NaN,
        // while 0.0 and -0.0 are unequal.
        return (this.usePostedSpeedLimit == o.usePostedSpeedLimit || (this.usePostedSpeedLimit != null && this.usePostedSpeedLimit.equals(o.usePostedSpeedLimit)))
         && (this.speedMarginInMps == o.speedMarginInMps || (this.speedMarginInMps != null && this.speedMarginInMps.equals(o.speedMarginInMps)))
         && (this.overspeedingDurationInSeconds == o.overspeedingDurationInSeconds || (this.overspeedingDurationInSeconds != null && this.overspeedingDurationInSeconds.equals(o.overspeedingDurationInSeconds)));
    }

    @Override
    public int hashCode() {
        // Same fixed-order XOR-then-multiply mixing over the three fields, with 0 for null and int
        // overflow wrapping.
        int hashCode = 16777619;
        hashCode ^= (this.usePostedSpeedLimit == null ? 0 : this.usePostedSpeedLimit.hashCode());
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.speedMarginInMps == null ? 0 : this.speedMarginInMps.hashCode());
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.overspeedingDurationInSeconds == null ? 0 : this.overspeedingDurationInSeconds.hashCode());
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "SpeedingConfig{"
         + "use_posted_speed_limit=" + usePostedSpeedLimit
         + ", speed_margin_in_mps=" + speedMarginInMps
         + ", overspeeding_duration_in_seconds=" + overspeedingDurationInSeconds
        + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    /**
     * Package-private, so code in this package can also build from a builder. It copies the
     * builder's three values as they are at that moment.
     */
    SpeedingConfig(SpeedingConfigBuilder builder) {
        this.usePostedSpeedLimit = builder.usePostedSpeedLimit;
        this.speedMarginInMps = builder.speedMarginInMps;
        this.overspeedingDurationInSeconds = builder.overspeedingDurationInSeconds;
    }

    static final class SpeedingConfigAdapter implements Adapter<SpeedingConfig, SpeedingConfigBuilder> {
        private SpeedingConfigAdapter() {}

        @Override
        public SpeedingConfig read(Protocol protocol) throws IOException {
            // With a fresh builder, absent fields give usePostedSpeedLimit=false and null margin
            // and duration. Input holding only field 2 = 2.5 yields false, 2.5, null.
            return read(protocol, new SpeedingConfigBuilder());
        }

        @Override
        public SpeedingConfig read(Protocol protocol, SpeedingConfigBuilder builder) throws IOException {
            // Reads fields until STOP, matching each id to its expected type: 1 BOOL, 2 DOUBLE, 3
            // I16. A mismatched type or unknown id is skipped so the stream stays aligned, and
            // readFieldEnd closes every field.
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) break;
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.BOOL) {
                            builder.setUsePostedSpeedLimit(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.DOUBLE) {
                            builder.setSpeedMarginInMps(protocol.readDouble());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == TType.I16) {
                            // The I16 wire value maps directly to the Short field, so durations
                            // range from -32768 to 32767 seconds.
                            builder.setOverspeedingDurationInSeconds(protocol.readI16());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, SpeedingConfig struct) throws IOException {
            // Null fields are not written. Since margin and duration default to null, a config
            // built without setting them writes only field 1, and reading that back restores the
            // same nulls.
            protocol.writeStructBegin("SpeedingConfig");
            if (struct.usePostedSpeedLimit != null) {
                protocol.writeFieldBegin("use_posted_speed_limit", 1, TType.BOOL);
                protocol.writeBool(struct.usePostedSpeedLimit);
                protocol.writeFieldEnd();
            }
            if (struct.speedMarginInMps != null) {
                protocol.writeFieldBegin("speed_margin_in_mps", 2, TType.DOUBLE);
                protocol.writeDouble(struct.speedMarginInMps);
                protocol.writeFieldEnd();
            }
            if (struct.overspeedingDurationInSeconds != null) {
                protocol.writeFieldBegin("overspeeding_duration_in_seconds", 3, TType.I16);
                protocol.writeI16(struct.overspeedingDurationInSeconds);
                protocol.writeFieldEnd();
            }
            // The stop marker ends the field loop in read().
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    public static final class SpeedingConfigBuilder implements StructBuilder<SpeedingConfig> {
        /**
         * Defaults for fields absent from input, restored by reset(): false for the flag and null
         * for the other two.
         */
        private Boolean usePostedSpeedLimit = false;
        private Double speedMarginInMps;
        private Short overspeedingDurationInSeconds;

        @Override
        public void reset() {
            this.usePostedSpeedLimit = false;
            this.speedMarginInMps = null;
            this.overspeedingDurationInSeconds = null;
        }

        @Override
        public SpeedingConfig build() {
            return new SpeedingConfig(this);
        }

        /**
         * Setters return this for chaining and accept null, which omits the field on write.
         */
        public SpeedingConfigBuilder setUsePostedSpeedLimit(Boolean usePostedSpeedLimit) {
            this.usePostedSpeedLimit = usePostedSpeedLimit;
            return this;
        }

        public SpeedingConfigBuilder setSpeedMarginInMps(Double speedMarginInMps) {
            this.speedMarginInMps = speedMarginInMps;
            return this;
        }

        public SpeedingConfigBuilder setOverspeedingDurationInSeconds(Short overspeedingDurationInSeconds) {
            this.overspeedingDurationInSeconds = overspeedingDurationInSeconds;
            return this;
        }
    }
}
