/*
 * Holds one event detector's description as an immutable Thrift struct: its id, the DriveEventType
 * it handles, a production flag and a config string. Every field is optional and nullable. Values
 * are assembled in EnabledEventDetectorBuilder and frozen by build(). The shared ADAPTER decodes a
 * Protocol stream into a builder by field id and encodes an instance back, writing only non-null
 * fields. equals, hashCode and toString all cover the same four fields, so two instances decoded
 * from the same bytes compare equal.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

public final class EnabledEventDetector implements Struct {
    /**
     * Stateless and shared; write(Protocol) forwards here, and decoding goes through ADAPTER.read.
     */
    public static final Adapter<EnabledEventDetector, EnabledEventDetectorBuilder> ADAPTER = new EnabledEventDetectorAdapter();
    public final String eventDetectorId;
    public final DriveEventType eventType;
    /**
     * Boxed so that absent (null) is kept distinct from false; equals and write both treat null as
     * its own value.
     */
    public final Boolean isProd;
    /**
     * Carried as an opaque string; this class neither parses nor validates it.
     */
    public final String config;

    @Override
    public final boolean equals(Object o) {
        // One flag per field, filled in declaration order; a mismatch short-circuits, so later
        // fields are never compared.
        boolean areEqual;
        boolean areEqual2;
        boolean areEqual3;
        boolean areEqual4;
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof EnabledEventDetector)) {
            return false;
        }
        EnabledEventDetector enabledEventDetector = (EnabledEventDetector) o;
        // Reference equality first covers the both-null and same-instance cases before falling
        // back to String.equals; the same pattern repeats for each field below.
        if (this.eventDetectorId == enabledEventDetector.eventDetectorId) {
            areEqual = true;
        } else if (this.eventDetectorId == null || !this.eventDetectorId.equals(enabledEventDetector.eventDetectorId)) {
            areEqual = false;
        } else {
            areEqual = true;
        }
        if (areEqual) {
            if (this.eventType == enabledEventDetector.eventType) {
                areEqual2 = true;
            } else if (this.eventType == null || !this.eventType.equals(enabledEventDetector.eventType)) {
                areEqual2 = false;
            } else {
                areEqual2 = true;
            }
            if (areEqual2) {
                if (this.isProd == enabledEventDetector.isProd) {
                    areEqual3 = true;
                } else if (this.isProd == null || !this.isProd.equals(enabledEventDetector.isProd)) {
                    areEqual3 = false;
                } else {
                    areEqual3 = true;
                }
                if (areEqual3) {
                    if (this.config == enabledEventDetector.config) {
                        areEqual4 = true;
                    } else if (this.config == null || !this.config.equals(enabledEventDetector.config)) {
                        areEqual4 = false;
                    } else {
                        areEqual4 = true;
                    }
                    if (areEqual4) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode;
        int i = 0;
        // Each field hash (0 for null) is XORed into the running value, which is then multiplied
        // by the same constant. For example, with all fields null, the first step's value is
        // multiplied three more times. Because the mixing depends on position, swapping two
        // fields' values generally changes the hash.
        int hashCode2 = this.eventDetectorId == null ? 0 : this.eventDetectorId.hashCode();
        int i2 = (hashCode2 ^ 16777619) * -2128831035;
        if (this.eventType == null) {
            hashCode = 0;
        } else {
            hashCode = this.eventType.hashCode();
        }
        int i3 = (hashCode ^ i2) * -2128831035;
        if (this.isProd != null) {
            i = this.isProd.hashCode();
        }
        int i4 = (i3 ^ i) * -2128831035;
        int i5 = 0;
        if (this.config != null) {
            i5 = this.config.hashCode();
        }
        return (i4 ^ i5) * -2128831035;
    }

    @Override
    public final String toString() {
        return "EnabledEventDetector{event_detector_id=" + this.eventDetectorId + ", event_type=" + this.eventType + ", is_prod=" + this.isProd + ", config=" + this.config + "}";
    }

    /**
     * Private, so instances come only from the builder's build(); it copies the four references as
     * they stand at that moment.
     */
    private EnabledEventDetector(EnabledEventDetectorBuilder enabledEventDetectorBuilder) {
        this.eventDetectorId = enabledEventDetectorBuilder.eventDetectorId;
        this.eventType = enabledEventDetectorBuilder.eventType;
        this.isProd = enabledEventDetectorBuilder.isProd;
        this.config = enabledEventDetectorBuilder.config;
    }

    @Override
    public final void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    public static final class EnabledEventDetectorBuilder implements StructBuilder<EnabledEventDetector> {
        private String config;
        private String eventDetectorId;
        private DriveEventType eventType;
        private Boolean isProd;

        /**
         * Clears every field so a builder reused across reads starts empty; build() itself clears
         * nothing.
         */
        @Override
        public final void reset() {
            this.eventDetectorId = null;
            this.eventType = null;
            this.isProd = null;
            this.config = null;
        }

        /**
         * Setters store the value as given, including null, and return the builder for chaining.
         */
        public final EnabledEventDetectorBuilder setEventDetectorId(String str) {
            this.eventDetectorId = str;
            return this;
        }

        public final EnabledEventDetectorBuilder setEventType(DriveEventType driveEventType) {
            this.eventType = driveEventType;
            return this;
        }

        public final EnabledEventDetectorBuilder setIsProd(Boolean bool) {
            this.isProd = bool;
            return this;
        }

        public final EnabledEventDetectorBuilder setConfig(String str) {
            this.config = str;
            return this;
        }

        /**
         * Can be called repeatedly; each call snapshots the current fields into a new instance.
         */
        @Override
        public final EnabledEventDetector build() {
            return new EnabledEventDetector(this);
        }
    }

    static final class EnabledEventDetectorAdapter implements Adapter<EnabledEventDetector, EnabledEventDetectorBuilder> {
        private EnabledEventDetectorAdapter() {
        }

        @Override
        public final EnabledEventDetector read(Protocol protocol) throws IOException {
            // Starts from a fresh builder, so any field missing from the stream ends up null.
            return read(protocol, new EnabledEventDetectorBuilder());
        }

        @Override
        public final EnabledEventDetector read(Protocol protocol, EnabledEventDetectorBuilder enabledEventDetectorBuilder) throws IOException {
            // Reads field headers until the stop marker (type id 0), then builds; fields may
            // arrive in any order, and a later duplicate id overwrites an earlier value.
            protocol.readStructBegin();
            while (true) {
                FieldMetadata readFieldBegin = protocol.readFieldBegin();
                if (readFieldBegin.typeId != 0) {
                    switch (readFieldBegin.fieldId) {
                        case 1:
                            // Thrift type 11 is string; a field whose type does not match is
                            // skipped instead of raising an error.
                            if (readFieldBegin.typeId != 11) {
                                ProtocolUtil.skip(protocol, readFieldBegin.typeId);
                                break;
                            } else {
                                enabledEventDetectorBuilder.setEventDetectorId(protocol.readString());
                                break;
                            }
                        case 2:
                            // Type 8 is i32, decoded through DriveEventType.fromValue; an unmapped
                            // integer is ignored and the builder keeps whatever it held, which is
                            // null when fresh.
                            if (readFieldBegin.typeId != 8) {
                                ProtocolUtil.skip(protocol, readFieldBegin.typeId);
                                break;
                            } else {
                                int readI32 = protocol.readI32();
                                DriveEventType fromValue = DriveEventType.fromValue(readI32);
                                if (fromValue == null) {
                                    break;
                                } else {
                                    enabledEventDetectorBuilder.setEventType(fromValue);
                                    break;
                                }
                            }
                        case 3:
                            // Type 2 is bool, boxed before it is stored.
                            if (readFieldBegin.typeId != 2) {
                                ProtocolUtil.skip(protocol, readFieldBegin.typeId);
                                break;
                            } else {
                                enabledEventDetectorBuilder.setIsProd(Boolean.valueOf(protocol.readBool()));
                                break;
                            }
                        case 4:
                            if (readFieldBegin.typeId != 11) {
                                ProtocolUtil.skip(protocol, readFieldBegin.typeId);
                                break;
                            } else {
                                enabledEventDetectorBuilder.setConfig(protocol.readString());
                                break;
                            }
                        // Unknown ids are skipped, so streams carrying extra fields still decode.
                        default:
                            ProtocolUtil.skip(protocol, readFieldBegin.typeId);
                            break;
                    }
                    // Consumes the field end for every handled or skipped field before the next
                    // header is read.
                    protocol.readFieldEnd();
                } else {
                    protocol.readStructEnd();
                    return enabledEventDetectorBuilder.build();
                }
            }
        }

        @Override
        public final void write(Protocol protocol, EnabledEventDetector enabledEventDetector) throws IOException {
            // The names passed to the protocol mirror toString's field names; read matches only on
            // ids and type codes.
            protocol.writeStructBegin("EnabledEventDetector");
            // Each null field is left out rather than written, so after a round trip it reads back
            // as null.
            if (enabledEventDetector.eventDetectorId != null) {
                protocol.writeFieldBegin("event_detector_id", 1, (byte) 11);
                protocol.writeString(enabledEventDetector.eventDetectorId);
                protocol.writeFieldEnd();
            }
            if (enabledEventDetector.eventType != null) {
                protocol.writeFieldBegin("event_type", 2, (byte) 8);
                protocol.writeI32(enabledEventDetector.eventType.value);
                protocol.writeFieldEnd();
            }
            if (enabledEventDetector.isProd != null) {
                protocol.writeFieldBegin("is_prod", 3, (byte) 2);
                protocol.writeBool(enabledEventDetector.isProd.booleanValue());
                protocol.writeFieldEnd();
            }
            if (enabledEventDetector.config != null) {
                protocol.writeFieldBegin("config", 4, (byte) 11);
                protocol.writeString(enabledEventDetector.config);
                protocol.writeFieldEnd();
            }
            // The stop marker ends the struct; read relies on it to leave its loop.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }
}
