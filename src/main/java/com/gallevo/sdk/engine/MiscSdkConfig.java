/*
 * Holds a group of SDK options and converts them to and from a Thrift protocol stream, where each
 * field is tagged with a number. Values are gathered in the mutable builder, which starts from
 * fixed defaults, and are then frozen into the immutable struct by build(). The adapter's read
 * fills a builder field by field from the stream, and its write emits each non-null field under
 * the same numeric id. Ids 1 through 9 must stay identical on both sides, because read matches on
 * the id and the wire type, never on the field name. Nested structs go through their own ADAPTER
 * constants, except list elements on read, which are parsed in place.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MiscSdkConfig implements Struct {
    /**
     * Whether to stop significant location updates on teardown.
     * Defaults to true.
     *
     */
    public final Boolean stopSignificantLocationUpdatesOnTeardown;

    /**
     * Log level of the client.
     * Defaults to Info.
     *
     */
    public final LogLevelSetting clientLogLevel;

    /**
     * List of additional data types to generate.
     */
    public final List<DataTypeStruct> additionalDataTypesToGenerate;

    /**
     * Whether to collect motion data on ipad.
     * Defaults to true.
     *
     */
    public final Boolean collectMotionDataOnIpad;

    /**
     * Enable wake lock on android.
     * Defaults to false.
     */
    public final Boolean enableWakeLockOnAndroid;

    /**
     * If set, compute pgr distance.
     * Defaults to false.
     *
     */
    public final Boolean computePgrDistance;

    /**
     * Enable high freq GPS sampling on android.
     * Defaults to false.
     *
     */
    public final Boolean enableHighFreqGpsAndroid;

    /**
     * Whether to compute the mount fraction.
     * Defaults to false.
     */
    public final Boolean computeMountFraction;
    /**
     * Written as field 9. Like additionalDataTypesToGenerate, it has no builder default, so it is
     * null unless it is set or present in the input.
     */
    public final DeviceBasedSdkConfig deviceBasedSdkConfig;

    /**
     * Shared adapter instance; it holds no fields, so this one instance can serve every read and
     * write.
     */
    public static final Adapter<MiscSdkConfig, MiscSdkConfigBuilder> ADAPTER = new MiscSdkConfigAdapter();
    static final class MiscSdkConfigAdapter implements Adapter<MiscSdkConfig, MiscSdkConfigBuilder> {
        /**
         * Private, so instances can only be made within MiscSdkConfig, which creates just the
         * ADAPTER one.
         */
        private MiscSdkConfigAdapter() {}

        /**
         * Reads one struct into the given builder and then builds it. Fields missing from the
         * stream keep whatever the builder already held, so with a fresh builder an empty stream
         * yields Info log level and stopSignificantLocationUpdatesOnTeardown true. The caller's
         * builder is not reset first, so reusing one carries earlier values into the next result
         * unless reset() is called.
         */
        @Override
        public MiscSdkConfig read(Protocol protocol, MiscSdkConfigBuilder builder) throws IOException {
            protocol.readStructBegin();
            // Loops over fields in stream order until the STOP marker, so field order in the input
            // does not matter, and a repeated id overwrites the earlier value.
            while (true) {
                FieldMetadata schemeField = protocol.readFieldBegin();
                if (schemeField.typeId == TType.STOP) {
                    break;
                }
                // Dispatches on the numeric field id. Every case also checks the wire type, and a
                // field with a mismatched type is skipped whole so the stream stays aligned for
                // the next field.
                switch (schemeField.fieldId) {
                    case 1:
                        if (schemeField.typeId == TType.BOOL) {
                            Boolean item = protocol.readBool();
                            builder.setStopSignificantLocationUpdatesOnTeardown(item);
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 2:
                        if (schemeField.typeId == TType.I32) {
                            // If fromValue returns null, the setter is not called, so the builder
                            // keeps its current level (Info by default) instead of storing null.
                            LogLevelSetting item = LogLevelSetting.fromValue(protocol.readI32());
                            if (item != null) {
                            builder.setClientLogLevel(item);
                            }
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 3:
                        if (schemeField.typeId == TType.LIST) {
                            ListMetadata listMetadata = protocol.readListBegin();
                            // Presizes the list from the header count. Elements are read here, not
                            // through DataTypeStruct.ADAPTER, using the same field-loop pattern as
                            // the outer struct.
                            final List<DataTypeStruct> dataTypes = new ArrayList<>(listMetadata.size);
                            for (int i = 0; i < listMetadata.size; i++)
                            {
                                // A fresh builder for each element, so no value carries over from
                                // one element to the next.
                                final DataTypeStruct.DataTypeStructBuilder dataTypeBuilder = new DataTypeStruct.DataTypeStructBuilder();
                                protocol.readStructBegin();
                                while (true) {
                                    FieldMetadata helper_schemeField = protocol.readFieldBegin();
                                    if (helper_schemeField.typeId == TType.STOP) {
                                        break;
                                    }
                                    switch (helper_schemeField.fieldId) {
                                        case 1:
                                            if (helper_schemeField.typeId == TType.I32) {
                                                // Only field 1 is read for an element. If fromValue
                                                // returns null, that element's builder gets no data
                                                // type, and any other id is skipped.
                                                DataType helper_item = DataType.fromValue(protocol.readI32());
                                                if (helper_item != null) {
                                                dataTypeBuilder.setDataType(helper_item);
                                                }
                                            } else {
                                                ProtocolUtil.skip(protocol, helper_schemeField.typeId);
                                            }
                                            break;
                                        default:
                                            ProtocolUtil.skip(protocol, helper_schemeField.typeId);
                                            break;
                                    }
                                    protocol.readFieldEnd();
                                }
                                protocol.readStructEnd();
                                // The element is built only after its STOP marker and
                                // readStructEnd have been consumed, so the next element starts at
                                // a struct boundary.
                                dataTypes.add(new DataTypeStruct(dataTypeBuilder));
                            }
                            protocol.readListEnd();
                            // The whole list replaces any earlier value. A header of size 0 stores
                            // an empty list, not null.
                            builder.setAdditionalDataTypesToGenerate(dataTypes);
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 4:
                        if (schemeField.typeId == TType.BOOL) {
                            Boolean item = protocol.readBool();
                            builder.setCollectMotionDataOnIpad(item);
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 5:
                        if (schemeField.typeId == TType.BOOL) {
                            Boolean item = protocol.readBool();
                            builder.setEnableWakeLockOnAndroid(item);
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 6:
                        if (schemeField.typeId == TType.BOOL) {
                            Boolean item = protocol.readBool();
                            builder.setComputePgrDistance(item);
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 7:
                        if (schemeField.typeId == TType.BOOL) {
                            Boolean item = protocol.readBool();
                            builder.setEnableHighFreqGpsAndroid(item);
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 8:
                        if (schemeField.typeId == TType.BOOL) {
                            Boolean item = protocol.readBool();
                            builder.setComputeMountFraction(item);
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 9:
                        if (schemeField.typeId == TType.STRUCT) {
                            // Delegates the nested struct to its own adapter, starting from a
                            // fresh builder.
                            DeviceBasedSdkConfig item = DeviceBasedSdkConfig.ADAPTER.read(protocol, new DeviceBasedSdkConfig.DeviceBasedSdkConfigBuilder());
                            builder.setDeviceBasedSdkConfig(item);
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    // Unknown ids are skipped, so input that carries extra fields still parses.
                    default:
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                }
                // Each field is closed, skipped ones included, before the next readFieldBegin.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();

            // The struct is built only after the whole input has been consumed. If any protocol
            // call throws, the IOException propagates and no struct is returned.
            return builder.build();
        }

        /**
         * Supplies a fresh builder, so absent fields get the defaults set in
         * MiscSdkConfigBuilder's constructor.
         */
        @Override
        public MiscSdkConfig read(Protocol protocol) throws IOException {
            return read(protocol, new MiscSdkConfigBuilder());
        }

        /**
         * Writes each non-null field in id order 1 to 9, under its id and wire type. Null fields
         * are left out entirely, and a reader then falls back to its own builder defaults for
         * them. The snake_case names passed to writeFieldBegin are the same labels toString uses.
         */
        @Override
        public void write(Protocol protocol, MiscSdkConfig struct) throws IOException {
            protocol.writeStructBegin("MiscSdkConfig");
            if (struct.stopSignificantLocationUpdatesOnTeardown != null) {
                protocol.writeFieldBegin("stop_significant_location_updates_on_teardown", 1, TType.BOOL);
                protocol.writeBool(struct.stopSignificantLocationUpdatesOnTeardown);
                protocol.writeFieldEnd();
            }
            if (struct.clientLogLevel != null) {
                protocol.writeFieldBegin("client_log_level", 2, TType.I32);
                // Writes the enum's numeric value, which read maps back through
                // LogLevelSetting.fromValue.
                protocol.writeI32(struct.clientLogLevel.value);
                protocol.writeFieldEnd();
            }
            if (struct.additionalDataTypesToGenerate != null) {
                protocol.writeFieldBegin("additional_data_types_to_generate", 3, TType.LIST);
                // The list header carries element type STRUCT and the element count, and each
                // element is then written by DataTypeStruct.ADAPTER. An empty list is still
                // written, as a header with size 0.
                protocol.writeListBegin(TType.STRUCT, struct.additionalDataTypesToGenerate.size());
                for (final DataTypeStruct dataType : struct.additionalDataTypesToGenerate)
                {
                    DataTypeStruct.ADAPTER.write(protocol, dataType);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            if (struct.collectMotionDataOnIpad != null) {
                protocol.writeFieldBegin("collect_motion_data_on_ipad", 4, TType.BOOL);
                protocol.writeBool(struct.collectMotionDataOnIpad);
                protocol.writeFieldEnd();
            }
            if (struct.enableWakeLockOnAndroid != null) {
                protocol.writeFieldBegin("enable_wake_lock_on_android", 5, TType.BOOL);
                protocol.writeBool(struct.enableWakeLockOnAndroid);
                protocol.writeFieldEnd();
            }
            if (struct.computePgrDistance != null) {
                protocol.writeFieldBegin("compute_pgr_distance", 6, TType.BOOL);
                protocol.writeBool(struct.computePgrDistance);
                protocol.writeFieldEnd();
            }
            if (struct.enableHighFreqGpsAndroid != null) {
                protocol.writeFieldBegin("enable_high_freq_gps_android", 7, TType.BOOL);
                protocol.writeBool(struct.enableHighFreqGpsAndroid);
                protocol.writeFieldEnd();
            }
            if (struct.computeMountFraction != null) {
                protocol.writeFieldBegin("compute_mount_fraction", 8, TType.BOOL);
                protocol.writeBool(struct.computeMountFraction);
                protocol.writeFieldEnd();
            }
            if (struct.deviceBasedSdkConfig != null) {
                protocol.writeFieldBegin("device_based_sdk_config", 9, TType.STRUCT);
                DeviceBasedSdkConfig.ADAPTER.write(protocol, struct.deviceBasedSdkConfig);
                protocol.writeFieldEnd();
            }
            // The STOP marker is what ends the field loop in read; without it, a reader would keep
            // consuming whatever bytes follow as field headers.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * Mutable collector for the values. Setters return this for chaining, and each build() call
     * makes a new struct from the current values.
     */
    public static final class MiscSdkConfigBuilder implements StructBuilder<MiscSdkConfig> {
        private Boolean stopSignificantLocationUpdatesOnTeardown;

        private LogLevelSetting clientLogLevel;

        private List<DataTypeStruct> additionalDataTypesToGenerate;

        private Boolean collectMotionDataOnIpad;

        private Boolean enableWakeLockOnAndroid;

        private Boolean computePgrDistance;

        private Boolean enableHighFreqGpsAndroid;

        private Boolean computeMountFraction;

        private DeviceBasedSdkConfig deviceBasedSdkConfig;

        /**
         * Sets the documented defaults; additionalDataTypesToGenerate and deviceBasedSdkConfig
         * start null. reset() repeats these same values, so both places must change together if a
         * default changes.
         */
        public MiscSdkConfigBuilder() {
            stopSignificantLocationUpdatesOnTeardown = true;

            clientLogLevel = LogLevelSetting.Info;

            collectMotionDataOnIpad = true;

            enableWakeLockOnAndroid = false;

            computePgrDistance = false;

            enableHighFreqGpsAndroid = false;

            computeMountFraction = false;

        }

        /**
         * Whether to stop significant location updates on teardown.
         * Defaults to true.
         *
         */
        public MiscSdkConfigBuilder setStopSignificantLocationUpdatesOnTeardown(Boolean stopSignificantLocationUpdatesOnTeardown) {
            this.stopSignificantLocationUpdatesOnTeardown = stopSignificantLocationUpdatesOnTeardown;
            return this;
        }

        /**
         * Log level of the client.
         * Defaults to Info.
         *
         */
        public MiscSdkConfigBuilder setClientLogLevel(LogLevelSetting clientLogLevel) {
            this.clientLogLevel = clientLogLevel;
            return this;
        }

        /**
         * List of additional data types to generate.
         */
        public MiscSdkConfigBuilder setAdditionalDataTypesToGenerate(List<DataTypeStruct> additionalDataTypesToGenerate) {
            this.additionalDataTypesToGenerate = additionalDataTypesToGenerate;
            return this;
        }

        /**
         * Whether to collect motion data on ipad.
         * Defaults to true.
         *
         */
        public MiscSdkConfigBuilder setCollectMotionDataOnIpad(Boolean collectMotionDataOnIpad) {
            this.collectMotionDataOnIpad = collectMotionDataOnIpad;
            return this;
        }

        /**
         * Enable wake lock on android.
         * Defaults to false.
         */
        public MiscSdkConfigBuilder setEnableWakeLockOnAndroid(Boolean enableWakeLockOnAndroid) {
            this.enableWakeLockOnAndroid = enableWakeLockOnAndroid;
            return this;
        }

        /**
         * If set, compute pgr distance.
         * Defaults to false.
         *
         */
        public MiscSdkConfigBuilder setComputePgrDistance(Boolean computePgrDistance) {
            this.computePgrDistance = computePgrDistance;
            return this;
        }

        /**
         * Enable high freq GPS sampling on android.
         * Defaults to false.
         *
         */
        public MiscSdkConfigBuilder setEnableHighFreqGpsAndroid(Boolean enableHighFreqGpsAndroid) {
            this.enableHighFreqGpsAndroid = enableHighFreqGpsAndroid;
            return this;
        }

        /**
         * Whether to compute the mount fraction.
         * Defaults to false.
         */
        public MiscSdkConfigBuilder setComputeMountFraction(Boolean computeMountFraction) {
            this.computeMountFraction = computeMountFraction;
            return this;
        }

        /**
         * Accepts null, which clears the nested config so that write leaves field 9 out.
         */
        public MiscSdkConfigBuilder setDeviceBasedSdkConfig(DeviceBasedSdkConfig deviceBasedSdkConfig) {
            this.deviceBasedSdkConfig = deviceBasedSdkConfig;
            return this;
        }

        /**
         * Returns the builder to the constructor's state, setting the list and the nested config
         * back to null, so one builder can be reused across reads.
         */
        @Override
        public void reset() {
            this.stopSignificantLocationUpdatesOnTeardown = true;
            this.clientLogLevel = LogLevelSetting.Info;
            this.additionalDataTypesToGenerate = null;
            this.collectMotionDataOnIpad = true;
            this.enableWakeLockOnAndroid = false;
            this.computePgrDistance = false;
            this.enableHighFreqGpsAndroid = false;
            this.computeMountFraction = false;
            this.deviceBasedSdkConfig = null;
        }

        /**
         * Builds a new immutable struct from the current values; the builder stays usable
         * afterwards.
         */
        @Override
        public MiscSdkConfig build() {
            return new MiscSdkConfig(this);
        }
    }

    /**
     * Copies each builder value into a final field. Setters accept null, so any field here may be
     * null, even one that has a default.
     */
    private MiscSdkConfig(MiscSdkConfigBuilder builder) {
        this.stopSignificantLocationUpdatesOnTeardown = builder.stopSignificantLocationUpdatesOnTeardown;
        this.clientLogLevel = builder.clientLogLevel;
        // The list is wrapped, not copied. Writes through the struct's field throw
        // UnsupportedOperationException, but the struct shares the builder's list, so later
        // changes to that list show through.
        this.additionalDataTypesToGenerate = builder.additionalDataTypesToGenerate == null ? null : Collections.unmodifiableList(builder.additionalDataTypesToGenerate);
        this.collectMotionDataOnIpad = builder.collectMotionDataOnIpad;
        this.enableWakeLockOnAndroid = builder.enableWakeLockOnAndroid;
        this.computePgrDistance = builder.computePgrDistance;
        this.enableHighFreqGpsAndroid = builder.enableHighFreqGpsAndroid;
        this.computeMountFraction = builder.computeMountFraction;
        this.deviceBasedSdkConfig = builder.deviceBasedSdkConfig;
    }

    /**
     * Serializes this struct through the shared ADAPTER.
     */
    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    /**
     * Compares field by field, and two nulls count as equal: == is tried first to cover that case
     * and identical references, then equals. The list is compared element by element through
     * List.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof MiscSdkConfig)) return false;
        MiscSdkConfig other = (MiscSdkConfig) o;
        return (this.stopSignificantLocationUpdatesOnTeardown == other.stopSignificantLocationUpdatesOnTeardown || (this.stopSignificantLocationUpdatesOnTeardown != null && this.stopSignificantLocationUpdatesOnTeardown.equals(other.stopSignificantLocationUpdatesOnTeardown))) &&
                (this.clientLogLevel == other.clientLogLevel || (this.clientLogLevel != null && this.clientLogLevel.equals(other.clientLogLevel))) &&
                (this.additionalDataTypesToGenerate == other.additionalDataTypesToGenerate || (this.additionalDataTypesToGenerate != null && this.additionalDataTypesToGenerate.equals(other.additionalDataTypesToGenerate))) &&
                (this.collectMotionDataOnIpad == other.collectMotionDataOnIpad || (this.collectMotionDataOnIpad != null && this.collectMotionDataOnIpad.equals(other.collectMotionDataOnIpad))) &&
                (this.enableWakeLockOnAndroid == other.enableWakeLockOnAndroid || (this.enableWakeLockOnAndroid != null && this.enableWakeLockOnAndroid.equals(other.enableWakeLockOnAndroid))) &&
                (this.computePgrDistance == other.computePgrDistance || (this.computePgrDistance != null && this.computePgrDistance.equals(other.computePgrDistance))) &&
                (this.enableHighFreqGpsAndroid == other.enableHighFreqGpsAndroid || (this.enableHighFreqGpsAndroid != null && this.enableHighFreqGpsAndroid.equals(other.enableHighFreqGpsAndroid))) &&
                (this.computeMountFraction == other.computeMountFraction || (this.computeMountFraction != null && this.computeMountFraction.equals(other.computeMountFraction))) &&
                (this.deviceBasedSdkConfig == other.deviceBasedSdkConfig || (this.deviceBasedSdkConfig != null && this.deviceBasedSdkConfig.equals(other.deviceBasedSdkConfig)));
    }

    /**
     * Combines the fields in declaration order. It starts from a fixed seed, and for each field it
     * XORs in that field's hash (0 for null) and multiplies by a fixed constant, letting int
     * overflow wrap. Order matters, so swapping two fields' values changes the result. Equal
     * structs give equal hashes because the same fields feed equals.
     */
    @Override
    public int hashCode() {
        int hashCode = 16777619;
        hashCode = (hashCode ^ (this.stopSignificantLocationUpdatesOnTeardown == null ? 0 : this.stopSignificantLocationUpdatesOnTeardown.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (this.clientLogLevel == null ? 0 : this.clientLogLevel.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (this.additionalDataTypesToGenerate == null ? 0 : this.additionalDataTypesToGenerate.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (this.collectMotionDataOnIpad == null ? 0 : this.collectMotionDataOnIpad.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (this.enableWakeLockOnAndroid == null ? 0 : this.enableWakeLockOnAndroid.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (this.computePgrDistance == null ? 0 : this.computePgrDistance.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (this.enableHighFreqGpsAndroid == null ? 0 : this.enableHighFreqGpsAndroid.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (this.computeMountFraction == null ? 0 : this.computeMountFraction.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (this.deviceBasedSdkConfig == null ? 0 : this.deviceBasedSdkConfig.hashCode())) * -2128831035;
        return hashCode;
    }

    /**
     * Renders every field, nulls included, labelled with the wire field names.
     */
    @Override
    public String toString() {
        return "MiscSdkConfig{"
            + "stop_significant_location_updates_on_teardown=" + stopSignificantLocationUpdatesOnTeardown + ", "
            + "client_log_level=" + clientLogLevel + ", "
            + "additional_data_types_to_generate=" + additionalDataTypesToGenerate + ", "
            + "collect_motion_data_on_ipad=" + collectMotionDataOnIpad + ", "
            + "enable_wake_lock_on_android=" + enableWakeLockOnAndroid + ", "
            + "compute_pgr_distance=" + computePgrDistance + ", "
            + "enable_high_freq_gps_android=" + enableHighFreqGpsAndroid + ", "
            + "compute_mount_fraction=" + computeMountFraction + ", "
            + "device_based_sdk_config=" + deviceBasedSdkConfig
            + "}";
    }
}
