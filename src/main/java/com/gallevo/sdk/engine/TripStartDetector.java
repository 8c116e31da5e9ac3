/*
 * Thrift struct carrying one optional string, detectorId, as field 1, together with its Thrifty
 * adapter and builder. Reading goes through the adapter into a builder, and build then copies the
 * builder's value into an immutable instance; writing goes through the same adapter. Equality and
 * hashing depend only on detectorId, and two nulls count as equal.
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
 * Thrift struct naming the detector that started a trip.
 */
public final class TripStartDetector implements Struct {
    public static final Adapter<TripStartDetector, TripStartDetectorBuilder> ADAPTER = new TripStartDetectorAdapter();

    /**
     * DetectorId is used to indicate how the trip start was detected.
     */
    public final String detectorId;

    TripStartDetector(TripStartDetectorBuilder builder) {
        this.detectorId = builder.detectorId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof TripStartDetector)) {
            return false;
        }
        TripStartDetector that = (TripStartDetector) other;
        // Null-safe comparison: two null ids are equal, and a null id never equals a non-null one.
        return (this.detectorId == that.detectorId || (this.detectorId != null && this.detectorId.equals(that.detectorId)));
    }

    @Override
    public int hashCode() {
        int hashCode = 16777619;
        // A null id contributes zero, so equal structs always hash equal.
        hashCode ^= (detectorId == null ? 0 : this.detectorId.hashCode());
        hashCode *= -2128831035;
        return hashCode;
    }

    @Override
    public String toString() {
        return "TripStartDetector{" +
                "detector_id=" + detectorId +
                "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    static final class TripStartDetectorAdapter implements Adapter<TripStartDetector, TripStartDetectorBuilder> {
        private TripStartDetectorAdapter() {}

        @Override
        public TripStartDetector read(Protocol protocol) throws IOException {
            // Each plain read starts from a fresh builder, so no value carries over from a
            // previous read.
            return read(protocol, new TripStartDetectorBuilder());
        }

        @Override
        public TripStartDetector read(final Protocol protocol,
                final TripStartDetectorBuilder builder) throws IOException {
            protocol.readStructBegin();
            // Loops over field headers until a stop header with type id 0 ends the struct.
            while (true) {
                final FieldMetadata schemeField = protocol.readFieldBegin();
                // type 0: stop
                if (schemeField.typeId == 0) {
                    break;
                }
                switch (schemeField.fieldId) {
                case 1:
                    // type 11: string
                    if (schemeField.typeId == 11) {
                        final String detectorId = protocol.readString();
                        builder.setDetectorId(detectorId);
                    } else {
                        ProtocolUtil.skip(protocol, schemeField.typeId);
                    }
                    break;

                // Unknown field ids are skipped, so data carrying extra fields still reads.
                default: {
                    ProtocolUtil.skip(protocol, schemeField.typeId);
                    break;
                }
                }
                // Every consumed field, whether read or skipped, is closed here; the stop header
                // breaks out of the loop before reaching this line.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();

            // If field 1 never appeared, the built struct has a null detectorId.
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, TripStartDetector struct) throws IOException {
            protocol.writeStructBegin("TripStartDetector");

            // A null id is omitted from the output, and it reads back as null again.
            if (struct.detectorId != null) {
                protocol.writeFieldBegin("detector_id", 1, (byte) 11);
                protocol.writeString(struct.detectorId);
                protocol.writeFieldEnd();
            }
            // This stop marker is what ends the read loop on the receiving side.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    public static final class
            TripStartDetectorBuilder implements StructBuilder<TripStartDetector> {
        private String detectorId;

        /**
         * DetectorId is used to indicate how the trip start was detected.
         *
         */
        public TripStartDetectorBuilder setDetectorId(String detectorId) {
            this.detectorId = detectorId;
            return this;
        }

        @Override
        public void reset() {

            // Clears the value so the builder can be reused for another struct.
            this.detectorId = null;
        }

        @Override
        public TripStartDetector build() {
            return new TripStartDetector(this);
        }
    }
}
