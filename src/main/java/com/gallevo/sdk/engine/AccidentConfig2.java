/*
 * Holds four optional accident-reporting settings as an immutable Thrift struct and converts them
 * to and from a Thrift Protocol. AccidentConfigBuilder collects the values, starting from defaults
 * of false, false, HighSeverityNearAccident and true, and build() copies them into a new
 * AccidentConfig2 through the private constructor. The nested adapter reads field ids 1 to 4 into
 * a builder and then builds. It writes each non-null field back under the same id and type, and
 * write(Protocol) on the struct delegates to the shared ADAPTER. equals, hashCode and toString
 * cover the same four fields.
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

/** Accident config, version 2 */
public final class AccidentConfig2 implements Struct {
    /**
     * Single shared adapter instance; the adapter's constructor is private, so code outside this
     * class reads and writes the struct through this field.
     */
    public static final Adapter<AccidentConfig2, AccidentConfigBuilder> ADAPTER = new AccidentConfigAdapter();

    /**
     * <p>Whether the intermediate callback is sent.</p>
     */
    public final Boolean sendIntermediateCallback;

    /**
     * <p>Whether a confidence number is sent.</p>
     */
    public final Boolean sendConfidenceNumber;

    /**
     * <p>Accident level at which raw data is uploaded.</p>
     */
    public final UploadPolicy accidentLevelForRawDataUpload;

    /**
     * <p>Whether the max accuracy confirmation callback is sent. Defaults to true.</p>
     */
    public final Boolean sendMaxAccuracyConfirmationCallback;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof AccidentConfig2)) return false;
        AccidentConfig2 o = (AccidentConfig2) other;
        // A field matches when both references are identical, which includes both being null, or
        // when the left one is non-null and equals the right. For example, a null
        // sendConfidenceNumber never equals Boolean.FALSE. Any object that is not an
        // AccidentConfig2 compares unequal.
        return (this.sendIntermediateCallback == o.sendIntermediateCallback || (this.sendIntermediateCallback != null && this.sendIntermediateCallback.equals(o.sendIntermediateCallback)))
         && (this.sendConfidenceNumber == o.sendConfidenceNumber || (this.sendConfidenceNumber != null && this.sendConfidenceNumber.equals(o.sendConfidenceNumber)))
         && (this.accidentLevelForRawDataUpload == o.accidentLevelForRawDataUpload || (this.accidentLevelForRawDataUpload != null && this.accidentLevelForRawDataUpload.equals(o.accidentLevelForRawDataUpload)))
         && (this.sendMaxAccuracyConfirmationCallback == o.sendMaxAccuracyConfirmationCallback || (this.sendMaxAccuracyConfirmationCallback != null && this.sendMaxAccuracyConfirmationCallback.equals(o.sendMaxAccuracyConfirmationCallback)));
    }

    @Override
    public int hashCode() {
        // Mixes the fields in a fixed order. Each field's hash (0 for null) is XORed into the
        // accumulator, which is then multiplied by the constant, letting int overflow wrap. Equal
        // configs always hash the same. Two configs that swap the values of the first two Booleans
        // usually hash differently.
        int hashCode = 16777619;
        hashCode ^= (this.sendIntermediateCallback == null ? 0 : this.sendIntermediateCallback.hashCode());
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.sendConfidenceNumber == null ? 0 : this.sendConfidenceNumber.hashCode());
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.accidentLevelForRawDataUpload == null ? 0 : this.accidentLevelForRawDataUpload.hashCode());
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.sendMaxAccuracyConfirmationCallback == null ? 0 : this.sendMaxAccuracyConfirmationCallback.hashCode());
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        // The label and field names are the snake_case wire names that the adapter writes, not the
        // Java names.
        return "AccidentConfigV2{"
         + "send_intermediate_callback=" + sendIntermediateCallback
         + ", send_confidence_number=" + sendConfidenceNumber
         + ", accident_level_for_raw_data_upload=" + accidentLevelForRawDataUpload
         + ", send_max_accuracy_confirmation_callback=" + sendMaxAccuracyConfirmationCallback
        + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    /**
     * Only build() reaches this constructor. It copies the builder's current values, so resetting
     * or changing the builder afterwards does not alter a config already built.
     */
    private AccidentConfig2(AccidentConfigBuilder builder) {
        this.sendIntermediateCallback = builder.sendIntermediateCallback;
        this.sendConfidenceNumber = builder.sendConfidenceNumber;
        this.accidentLevelForRawDataUpload = builder.accidentLevelForRawDataUpload;
        this.sendMaxAccuracyConfirmationCallback = builder.sendMaxAccuracyConfirmationCallback;
    }

    static final class AccidentConfigAdapter implements Adapter<AccidentConfig2, AccidentConfigBuilder> {
        private AccidentConfigAdapter() {}

        @Override
        public AccidentConfig2 read(Protocol protocol) throws IOException {
            // A fresh builder means every field missing from the input keeps the builder default.
            // For input holding only field 2 = true, the result is sendIntermediateCallback=false,
            // sendConfidenceNumber=true, level HighSeverityNearAccident and max accuracy callback
            // true.
            return read(protocol, new AccidentConfigBuilder());
        }

        /**
         * Fills the given builder rather than a new one, so values already set on it survive for
         * any field the input omits.
         */
        @Override
        public AccidentConfig2 read(Protocol protocol, AccidentConfigBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // STOP ends the struct. Every other field, known or not, is consumed inside the
                // switch before readFieldEnd, so the stream stays aligned for the next field.
                if (field.typeId == TType.STOP) break;
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.BOOL) {
                            builder.setSendIntermediateCallback(protocol.readBool());
                        } else {
                            // A known id with an unexpected wire type is skipped rather than
                            // rejected, and the builder's value for that field stays as it was.
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.BOOL) {
                            builder.setSendConfidenceNumber(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == TType.I32) {
                            UploadPolicy level = null;
                            // Maps the wire integer to an UploadPolicy explicitly by number.
                            // Writing sends UploadPolicy.value, so a level survives a round trip
                            // only when that value equals the number mapped here.
                            switch (protocol.readI32()) {
                                case 0:
                                    level = UploadPolicy.NoUpload;
                                    break;
                                case 1:
                                    level = UploadPolicy.Accident;
                                    break;
                                case 2:
                                    level = UploadPolicy.HighSeverityNearAccident;
                                    break;
                                case 3:
                                    level = UploadPolicy.All;
                                    break;
                                default:
                                    break;
                            }
                            // unknown values leave the builder's level unchanged
                            if (level != null) {
                                builder.setAccidentLevelForRawDataUpload(level);
                            }
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 4:
                        if (field.typeId == TType.BOOL) {
                            builder.setSendMaxAccuracyConfirmationCallback(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        // Ids other than 1 to 4 are skipped, so input that carries extra fields
                        // still parses.
                        ProtocolUtil.skip(protocol, field.typeId);
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Building after readStructEnd means the result holds every field read, plus builder
            // values for the rest.
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, AccidentConfig2 struct) throws IOException {
            // Only non-null fields are written, each under the id and type that read() expects. A
            // config from a default builder therefore writes all four fields. A null set through a
            // setter is omitted, and on reading it comes back as the builder default.
            protocol.writeStructBegin("AccidentConfigV2");
            if (struct.sendIntermediateCallback != null) {
                protocol.writeFieldBegin("send_intermediate_callback", 1, TType.BOOL);
                protocol.writeBool(struct.sendIntermediateCallback);
                protocol.writeFieldEnd();
            }
            if (struct.sendConfidenceNumber != null) {
                protocol.writeFieldBegin("send_confidence_number", 2, TType.BOOL);
                protocol.writeBool(struct.sendConfidenceNumber);
                protocol.writeFieldEnd();
            }
            if (struct.accidentLevelForRawDataUpload != null) {
                protocol.writeFieldBegin("accident_level_for_raw_data_upload", 3, TType.I32);
                // The level goes on the wire as its int value, the counterpart of the number
                // switch in read().
                protocol.writeI32(struct.accidentLevelForRawDataUpload.value);
                protocol.writeFieldEnd();
            }
            if (struct.sendMaxAccuracyConfirmationCallback != null) {
                protocol.writeFieldBegin("send_max_accuracy_confirmation_callback", 4, TType.BOOL);
                protocol.writeBool(struct.sendMaxAccuracyConfirmationCallback);
                protocol.writeFieldEnd();
            }
            // The stop marker is what ends the field loop in read().
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    public static final class AccidentConfigBuilder implements StructBuilder<AccidentConfig2> {
        /**
         * These defaults apply to fields absent from read() input and are restored by reset().
         * They are non-null, unlike a value explicitly set to null.
         */
        private Boolean sendIntermediateCallback = false;
        private Boolean sendConfidenceNumber = false;
        private UploadPolicy accidentLevelForRawDataUpload = UploadPolicy.HighSeverityNearAccident;
        private Boolean sendMaxAccuracyConfirmationCallback = true;

        @Override
        public void reset() {
            this.sendIntermediateCallback = false;
            this.sendConfidenceNumber = false;
            this.accidentLevelForRawDataUpload = UploadPolicy.HighSeverityNearAccident;
            this.sendMaxAccuracyConfirmationCallback = true;
        }

        @Override
        public AccidentConfig2 build() {
            return new AccidentConfig2(this);
        }

        /**
         * Setters return this for chaining and accept null, which makes the built field null and
         * drops it from write().
         */
        public AccidentConfigBuilder setSendConfidenceNumber(Boolean sendConfidenceNumber) {
            this.sendConfidenceNumber = sendConfidenceNumber;
            return this;
        }

        public AccidentConfigBuilder setSendIntermediateCallback(Boolean sendIntermediateCallback) {
            this.sendIntermediateCallback = sendIntermediateCallback;
            return this;
        }

        public AccidentConfigBuilder setSendMaxAccuracyConfirmationCallback(Boolean sendMaxAccuracyConfirmationCallback) {
            this.sendMaxAccuracyConfirmationCallback = sendMaxAccuracyConfirmationCallback;
            return this;
        }

        public AccidentConfigBuilder setAccidentLevelForRawDataUpload(UploadPolicy accidentLevelForRawDataUpload) {
            this.accidentLevelForRawDataUpload = accidentLevelForRawDataUpload;
            return this;
        }
    }
}
