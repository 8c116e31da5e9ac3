/*
 * Holds the upload policy for one data type and converts it to and from the Thrift wire format.
 * Instances are made only through DataTypeUploadConfigBuilder, whose build passes itself to the
 * package-private constructor. The nested adapter reads wire fields into a builder and writes each
 * non-null field back out. The builder starts every flag at false, so a flag missing from the
 * input reads back as false rather than null, while dataType stays null unless a known enum value
 * arrives. equals, hashCode and toString all cover the same four fields.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * Configuration for upload of a data type
 */
public final class DataTypeUploadConfig implements Struct {
    /**
     * Shared stateless codec. write delegates to it, and read(Protocol) starts each decode with a
     * fresh builder.
     */
    public static final Adapter<DataTypeUploadConfig, DataTypeUploadConfigBuilder> ADAPTER = new DataTypeUploadConfigAdapter();

    /**
     * The data type this configuration applies to
     */
    public final DataType dataType;

    /**
     * Upload only on a wifi connection
     */
    public final Boolean onlyOnWifi;

    /**
     * Upload only while charging
     */
    public final Boolean onlyWhenCharging;

    /**
     * Upload in SDK debug mode only
     */
    public final Boolean onlyOnDebugUpload;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (!(other instanceof DataTypeUploadConfig)) {
            return false;
        }

        DataTypeUploadConfig that = (DataTypeUploadConfig) other;
        // A field matches when both references are identical, which covers both being null, or
        // when this side is non-null and equals the other side, so the comparison is by value.
        return (this.dataType == that.dataType || (this.dataType != null && this.dataType.equals(that.dataType)))
            && (this.onlyOnWifi == that.onlyOnWifi || (this.onlyOnWifi != null && this.onlyOnWifi.equals(that.onlyOnWifi)))
            && (this.onlyWhenCharging == that.onlyWhenCharging || (this.onlyWhenCharging != null && this.onlyWhenCharging.equals(that.onlyWhenCharging)))
            && (this.onlyOnDebugUpload == that.onlyOnDebugUpload || (this.onlyOnDebugUpload != null && this.onlyOnDebugUpload.equals(that.onlyOnDebugUpload)))
            ;
    }

    @Override
    public int hashCode() {
        // Mixes the fields in declaration order by XOR then multiply, so swapping two field values
        // usually changes the result. A null field XORs in 0, and int overflow simply wraps. Equal
        // objects get equal hashes because each step uses only the field's own hashCode.
        int hashCode = (int) 16777619;
        hashCode ^= (dataType == null) ? 0 : this.dataType.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (onlyOnWifi == null) ? 0 : this.onlyOnWifi.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (onlyWhenCharging == null) ? 0 : this.onlyWhenCharging.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (onlyOnDebugUpload == null) ? 0 : this.onlyOnDebugUpload.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        // Labels use the wire names such as only_on_wifi, except dataType. Null fields print as
        // null.
        StringBuilder builder = new StringBuilder("DataTypeUploadConfig{");
        builder.append("dataType=");
        builder.append(this.dataType);
        builder.append(", ");

        builder.append("only_on_wifi=");
        builder.append(this.onlyOnWifi);
        builder.append(", ");

        builder.append("only_when_charging=");
        builder.append(this.onlyWhenCharging);
        builder.append(", ");

        builder.append("only_on_debug_upload=");
        builder.append(this.onlyOnDebugUpload);
        builder.append("}");
        return builder.toString();
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    /**
     * Copies the builder's current values. Later setter calls on the builder reassign its own
     * fields, so they do not change this instance.
     */
    DataTypeUploadConfig(DataTypeUploadConfigBuilder builder) {
        this.dataType = builder.dataType;
        this.onlyOnWifi = builder.onlyOnWifi;
        this.onlyWhenCharging = builder.onlyWhenCharging;
        this.onlyOnDebugUpload = builder.onlyOnDebugUpload;
    }

    static final class DataTypeUploadConfigAdapter implements Adapter<DataTypeUploadConfig, DataTypeUploadConfigBuilder> {
        private DataTypeUploadConfigAdapter() {
        }

        @Override
        public DataTypeUploadConfig read(Protocol protocol, DataTypeUploadConfigBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata schemeField = protocol.readFieldBegin();
                // type id 0 marks the end of the struct
                if (schemeField.typeId == 0) {
                    break;
                }
                switch (schemeField.fieldId) {
                    case 1:  /** only_on_wifi */
                        if (schemeField.typeId == 2) {
                            Boolean onlyOnWifi = protocol.readBool();
                            builder.setOnlyOnWifi(onlyOnWifi);
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 2:  /** only_when_charging */
                        if (schemeField.typeId == 2) {
                            Boolean onlyWhenCharging = protocol.readBool();
                            builder.setOnlyWhenCharging(onlyWhenCharging);
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 3:  /** only_on_debug_upload */
                        if (schemeField.typeId == 2) {
                            Boolean onlyOnDebugUpload = protocol.readBool();
                            builder.setOnlyOnDebugUpload(onlyOnDebugUpload);
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    case 4:  /** dataType */
                        if (schemeField.typeId == 8) {
                            // fromValue yields null for an unknown number. The null check then
                            // keeps whatever dataType the builder already held, which is null with
                            // a fresh builder.
                            DataType dataType = DataType.fromValue(protocol.readI32());
                            if (dataType != null) {
                                builder.setDataType(dataType);
                            }
                        } else {
                            ProtocolUtil.skip(protocol, schemeField.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                        break;
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // No field is checked for presence here, so the result may have a null dataType.
            return builder.build();
        }

        @Override
        public DataTypeUploadConfig read(Protocol protocol) throws IOException {
            return read(protocol, new DataTypeUploadConfigBuilder());
        }

        @Override
        public void write(Protocol protocol, DataTypeUploadConfig struct) throws IOException {
            // Writes dataType (id 4) before ids 1 to 3; the reader matches by id, so this order
            // does not matter. Null fields are left out, so a config built with a null flag reads
            // back with that flag false.
            protocol.writeStructBegin("DataTypeUploadConfig");
            if (struct.dataType != null) {
                protocol.writeFieldBegin("dataType", 4, (byte) 8);
                protocol.writeI32(struct.dataType.value);
                protocol.writeFieldEnd();
            }
            if (struct.onlyOnWifi != null) {
                protocol.writeFieldBegin("only_on_wifi", 1, (byte) 2);
                protocol.writeBool(struct.onlyOnWifi);
                protocol.writeFieldEnd();
            }
            if (struct.onlyWhenCharging != null) {
                protocol.writeFieldBegin("only_when_charging", 2, (byte) 2);
                protocol.writeBool(struct.onlyWhenCharging);
                protocol.writeFieldEnd();
            }
            if (struct.onlyOnDebugUpload != null) {
                protocol.writeFieldBegin("only_on_debug_upload", 3, (byte) 2);
                protocol.writeBool(struct.onlyOnDebugUpload);
                protocol.writeFieldEnd();
            }
            // The stop marker ends the struct, and read depends on it to leave its loop.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    public static final class DataTypeUploadConfigBuilder implements StructBuilder<DataTypeUploadConfig> {
        private DataType dataType;

        private Boolean onlyOnWifi;

        private Boolean onlyWhenCharging;

        private Boolean onlyOnDebugUpload;

        /**
         * Flags default to false while dataType defaults to null, so an unset flag in a built
         * config is false, not null.
         */
        public DataTypeUploadConfigBuilder() {
            onlyOnWifi = false;
            onlyWhenCharging = false;
            onlyOnDebugUpload = false;
        }

        @Override
        public void reset() {
            this.dataType = null;
            this.onlyOnWifi = false;
            this.onlyWhenCharging = false;
            this.onlyOnDebugUpload = false;
        }

        /**
         * The data type this configuration applies to
         */
        public DataTypeUploadConfigBuilder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        /**
         * Upload only on a wifi connection
         */
        public DataTypeUploadConfigBuilder setOnlyOnWifi(Boolean onlyOnWifi) {
            this.onlyOnWifi = onlyOnWifi;
            return this;
        }

        /**
         * Upload only while charging
         */
        public DataTypeUploadConfigBuilder setOnlyWhenCharging(Boolean onlyWhenCharging) {
            this.onlyWhenCharging = onlyWhenCharging;
            return this;
        }

        /**
         * Upload in SDK debug mode only
         */
        public DataTypeUploadConfigBuilder setOnlyOnDebugUpload(Boolean onlyOnDebugUpload) {
            this.onlyOnDebugUpload = onlyOnDebugUpload;
            return this;
        }

        @Override
        public DataTypeUploadConfig build() {
            // Builds without any validation, and the builder can still be used afterwards.
            return new DataTypeUploadConfig(this);
        }
    }
}
