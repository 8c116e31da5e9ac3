/*
 * Immutable log settings serialised with the Thrifty library's Protocol. The builder collects
 * values, build() freezes them into final fields, and the nested adapter writes an instance field
 * by field and reads one back into a builder. Each field has a numeric Thrift id and wire type;
 * ids 1, 2 and 4 to 8 are used, so id 3 and any unknown id are skipped on read. Boxed, nullable
 * fields let an unset value be told apart, and only non-null fields are written. equals, hashCode
 * and toString cover the same seven fields.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

public final class SdkLogConfig implements Struct {
    /**
     * The single shared adapter; write(Protocol) delegates to it, and instances are read back
     * through it.
     */
    public static final Adapter<SdkLogConfig, SdkLogConfigBuilder> ADAPTER = new SdkLogConfigAdapter();
    /**
     * saveLevel and uploadLevel have no builder default, so they stay null unless set or read from
     * the stream.
     */
    public final LogLevelSetting saveLevel;

    public final LogLevelSetting uploadLevel;

    public final UploadPolicy2 wifiStateCheck;

    public final DetectionMode2 chargingStateCheck;

    /**
     * Boxed so a missing value is possible; the builder defaults are 30 days, 1000 files and
     * 5242880 for directory size, and the setters may still store null.
     */
    public final Short maxRetentionDays;

    public final Short maxRetentionFiles;

    public final Integer maxDirectorySize;

    /**
     * Copies the builder's current values, so later changes to the builder do not affect an
     * instance already built.
     */
    private SdkLogConfig(SdkLogConfigBuilder builder) {
        this.saveLevel = builder.saveLevel;
        this.uploadLevel = builder.uploadLevel;
        this.wifiStateCheck = builder.wifiStateCheck;
        this.chargingStateCheck = builder.chargingStateCheck;
        this.maxRetentionDays = builder.maxRetentionDays;
        this.maxRetentionFiles = builder.maxRetentionFiles;
        this.maxDirectorySize = builder.maxDirectorySize;
    }

    /**
     * Compares each field by reference first, then with equals when this side is non-null, so two
     * nulls count as equal and a null never equals a non-null value.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof SdkLogConfig)) return false;
        SdkLogConfig o = (SdkLogConfig) other;
        return (this.saveLevel == o.saveLevel || (this.saveLevel != null && this.saveLevel.equals(o.saveLevel)))
            && (this.uploadLevel == o.uploadLevel || (this.uploadLevel != null && this.uploadLevel.equals(o.uploadLevel)))
            && (this.wifiStateCheck == o.wifiStateCheck || (this.wifiStateCheck != null && this.wifiStateCheck.equals(o.wifiStateCheck)))
            && (this.chargingStateCheck == o.chargingStateCheck || (this.chargingStateCheck != null && this.chargingStateCheck.equals(o.chargingStateCheck)))
            && (this.maxRetentionDays == o.maxRetentionDays || (this.maxRetentionDays != null && this.maxRetentionDays.equals(o.maxRetentionDays)))
            && (this.maxRetentionFiles == o.maxRetentionFiles || (this.maxRetentionFiles != null && this.maxRetentionFiles.equals(o.maxRetentionFiles)))
            && (this.maxDirectorySize == o.maxDirectorySize || (this.maxDirectorySize != null && this.maxDirectorySize.equals(o.maxDirectorySize)));
    }

    @Override
    public int hashCode() {
        // Starts from a fixed seed, then for each field XORs in its hash (0 for null) and
        // multiplies by a fixed constant. Int overflow simply wraps, and field order changes the
        // result, so keep it in step with equals.
        int hashCode = 16777619;
        hashCode ^= (saveLevel == null) ? 0 : saveLevel.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (uploadLevel == null) ? 0 : uploadLevel.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (wifiStateCheck == null) ? 0 : wifiStateCheck.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (chargingStateCheck == null) ? 0 : chargingStateCheck.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (maxRetentionDays == null) ? 0 : maxRetentionDays.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (maxRetentionFiles == null) ? 0 : maxRetentionFiles.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (maxDirectorySize == null) ? 0 : maxDirectorySize.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        // Uses the wire field names rather than the Java names, matching what write passes to
        // writeFieldBegin.
        return "SdkLogConfig{"
            + "save_level=" + saveLevel
            + ", upload_level=" + uploadLevel
            + ", wifi_state_check=" + wifiStateCheck
            + ", charging_state_check=" + chargingStateCheck
            + ", max_retention_days=" + maxRetentionDays
            + ", max_retention_files=" + maxRetentionFiles
            + ", max_directory_size=" + maxDirectorySize
            + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }


    /**
     * The private constructor means ADAPTER is the only instance.
     */
    static final class SdkLogConfigAdapter implements Adapter<SdkLogConfig, SdkLogConfigBuilder> {
        private SdkLogConfigAdapter() {}

        @Override
        public SdkLogConfig read(Protocol protocol) throws IOException {
            // Starts from a fresh builder, so fields absent from the stream get the builder
            // defaults.
            return read(protocol, new SdkLogConfigBuilder());
        }

        /**
         * Reads fields until the stop marker. Fields absent from the stream keep whatever the
         * given builder already holds, so a reused builder should be reset first or its old values
         * end up in the result.
         */
        public SdkLogConfig read(Protocol protocol, SdkLogConfigBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // Type 0 marks the end of the struct
                if (field.typeId == 0) {
                    break;
                }
                // Each case accepts only its expected wire type, 8 for 32-bit ints and enum codes
                // and 6 for 16-bit shorts, and skips a mismatched value so the stream stays
                // aligned on the next field.
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == 8) {
                            int value0 = protocol.readI32();
                            // When fromValue yields null, nothing is set and the builder keeps its
                            // prior value.
                            LogLevelSetting value = LogLevelSetting.fromValue(value0);
                            if (value != null) {
                                builder.setSaveLevel(value);
                            }
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == 8) {
                            int value0 = protocol.readI32();
                            LogLevelSetting value = LogLevelSetting.fromValue(value0);
                            if (value != null) {
                                builder.setUploadLevel(value);
                            }
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 4:
                        if (field.typeId == 8) {
                            int value0 = protocol.readI32();
                            UploadPolicy2 value = null;
                            // Codes 0, 1 and 2 map to Never, SpecialCase and Always. Any other
                            // code, such as 3, leaves value null, so the builder keeps its current
                            // setting, which is Never for a fresh builder.
                            switch (value0) {
                                case 0:
                                    value = UploadPolicy2.Never;
                                    break;
                                case 1:
                                    value = UploadPolicy2.SpecialCase;
                                    break;
                                case 2:
                                    value = UploadPolicy2.Always;
                                    break;
                            }
                            if (value != null) {
                                builder.setWifiStateCheck(value);
                            }
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 5:
                        if (field.typeId == 8) {
                            int value0 = protocol.readI32();
                            DetectionMode2 value = null;
                            // Same 0/1/2 mapping as field 4, here for DetectionMode2.
                            switch (value0) {
                                case 0:
                                    value = DetectionMode2.Never;
                                    break;
                                case 1:
                                    value = DetectionMode2.SpecialCase;
                                    break;
                                case 2:
                                    value = DetectionMode2.Always;
                                    break;
                            }
                            if (value != null) {
                                builder.setChargingStateCheck(value);
                            }
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 6:
                        if (field.typeId == 6) {
                            short value0 = (short) protocol.readI16();
                            builder.setMaxRetentionDays(value0);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 7:
                        if (field.typeId == 6) {
                            short value0 = (short) protocol.readI16();
                            builder.setMaxRetentionFiles(value0);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 8:
                        if (field.typeId == 8) {
                            int value0 = protocol.readI32();
                            builder.setMaxDirectorySize(value0);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    // Unknown field ids, including 3, are skipped whole so reading continues with
                    // the next field.
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                // Every field, whether read or skipped, is closed before the next readFieldBegin.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, SdkLogConfig struct) throws IOException {
            protocol.writeStructBegin("SdkLogConfig");
            if (struct.saveLevel != null) {
                protocol.writeFieldBegin("save_level", 1, (byte) 8);
                protocol.writeI32(struct.saveLevel.value);
                protocol.writeFieldEnd();
            }
            if (struct.uploadLevel != null) {
                protocol.writeFieldBegin("upload_level", 2, (byte) 8);
                protocol.writeI32(struct.uploadLevel.value);
                protocol.writeFieldEnd();
            }
            if (struct.wifiStateCheck != null) {
                protocol.writeFieldBegin("wifi_state_check", 4, (byte) 8);
                protocol.writeI32(struct.wifiStateCheck.value);
                protocol.writeFieldEnd();
            }
            if (struct.chargingStateCheck != null) {
                protocol.writeFieldBegin("charging_state_check", 5, (byte) 8);
                protocol.writeI32(struct.chargingStateCheck.value);
                protocol.writeFieldEnd();
            }
            if (struct.maxRetentionDays != null) {
                protocol.writeFieldBegin("max_retention_days", 6, (byte) 6);
                protocol.writeI16(struct.maxRetentionDays);
                protocol.writeFieldEnd();
            }
            if (struct.maxRetentionFiles != null) {
                protocol.writeFieldBegin("max_retention_files", 7, (byte) 6);
                protocol.writeI16(struct.maxRetentionFiles);
                protocol.writeFieldEnd();
            }
            if (struct.maxDirectorySize != null) {
                protocol.writeFieldBegin("max_directory_size", 8, (byte) 8);
                protocol.writeI32(struct.maxDirectorySize);
                protocol.writeFieldEnd();
            }
            // The stop marker is what read's typeId == 0 check looks for; without it, read would
            // run past the struct.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    public static final class SdkLogConfigBuilder implements StructBuilder<SdkLogConfig> {

        private LogLevelSetting saveLevel;

        private LogLevelSetting uploadLevel;

        private UploadPolicy2 wifiStateCheck;

        private DetectionMode2 chargingStateCheck;

        private Short maxRetentionDays;

        private Short maxRetentionFiles;

        private Integer maxDirectorySize;

        /**
         * These defaults must match reset(); saveLevel and uploadLevel start null.
         */
        public SdkLogConfigBuilder() {
            wifiStateCheck = UploadPolicy2.Never;
            chargingStateCheck = DetectionMode2.Never;
            maxRetentionDays = 30;
            maxRetentionFiles = 1000;
            maxDirectorySize = 5242880;
        }

        public SdkLogConfigBuilder setSaveLevel(LogLevelSetting value) {
            this.saveLevel = value;
            return this;
        }

        public SdkLogConfigBuilder setUploadLevel(LogLevelSetting value) {
            this.uploadLevel = value;
            return this;
        }

        public SdkLogConfigBuilder setWifiStateCheck(UploadPolicy2 value) {
            this.wifiStateCheck = value;
            return this;
        }

        public SdkLogConfigBuilder setChargingStateCheck(DetectionMode2 value) {
            this.chargingStateCheck = value;
            return this;
        }

        public SdkLogConfigBuilder setMaxRetentionDays(Short value) {
            this.maxRetentionDays = value;
            return this;
        }

        public SdkLogConfigBuilder setMaxRetentionFiles(Short value) {
            this.maxRetentionFiles = value;
            return this;
        }

        public SdkLogConfigBuilder setMaxDirectorySize(Integer value) {
            this.maxDirectorySize = value;
            return this;
        }

        @Override
        public void reset() {
            this.saveLevel = null;
            this.uploadLevel = null;
            this.wifiStateCheck = UploadPolicy2.Never;
            this.chargingStateCheck = DetectionMode2.Never;
            this.maxRetentionDays = 30;
            this.maxRetentionFiles = 1000;
            this.maxDirectorySize = 5242880;
        }

        @Override
        public SdkLogConfig build() {
            return new SdkLogConfig(this);
        }
    }
}
