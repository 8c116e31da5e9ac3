/*
 * Wraps one optional DataType enum value as a Thrift struct and converts it to and from a Protocol
 * stream. Instances are made only through DataTypeStructBuilder. The shared ADAPTER reads by
 * filling a builder field by field. It writes the enum's integer value under field id 1 and leaves
 * the field out when it is null.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

public final class DataTypeStruct implements Struct {
    /**
     * Single stateless adapter shared by every instance; write(Protocol) delegates to it, and
     * callers decode with ADAPTER.read.
     */
    public static final Adapter<DataTypeStruct, DataTypeStructBuilder> ADAPTER = new DataTypeStructAdapter();
    /**
     * Null means the field was absent on the wire or carried an integer that DataType.fromValue
     * could not map.
     */
    public final DataType dataType;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof DataTypeStruct)) {
            return false;
        }
        DataType dataType2 = this.dataType;
        DataType dataType3 = ((DataTypeStruct) o).dataType;
        // Null-safe comparison: two structs whose dataType is null are equal; otherwise the enum's
        // equals decides.
        return dataType2 == dataType3 || (dataType2 != null && dataType2.equals(dataType3));
    }

    @Override
    public final int hashCode() {
        // Mixes the field hash by XOR with one constant and multiplication by another; a null
        // dataType contributes 0, so all empty structs hash alike, consistent with equals.
        return (((this.dataType == null ? 0 : this.dataType.hashCode()) ^ 16777619) * -2128831035) ^ 0;
    }

    @Override
    public final String toString() {
        return "ZDRDataTypeStruct{dataType=" + this.dataType + "}";
    }

    /**
     * Copies the builder's current value, so later setDataType calls on the same builder do not
     * affect this struct.
     */
    DataTypeStruct(DataTypeStructBuilder dataTypeStructBuilder) {
        this.dataType = dataTypeStructBuilder.dataType;
    }

    @Override
    public final void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    public static final class DataTypeStructBuilder implements StructBuilder<DataTypeStruct> {
        private DataType dataType;

        @Override
        public final void reset() {
            // Clears the value so a reused builder does not carry it into the next build.
            this.dataType = null;
        }

        public final DataTypeStructBuilder setDataType(DataType dataType2) {
            this.dataType = dataType2;
            return this;
        }

        @Override
        public final DataTypeStruct build() {
            return new DataTypeStruct(this);
        }
    }

    static final class DataTypeStructAdapter implements Adapter<DataTypeStruct, DataTypeStructBuilder> {
        private DataTypeStructAdapter() {
        }

        @Override
        public final DataTypeStruct read(Protocol protocol) throws IOException {
            return read(protocol, new DataTypeStructBuilder());
        }

        @Override
        public final DataTypeStruct read(Protocol protocol, DataTypeStructBuilder dataTypeStructBuilder) throws IOException {
            protocol.readStructBegin();
            // Loops over field headers until the stop marker (type id 0); field order on the wire
            // does not matter, and a repeated id 1 with a known value overwrites the earlier one.
            while (true) {
                FieldMetadata readFieldBegin = protocol.readFieldBegin();
                if (readFieldBegin.typeId != 0) {
                    switch (readFieldBegin.fieldId) {
                        case 1:
                            // Id 1 is accepted only with Thrift type 8 (i32); any other type is
                            // skipped rather than failing the read.
                            if (readFieldBegin.typeId != 8) {
                                ProtocolUtil.skip(protocol, readFieldBegin.typeId);
                                break;
                            } else {
                                int readI32 = protocol.readI32();
                                DataType fromValue = DataType.fromValue(readI32);
                                // An integer with no DataType mapping is dropped, leaving the
                                // builder's previous value, which is null for a fresh builder.
                                if (fromValue == null) {
                                    break;
                                } else {
                                    dataTypeStructBuilder.setDataType(fromValue);
                                    break;
                                }
                            }
                        default:
                            // Unknown field ids are skipped, so a stream with extra fields still
                            // decodes.
                            ProtocolUtil.skip(protocol, readFieldBegin.typeId);
                            break;
                    }
                    protocol.readFieldEnd();
                } else {
                    protocol.readStructEnd();
                    return dataTypeStructBuilder.build();
                }
            }
        }

        @Override
        public final void write(Protocol protocol, DataTypeStruct dataTypeStruct) throws IOException {
            protocol.writeStructBegin("ZDRDataTypeStruct");
            // A null dataType is omitted entirely, so an empty struct reads back with dataType
            // null.
            if (dataTypeStruct.dataType != null) {
                protocol.writeFieldBegin("dataType", 1, (byte) 8);
                protocol.writeI32(dataTypeStruct.dataType.value);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }
}
