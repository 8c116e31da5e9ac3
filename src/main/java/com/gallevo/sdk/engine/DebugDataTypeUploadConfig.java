/*
 * Holds one optional string field and converts it to and from the Thrift wire format. Instances
 * are immutable and are made only through the nested builder. The adapter's read fills a builder
 * field by field and then calls build. Writing goes through the shared static ADAPTER, so write on
 * the struct and ADAPTER.write produce the same bytes.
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

public final class DebugDataTypeUploadConfig implements Struct {
  public static final Adapter<DebugDataTypeUploadConfig, DebugDataTypeUploadConfigBuilder> ADAPTER = new DebugDataTypeUploadConfigAdapter();

  public final String debugDataType;

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    if (!(o instanceof DebugDataTypeUploadConfig)) return false;
    DebugDataTypeUploadConfig that = (DebugDataTypeUploadConfig) o;
    // Two instances whose debugDataType are both null are equal, and a null on only one side makes
    // them unequal.
    return (this.debugDataType == that.debugDataType || (this.debugDataType != null && this.debugDataType.equals(that.debugDataType)));
  }

  @Override
  public int hashCode() {
    int hashCode = 16777619;
    // A null field contributes 0, so all instances with a null field hash alike, which keeps
    // hashCode consistent with equals.
    hashCode ^= (debugDataType == null) ? 0 : debugDataType.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DebugDataTypeUploadConfig{"
         + "debug_data_type=" + debugDataType
         + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Package-private so instances come only from the builder. The builder's current value is copied
   * into the final field, so resetting or reusing the builder afterwards does not change this
   * instance.
   */
  DebugDataTypeUploadConfig(DebugDataTypeUploadConfigBuilder builder) {
    this.debugDataType = builder.debugDataType;
  }

  public static final class DebugDataTypeUploadConfigBuilder implements StructBuilder<DebugDataTypeUploadConfig> {
    private String debugDataType;

    @Override
    public void reset() {
      this.debugDataType = null;
    }

    public DebugDataTypeUploadConfigBuilder setDebugDataType(String _value) {
      this.debugDataType = _value;
      return this;
    }

    @Override
    public DebugDataTypeUploadConfig build() {
      return new DebugDataTypeUploadConfig(this);
    }
  }

  static final class DebugDataTypeUploadConfigAdapter implements Adapter<DebugDataTypeUploadConfig, DebugDataTypeUploadConfigBuilder> {

    private DebugDataTypeUploadConfigAdapter() {}

    @Override
    public DebugDataTypeUploadConfig read(Protocol __protocol, DebugDataTypeUploadConfigBuilder __builder) throws IOException {
      __protocol.readStructBegin();
      // Fields are read until the STOP marker, so their order in the stream does not matter. If
      // field id 1 is repeated, the last value read is the one kept in the builder.
      while (true) {
        FieldMetadata __field = __protocol.readFieldBegin();
        if (__field.typeId == TType.STOP) {
          break;
        }
        switch (__field.fieldId) {
          case 1:
            if (__field.typeId == TType.STRING) {
              String _value = __protocol.readString();
              __builder.setDebugDataType(_value);
            } else {
              // Field 1 arriving with a type other than STRING is skipped instead of failing, and
              // debugDataType stays null.
              ProtocolUtil.skip(__protocol, __field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so a stream carrying extra fields still parses.
            ProtocolUtil.skip(__protocol, __field.typeId);
        }
        __protocol.readFieldEnd();
      }
      __protocol.readStructEnd();
      return __builder.build();
    }

    @Override
    public DebugDataTypeUploadConfig read(Protocol __protocol) throws IOException {
      // Each call uses a fresh builder, so no value carries over from an earlier read.
      return read(__protocol, new DebugDataTypeUploadConfigBuilder());
    }

    @Override
    public void write(Protocol __protocol, DebugDataTypeUploadConfig __struct) throws IOException {
      __protocol.writeStructBegin("DebugDataTypeUploadConfig");
      // A null value is written as an absent field, which read turns back into null, so null
      // survives a round trip.
      if (__struct.debugDataType != null) {
        __protocol.writeFieldBegin("debug_data_type", 1, TType.STRING);
        __protocol.writeString(__struct.debugDataType);
        __protocol.writeFieldEnd();
      }
      // read's loop ends only on this STOP marker.
      __protocol.writeFieldStop();
      __protocol.writeStructEnd();
    }
  }
}
