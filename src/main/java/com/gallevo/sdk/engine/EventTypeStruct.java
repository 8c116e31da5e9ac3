/*
 * Holds one optional DriveEventType and serializes it as a Thrift struct through the thrifty
 * library. Instances are built only through EventTypeBuilder.build. Reading and writing both go
 * through the shared ADAPTER. Writing emits field 1 as an i32 only when the value is non-null.
 * Reading walks the fields until the stop marker and fills a builder, skipping unknown field ids
 * or a field 1 of the wrong type, so extra or mismatched fields are tolerated.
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
* Encapsulate EventType of an event.
* Fields:
* <ul>
    <li>{@code eventType: the {@link DriveEventType} of the event.}</li>
 </ul>
*/
public final class EventTypeStruct implements Struct {
    /**
     * One stateless adapter is shared by every instance, and write(Protocol) delegates to it.
     */
    public static final Adapter<EventTypeStruct, EventTypeBuilder> ADAPTER = new EventTypeAdapter();
    public final DriveEventType eventType;

    EventTypeStruct(EventTypeBuilder builder) {
        this.eventType = builder.eventType;
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof EventTypeStruct)) return false;
        EventTypeStruct that = (EventTypeStruct) other;
        // The identity test covers the case where both values are null; otherwise
        // DriveEventType.equals decides.
        return (this.eventType == that.eventType || (this.eventType != null && this.eventType.equals(that.eventType)));
    }

    @Override
    public int hashCode() {
        // Mixes the eventType hash into a fixed seed with XOR and then a fixed multiplier, with
        // int overflow wrapping. A null field contributes 0, so every instance with a null
        // eventType has the same hash.
        int hash = 16777619;
        hash = (hash ^ (eventType == null ? 0 : this.eventType.hashCode())) * -2128831035;
        return hash;
    }

    /**
     * Returns a description of this object. This is a comma-separated
     * list of <code>key = value</code> pairs for each of the fields of
     * this object, implicitly including the struct type name.
     *
     * @return a description of this struct
     */
    @Override
    public String toString() {
        return "ZDREventTypeStruct{"
                + "eventType=" + eventType
                + "}";
    }
    static final class EventTypeAdapter implements Adapter<EventTypeStruct, EventTypeBuilder> {
        private EventTypeAdapter() {
        }

        @Override
        public EventTypeStruct read(Protocol protocol) throws IOException {
            return read(protocol, new EventTypeBuilder());
        }

        @Override
        public EventTypeStruct read(Protocol protocol, EventTypeBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata fieldMetadata = protocol.readFieldBegin();
                byte fieldType = fieldMetadata.typeId;

                // Type id 0 is the Thrift field stop marker that ends the struct.
                if (fieldType == 0) {
                    break;
                }

                switch (fieldMetadata.fieldId) {
                    case 1:
                        // Type 8 is the Thrift i32 type; field 1 with any other type is skipped
                        // instead of failing the read.
                        if (fieldType == 8) {
                            DriveEventType value = DriveEventType.fromValue(protocol.readI32());
                            // An int that DriveEventType does not recognize leaves eventType unset
                            // instead of throwing.
                            if (value != null) {
                                builder.setEventType(value);
                            }
                        } else {
                            ProtocolUtil.skip(protocol, fieldType);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, fieldType);
                        break;
                }
                // readFieldEnd runs after every field, skipped ones included, so the protocol
                // stays in step.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();

            // If field 1 never appears, the built struct has a null eventType.
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, EventTypeStruct struct) throws IOException {
            protocol.writeStructBegin("ZDREventTypeStruct");
            // A null eventType is left out of the output entirely, so reading that output back
            // also gives null.
            if (struct.eventType != null) {
                protocol.writeFieldBegin("eventType", 1, (byte) 8);
                protocol.writeI32(struct.eventType.value);
                protocol.writeFieldEnd();
            }
            // The stop marker lets read's loop see type 0 and terminate.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    public static final class EventTypeBuilder implements StructBuilder<EventTypeStruct> {
        private DriveEventType eventType;

        @Override
        public void reset() {
            // Clearing the field lets the same builder be reused for another read.
            this.eventType = null;
        }

        public EventTypeBuilder setEventType(DriveEventType value) {
            this.eventType = value;
            return this;
        }

        @Override
        public EventTypeStruct build() {
            return new EventTypeStruct(this);
        }
    }
}
