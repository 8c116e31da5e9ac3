/*
 * An immutable Thrift message that carries one byte payload with its driver, type and client
 * details, and converts to and from a Thrift Protocol through the Thrifty library. Instances come
 * only from DataBuilder: callers, or DataAdapter.read while parsing, set fields on the builder,
 * and build() checks that the four required fields (versionId, dataType, driverId, payload) are
 * present. DataAdapter.write always emits those four under ids 1 to 4, and the five optional
 * fields under ids 5 to 9 only when non-null; read maps the same ids back. equals and hashCode
 * cover all nine fields.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

import okio.ByteString;

public final class DataStruct implements Struct {
  /**
   * Shared stateless codec, used by write(Protocol) and by callers that parse incoming bytes.
   */
  public static final Adapter<DataStruct, DataBuilder> ADAPTER = new DataAdapter();

  /**
   * Required, like dataType, driverId and payload: build() never lets these four be null, which is
   * why equals and hashCode call their methods without null checks.
   */
  public final Short versionId;

  public final DataType dataType;

  /**
   * Identifier for the driver.
   */
  public final String driverId;

  /**
   * Payload of the message to be transported.
   */
  public final ByteString payload;

  /**
   * Version ID of the actual data, if relevant
   */
  public final Short dataVersionId;

  /**
   * Type of client from which the data is being received
   */
  public final ClientType clientType;

  public final String applicationId;

  public final String userId;

  /**
   * Indicates frequency at which above data was sensed
   */
  public final Double payloadSensedFrequency;

  /**
   * Copies the builder's values as they are; validation has already run in DataBuilder.build(),
   * the only caller.
   */
  private DataStruct(DataBuilder builder) {
    this.versionId = builder.versionId;
    this.dataType = builder.dataType;
    this.driverId = builder.driverId;
    this.payload = builder.payload;
    this.dataVersionId = builder.dataVersionId;
    this.clientType = builder.clientType;
    this.applicationId = builder.applicationId;
    this.userId = builder.userId;
    this.payloadSensedFrequency = builder.payloadSensedFrequency;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (other instanceof DataStruct) {
      DataStruct that = (DataStruct) other;
      // Each pair of fields matches when both hold the same reference (including both null) or are
      // equal. Optional fields first check for null on this side, so a null here against a
      // non-null value there yields false.
      return (this.versionId == that.versionId || (this.versionId.equals(that.versionId)))
          && (this.dataType == that.dataType || (this.dataType.equals(that.dataType)))
          && (this.driverId == that.driverId || (this.driverId.equals(that.driverId)))
          && (this.payload == that.payload || (this.payload.equals(that.payload)))
          && (this.dataVersionId == that.dataVersionId || (this.dataVersionId != null && this.dataVersionId.equals(that.dataVersionId)))
          && (this.clientType == that.clientType || (this.clientType != null && this.clientType.equals(that.clientType)))
          && (this.applicationId == that.applicationId || (this.applicationId != null && this.applicationId.equals(that.applicationId)))
          && (this.userId == that.userId || (this.userId != null && this.userId.equals(that.userId)))
          && (this.payloadSensedFrequency == that.payloadSensedFrequency || (this.payloadSensedFrequency != null && this.payloadSensedFrequency.equals(that.payloadSensedFrequency)))
          ;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed. For each field in declaration order, it XORs in the field's hash,
    // then multiplies by a constant and lets int overflow wrap. A null optional field contributes
    // 0 but is still followed by the multiply, so it still shifts the result.
    int hashCode = 16777619;
    hashCode ^= versionId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= dataType.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= driverId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= payload.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (dataVersionId == null) ? 0 : dataVersionId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (clientType == null) ? 0 : clientType.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (applicationId == null) ? 0 : applicationId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (userId == null) ? 0 : userId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (payloadSensedFrequency == null) ? 0 : payloadSensedFrequency.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    // Prints every field, including the payload through ByteString's own toString.
    return "Data{"
        + "versionId=" + versionId
        + ", dataType=" + dataType
        + ", driverId=" + driverId
        + ", payload=" + payload
        + ", dataVersionId=" + dataVersionId
        + ", clientType=" + clientType
        + ", applicationId=" + applicationId
        + ", userId=" + userId
        + ", payloadSensedFrequency=" + payloadSensedFrequency
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    // Delegates to the adapter so writing has a single implementation.
    ADAPTER.write(protocol, this);
  }

  /**
   * Translates field by field between DataStruct and the Thrift wire form, keeping no state of its
   * own.
   */
  private static final class DataAdapter implements Adapter<DataStruct, DataBuilder> {
    @Override
    public DataStruct read(Protocol protocol) throws IOException {
      // Uses a fresh builder so no values from an earlier parse carry over.
      return read(protocol, new DataBuilder());
    }

    /**
     * Reads fields in any order until a STOP marker. A known id with an unexpected wire type, or
     * an unknown id, is skipped rather than failing, so messages with extra fields still parse. A
     * passed-in builder is not reset first, so fields absent from this message keep whatever it
     * already held. Missing required fields surface as IllegalStateException from build().
     */
    @Override
    public DataStruct read(Protocol protocol, DataBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1: {
            // versionId
            if (field.typeId == TType.I16) {
              short versionId = protocol.readI16();
              builder.versionId(versionId);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 2: {
            // dataType
            if (field.typeId == TType.I32) {
              int ordinal = protocol.readI32();
              // A value with no matching DataType makes the whole read fail with a protocol error,
              // unlike clientType below.
              DataType dataType = DataType.fromValue(ordinal);
              if (dataType == null) {
                throw new ThriftException(ThriftException.Kind.PROTOCOL_ERROR, "Unexpected value for enum-type ZDRDataType: " + ordinal);
              }
              builder.dataType(dataType);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 3: {
            // driverId
            if (field.typeId == TType.STRING) {
              String driverId = protocol.readString();
              builder.driverId(driverId);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 4: {
            // payload
            if (field.typeId == TType.STRING) {
              ByteString payload = protocol.readBinary();
              builder.payload(payload);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 5: {
            // dataVersionId
            if (field.typeId == TType.I16) {
              short dataVersionId = protocol.readI16();
              builder.dataVersionId(dataVersionId);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 6: {
            // clientType
            if (field.typeId == TType.I32) {
              int value = protocol.readI32();
              ClientType clientType;
              // Only 1 and 2 are recognised. Any other value, for example 3, leaves clientType
              // unset, and so null on the struct, without an error.
              switch (value) {
                case 1: clientType = ClientType.ios; break;
                case 2: clientType = ClientType.android; break;
                default: clientType = null;
              }
              if (clientType != null) {
                builder.clientType(clientType);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 7: {
            // applicationId
            if (field.typeId == TType.STRING) {
              String applicationId = protocol.readString();
              builder.applicationId(applicationId);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 8: {
            // userId
            if (field.typeId == TType.STRING) {
              String userId = protocol.readString();
              builder.userId(userId);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 9: {
            // payloadSensedFrequency
            if (field.typeId == TType.DOUBLE) {
              double payloadSensedFrequency = protocol.readDouble();
              builder.payloadSensedFrequency(payloadSensedFrequency);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          default: {
            ProtocolUtil.skip(protocol, field.typeId);
            break;
          }
        }
        // Closes each field, including skipped ones, before the next readFieldBegin.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    /**
     * Writes the required fields first in id order, then each optional field only when non-null,
     * and ends with a field stop. Unboxing would throw on a null required field, which build()
     * prevents.
     */
    @Override
    public void write(Protocol protocol, DataStruct struct) throws IOException {
      protocol.writeStructBegin("Data");
      protocol.writeFieldBegin("versionId", 1, TType.I16);
      protocol.writeI16(struct.versionId);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("dataType", 2, TType.I32);
      protocol.writeI32(struct.dataType.value);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("driverId", 3, TType.STRING);
      protocol.writeString(struct.driverId);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("payload", 4, TType.STRING);
      protocol.writeBinary(struct.payload);
      protocol.writeFieldEnd();
      // The field is left out entirely rather than written with a default, so a reader sees it as
      // absent and leaves it null.
      if (struct.dataVersionId != null) {
        protocol.writeFieldBegin("dataVersionId", 5, TType.I16);
        protocol.writeI16(struct.dataVersionId);
        protocol.writeFieldEnd();
      }
      if (struct.clientType != null) {
        protocol.writeFieldBegin("clientType", 6, TType.I32);
        protocol.writeI32(struct.clientType.value);
        protocol.writeFieldEnd();
      }
      if (struct.applicationId != null) {
        protocol.writeFieldBegin("applicationId", 7, TType.STRING);
        protocol.writeString(struct.applicationId);
        protocol.writeFieldEnd();
      }
      if (struct.userId != null) {
        protocol.writeFieldBegin("userId", 8, TType.STRING);
        protocol.writeString(struct.userId);
        protocol.writeFieldEnd();
      }
      if (struct.payloadSensedFrequency != null) {
        protocol.writeFieldBegin("payloadSensedFrequency", 9, TType.DOUBLE);
        protocol.writeDouble(struct.payloadSensedFrequency);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  /**
   * Mutable, chainable collector of field values. It is not tied to one struct, so it can be reset
   * and reused between builds.
   */
  public static final class DataBuilder implements StructBuilder<DataStruct> {

    private Short versionId;
    private DataType dataType;
    private String driverId;
    private ByteString payload;
    private Short dataVersionId;
    private ClientType clientType;
    private String applicationId;
    private String userId;
    private Double payloadSensedFrequency;

    /**
     * Clears every field so the builder can be reused, for example before passing it to
     * DataAdapter.read.
     */
    @Override
    public void reset() {
      this.versionId = null;
      this.dataType = null;
      this.driverId = null;
      this.payload = null;
      this.dataVersionId = null;
      this.clientType = null;
      this.applicationId = null;
      this.userId = null;
      this.payloadSensedFrequency = null;
    }

    /**
     * Setters for the required versionId, driverId and payload reject null at once with
     * NullPointerException; the optional setters accept null.
     */
    public DataBuilder versionId(Short versionId) {
      if (versionId == null) {
        throw new NullPointerException("Required field 'versionId' cannot be null");
      }
      this.versionId = versionId;
      return this;
    }

    /**
     * Accepts null even though dataType is required; the check waits until build().
     */
    public DataBuilder dataType(DataType dataType) {
      this.dataType = dataType;
      return this;
    }

    public DataBuilder driverId(String driverId) {
      if (driverId == null) {
        throw new NullPointerException("Required field 'driverId' cannot be null");
      }
      this.driverId = driverId;
      return this;
    }

    public DataBuilder payload(ByteString payload) {
      if (payload == null) {
        throw new NullPointerException("Required field 'payload' cannot be null");
      }
      this.payload = payload;
      return this;
    }

    public DataBuilder dataVersionId(Short dataVersionId) {
      this.dataVersionId = dataVersionId;
      return this;
    }

    public DataBuilder clientType(ClientType clientType) {
      this.clientType = clientType;
      return this;
    }

    public DataBuilder applicationId(String applicationId) {
      this.applicationId = applicationId;
      return this;
    }

    public DataBuilder userId(String userId) {
      this.userId = userId;
      return this;
    }

    public DataBuilder payloadSensedFrequency(Double payloadSensedFrequency) {
      this.payloadSensedFrequency = payloadSensedFrequency;
      return this;
    }

    /**
     * Fails with IllegalStateException on the first missing required field, checked in the order
     * versionId, dataType, driverId, payload. Optional fields may stay null.
     */
    @Override
    public DataStruct build() {
      if (versionId == null) {
        throw new IllegalStateException("Required field 'versionId' is missing");
      }
      if (dataType == null) {
        throw new IllegalStateException("Required field 'dataType' is missing");
      }
      if (driverId == null) {
        throw new IllegalStateException("Required field 'driverId' is missing");
      }
      if (payload == null) {
        throw new IllegalStateException("Required field 'payload' is missing");
      }
      return new DataStruct(this);
    }
  }
}
