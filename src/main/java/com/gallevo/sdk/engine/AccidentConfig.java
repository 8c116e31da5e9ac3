/*
 * Holds two optional accident-detection flags and converts them to and from Thrift structs through
 * a nested adapter. Reading walks the protocol's fields and feeds each recognized one into a
 * builder whose flags default to true, then builds an immutable instance. Writing emits only the
 * flags that are non-null. Instances compare and hash by the two flag values, with null treated as
 * a value of its own.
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

/**
 * Accident detection configuration.
 */
public final class AccidentConfig implements Struct {
  /**
   * Shared stateless adapter that both write() and external readers go through.
   */
  public static final Adapter<AccidentConfig, AccidentConfigBuilder> ADAPTER = new AccidentConfigAdapter();

  /**
   * Null means the flag is unset and is left out when written; a builder that never receives field
   * 1 keeps its default of true.
   */
  public final Boolean saveNearAccident;

  public final Boolean uploadRawDataOnHighImpulseNearAccident;

  AccidentConfig(AccidentConfigBuilder builder) {
    this.saveNearAccident = builder.saveNearAccident;
    this.uploadRawDataOnHighImpulseNearAccident = builder.uploadRawDataOnHighImpulseNearAccident;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (!(o instanceof AccidentConfig)) return false;
    AccidentConfig that = (AccidentConfig) o;
    // A flag matches when both sides are the same reference, including both null, or are equal
    // Boolean values, so null and false do not match.
    return (this.saveNearAccident == that.saveNearAccident || (this.saveNearAccident != null && this.saveNearAccident.equals(that.saveNearAccident)))
        && (this.uploadRawDataOnHighImpulseNearAccident == that.uploadRawDataOnHighImpulseNearAccident || (this.uploadRawDataOnHighImpulseNearAccident != null && this.uploadRawDataOnHighImpulseNearAccident.equals(that.uploadRawDataOnHighImpulseNearAccident)));
  }

  @Override
  public int hashCode() {
    // Mixes each field's hash in declaration order by XOR and then multiply; a null field
    // contributes 0, and int overflow simply wraps.
    int hashCode = 16777619;
    hashCode ^= (this.saveNearAccident == null) ? 0 : this.saveNearAccident.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (this.uploadRawDataOnHighImpulseNearAccident == null) ? 0 : this.uploadRawDataOnHighImpulseNearAccident.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "AccidentConfig{"
        + "save_near_accident=" + saveNearAccident
        + ", upload_raw_data_on_high_impulse_near_accident=" + uploadRawDataOnHighImpulseNearAccident
        + "}";
  }

  static final class AccidentConfigAdapter implements Adapter<AccidentConfig, AccidentConfigBuilder> {
    private AccidentConfigAdapter() {
    }

    @Override
    public AccidentConfig read(Protocol protocol) throws IOException
    {
      return read(protocol, new AccidentConfigBuilder());
    }

    /**
     * The builder is not reset here, so a reused builder keeps values from an earlier read unless
     * reset() is called first; on a fresh builder, a message carrying only field 1 = false yields
     * saveNearAccident false and uploadRawDataOnHighImpulseNearAccident true.
     */
    @Override
    public AccidentConfig read(Protocol protocol, AccidentConfigBuilder builder) throws IOException
    {
      protocol.readStructBegin();
      while (true)
      {
        FieldMetadata field = protocol.readFieldBegin();
        // Reads until the STOP marker; ids 1 and 2 are applied only when typed BOOL, and unknown
        // ids or mismatched types are skipped so decoding continues.
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.BOOL) {
              boolean saveNearAccident = protocol.readBool();
              builder.setSaveNearAccident(saveNearAccident);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.BOOL) {
              boolean uploadRawDataOnHighImpulseNearAccident = protocol.readBool();
              builder.setUploadRawDataOnHighImpulseNearAccident(uploadRawDataOnHighImpulseNearAccident);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public void write(Protocol protocol, AccidentConfig struct) throws IOException
    {
      protocol.writeStructBegin("AccidentConfig");
      // Null flags are omitted entirely rather than written as false.
      if (struct.saveNearAccident != null) {
        protocol.writeFieldBegin("save_near_accident", 1, TType.BOOL);
        protocol.writeBool(struct.saveNearAccident);
        protocol.writeFieldEnd();
      }
      if (struct.uploadRawDataOnHighImpulseNearAccident != null) {
        protocol.writeFieldBegin("upload_raw_data_on_high_impulse_near_accident", 2, TType.BOOL);
        protocol.writeBool(struct.uploadRawDataOnHighImpulseNearAccident);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the field list; the reader's loop depends on it to terminate.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  public static final class AccidentConfigBuilder implements StructBuilder<AccidentConfig> {
    /**
     * Both flags start as true, and reset() restores those same defaults.
     */
    private Boolean saveNearAccident = true;

    private Boolean uploadRawDataOnHighImpulseNearAccident = true;

    @Override
    public void reset() {
      this.saveNearAccident = true;
      this.uploadRawDataOnHighImpulseNearAccident = true;
    }

    public AccidentConfigBuilder setSaveNearAccident(Boolean saveNearAccident) {
      this.saveNearAccident = saveNearAccident;
      return this;
    }

    public AccidentConfigBuilder setUploadRawDataOnHighImpulseNearAccident(Boolean uploadRawDataOnHighImpulseNearAccident) {
      this.uploadRawDataOnHighImpulseNearAccident = uploadRawDataOnHighImpulseNearAccident;
      return this;
    }

    @Override
    public AccidentConfig build()
    {
      return new AccidentConfig(this);
    }
  }
}
